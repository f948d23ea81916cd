/*
 * Gson adapter that converts between JSON strings and a Date subtype using a caller-supplied
 * SimpleDateFormat pattern. Deserialization strips an optional <dateTime> wrapper, tries the
 * configured pattern, then falls back to dd-MM-yyyy. Serialization uses only the configured
 * pattern.
 */
package com.pridatec.dataflow.commons.utils.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTypeAdapter<T extends Date> implements
    JsonDeserializer<T>, JsonSerializer<T> {
  private final static String TAG = DateTypeAdapter.class.getSimpleName();

  private final static Logger LOG = LoggerFactory.getLogger(DateTypeAdapter.class);
  private final String dateFormat;
  private final Class<T> clazz;

  public DateTypeAdapter(String dateFormat, Class<T> clazz) {
    this.dateFormat = dateFormat;
    this.clazz = clazz;
  }

  @Override
  public T deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    String dateString = element.getAsString();
    try {
      // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
      // between concurrent Gson calls.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
      // T is instantiated reflectively, so it needs an accessible no-argument constructor, and any
      // failure here surfaces as a JsonParseException below.
      T date = clazz.newInstance();
      if (StringUtils.isBlank(dateString)) {
        return null;
      } else {
        // Strip surrounding <dateTime> tags
        if (dateString.contains("<dateTime>")) {
          // For "a<dateTime>X</dateTime>", the start index is 1 + 10 = 11, which yields X. A
          // missing closing tag makes substring throw, and that is reported as a parse error.
          dateString = dateString.substring(dateString.indexOf("<dateTime>") + ("<dateTime>").length(), dateString.indexOf("</dateTime>"));
        }

        try {
          date.setTime(simpleDateFormat.parse(dateString).getTime());
        }
        catch (Exception e2) {
          // This fallback runs only when the configured pattern fails, and if it also fails the
          // exception reaches the outer handler.
          simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
          date.setTime(simpleDateFormat.parse(dateString).getTime());
        }
      }
      return date;
    } catch (Exception e) {
      LOG.error("Error deserializing date " + dateString + "' : " + e.getMessage());
      // Failures from instantiation or from either parse are logged and rethrown wrapped, so Gson
      // reports them as parse errors.
      throw new JsonParseException(e.getMessage(), e);
    }
  }

  @Override
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
    if (src == null) {
      // A null date is written as the JSON string "null", not as JSON null.
      return new JsonPrimitive("null");
    } else {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
      return new JsonPrimitive(simpleDateFormat.format(src));
    }
  }
}
