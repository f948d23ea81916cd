package com.pridatec.dataflow.commons.gcp.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TimePartitioning;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import stubs.GoogleApisStandIn;

class TableTest {
  @Test
  void createsADayPartitionedTableThenUpdatesIt() throws Exception {
    GoogleApisStandIn.shared();
    Dataset.create("acme", "shop");
    Schema schema = Schema.of(Field.of("day", StandardSQLTypeName.DATE));

    // orders-v1 is stored as orders_v1, since the hyphen is not alphanumeric.
    com.google.cloud.bigquery.Table created = Table.createOrUpdate("acme", "shop", "orders-v1", "Orders", "day", true, schema);
    assertEquals("orders_v1", created.getTableId().getTable());
    TimePartitioning partitioning = created.<StandardTableDefinition>getDefinition().getTimePartitioning();
    assertEquals(TimePartitioning.Type.DAY, partitioning.getType());
    assertEquals("day", partitioning.getField());
    assertTrue(partitioning.getRequirePartitionFilter());

    Schema wider = Table.addFieldsToSchema(schema, List.of(Field.of("total", StandardSQLTypeName.NUMERIC)));
    // Calling again on the existing table replaces its description and schema rather than failing.
    com.google.cloud.bigquery.Table updated = Table.createOrUpdate("acme", "shop", "orders-v1", "All orders", "day", true, wider);
    assertEquals("All orders", updated.getDescription());
    assertEquals(wider, updated.getDefinition().getSchema());
  }

  @Test
  void refusesATableInAMissingDataset() throws Exception {
    GoogleApisStandIn.shared();
    // The library's own message names the dataset first and then the project.
    IOException refused = assertThrows(IOException.class, () -> Table.create("acme", "missing", "t", "", "day", false, Schema.of()));
    assertEquals("Dataset missing does not exist in project acme", refused.getMessage());
  }

  @Test
  void addedFieldsFollowTheExistingOnesInOrder() {
    Schema schema = Schema.of(Field.of("b", StandardSQLTypeName.STRING), Field.of("a", StandardSQLTypeName.INT64));
    Schema added = Table.addFieldsToSchema(schema, List.of(Field.of("d", StandardSQLTypeName.DATE), Field.of("c", StandardSQLTypeName.BOOL)));
    // Added fields go after the existing ones in the order given, with no sorting by name.
    assertEquals(List.of("b", "a", "d", "c"), added.getFields().stream().map(Field::getName).collect(Collectors.toList()));
  }

  @Test
  void tableNamesAreSanitisedAndFormatted() {
    assertEquals("my_table_v2", Table.removeNonAlphanumeric("my-table.v2"));
    // Names format as project:dataset.table, and the string form sanitises the table part, turning
    // a-b into a_b.
    assertEquals("p:d.a_b", Table.getTableName("p", "d", "a-b"));
    assertEquals("p:d.t", Table.getTableName(TableId.of("p", "d", "t")));
  }
}
