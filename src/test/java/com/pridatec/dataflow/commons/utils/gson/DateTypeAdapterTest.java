/*
 * Tests DateTypeAdapter registered for Date with the pattern yyyy-MM-dd HH:mm, reading and writing
 * through Gson.
 */
package com.pridatec.dataflow.commons.utils.gson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateTypeAdapterTest {
  private final Gson gson = new GsonBuilder()
    .registerTypeAdapter(Date.class, new DateTypeAdapter<>("yyyy-MM-dd HH:mm", Date.class))
    .create();

  @Test
  void readsThePatternTaggedTextAndTheFallback() {
    // GregorianCalendar months start at zero, so 2 is March; the expected value is 5 March 2024,
    // 10:30.
    assertEquals(new GregorianCalendar(2024, 2, 5, 10, 30).getTime(), gson.fromJson("\"2024-03-05 10:30\"", Date.class));
    // Text wrapped in dateTime tags reads the same as the bare text.
    assertEquals(new GregorianCalendar(2024, 2, 5, 10, 30).getTime(), gson.fromJson("\"<dateTime>2024-03-05 10:30</dateTime>\"", Date.class));
    // A day-month-year form without a time is also accepted, giving midnight of 5 March 2024.
    assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), gson.fromJson("\"05-03-2024\"", Date.class));
  }

  @Test
  void readsBlankAsNullAndRefusesOtherText() {
    // Whitespace-only text reads as null, not as an error.
    assertNull(gson.fromJson("\"  \"", Date.class));
    assertThrows(JsonParseException.class, () -> gson.fromJson("\"not a date\"", Date.class));
  }

  @Test
  void writesWithThePattern() {
    assertEquals("\"2024-03-05 10:30\"", gson.toJson(new GregorianCalendar(2024, 2, 5, 10, 30).getTime(), Date.class));
  }
}
