package com.pridatec.dataflow.commons.gcp.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.bigquery.TableId;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TableTest {
  @Test
  void addedFieldsFollowTheExistingOnesInOrder() {
    Schema schema = Schema.of(Field.of("b", StandardSQLTypeName.STRING), Field.of("a", StandardSQLTypeName.INT64));
    Schema added = Table.addFieldsToSchema(schema, List.of(Field.of("d", StandardSQLTypeName.DATE), Field.of("c", StandardSQLTypeName.BOOL)));
    assertEquals(List.of("b", "a", "d", "c"), added.getFields().stream().map(Field::getName).collect(Collectors.toList()));
  }

  @Test
  void tableNamesAreSanitisedAndFormatted() {
    assertEquals("my_table_v2", Table.removeNonAlphanumeric("my-table.v2"));
    assertEquals("p:d.a_b", Table.getTableName("p", "d", "a-b"));
    assertEquals("p:d.t", Table.getTableName(TableId.of("p", "d", "t")));
  }
}
