/*
 * Creates or updates day-partitioned BigQuery tables, and formats and sanitizes table names.
 * createOrUpdate checks for the table and then sends either an update or a create, each built from
 * the same schema, time-partitioning and description pieces. Every table id passes through
 * removeNonAlphanumeric, so lookups, creation, updates and getTableName all use the same sanitized
 * name. Each method that talks to BigQuery builds a new client for the given project.
 */
package com.pridatec.dataflow.commons.gcp.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.TableDefinition;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;
import com.google.cloud.bigquery.TimePartitioning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Table {
  /**
   * When the table already exists, dayPartitioningField and requirePartitionFilter are not passed
   * on, because update always sends day partitioning with no field and the filter turned off.
   */
  public static com.google.cloud.bigquery.Table createOrUpdate(String project, String dataset, String table, String tableDescription, String dayPartitioningField, boolean requirePartitionFilter, Schema schema) throws IOException {
    if (exists(project, dataset, table)) {
      return update(project, dataset, table, tableDescription, schema);
    } else {
      return create(project, dataset, table, tableDescription, dayPartitioningField, requirePartitionFilter, schema);
    }
  }

  /**
   * The existing fields are copied into a mutable list and the extra fields are appended in the
   * given order, so a new Schema is returned and the passed one is left as it was; duplicate field
   * names are not checked here.
   */
  public static Schema addFieldsToSchema(Schema schema, List<Field> additionalFields) {
    FieldList fieldList = schema.getFields();
    List<Field> lst = getFieldListFromObject(fieldList);
    for (Field column : additionalFields) {
      lst.add(column);
    }
    return Schema.of(lst);
  }

  public static boolean exists(String project, String dataset, String table) {
    BigQuery bigquery = getBigQueryClient(project);
    TableId tableId = getTableId(project, dataset, table);

    // getTable returns null for a missing table; the name is sanitized first, so "my-table" is
    // looked up as "my_table".
    return bigquery.getTable(tableId) != null;
  }

  public static com.google.cloud.bigquery.Table update(String project, String dataset, String table, String tableDescription, Schema schema) {
    BigQuery bigquery = getBigQueryClient(project);
    TableId tableId = getTableId(project, dataset, table);

    // The no-argument overload gives day partitioning with a null field and no required partition
    // filter, replacing whatever partitioning the request would otherwise carry.
    TimePartitioning timePartitioning = getDayTimePartitioning();
    TableDefinition tableDefinition = getTableDefinition(schema, timePartitioning);
    TableInfo tbl = getTableInfo(tableId, tableDefinition, tableDescription);

    // Send request to BigQuery
    return bigquery.update(tbl);
  }

  public static com.google.cloud.bigquery.Table create(String project, String dataset, String table, String tableDescription,
                                                       String dayPartitioningField, boolean requirePartitionFilter,
                                                       Schema schema) throws IOException {
    BigQuery bigquery = getBigQueryClient(project);

    // Checked first so that a missing dataset fails with an IOException naming the dataset and
    // project.
    if (!Dataset.exists(project, dataset))
      throw new IOException(String.format("Dataset %s does not exist in project %s", dataset, project));

    TableId tableId = getTableId(project, dataset, table);
    TimePartitioning timePartitioning = getDayTimePartitioning(dayPartitioningField, requirePartitionFilter);
    TableDefinition tableDefinition = getTableDefinition(schema, timePartitioning);
    TableInfo newTable = getTableInfo(tableId, tableDefinition, tableDescription);

    // Send request to BigQuery
    return bigquery.create(newTable);
  }

  /**
   * Copies the fields one by one into an ArrayList so that addFieldsToSchema can append to it.
   */
  private static List<Field> getFieldListFromObject(FieldList fieldList) {
    List<Field> lst = new ArrayList<>();
    for (int i = 0; i < fieldList.size(); i++) {
      lst.add(fieldList.get(i));
    }
    return lst;
  }

  private static BigQuery getBigQueryClient(String project) {
    return BigQueryOptions.newBuilder().setProjectId(project).build().getService();
  }

  private static TableDefinition getTableDefinition(Schema schema, TimePartitioning timePartitioning) {
    return StandardTableDefinition.newBuilder()
      .setSchema(schema)
      .setTimePartitioning(timePartitioning)
      .build();
  }

  private static TableInfo getTableInfo(TableId tableId, TableDefinition tableDefinition, String tableDescription) {
    return
      com.google.cloud.bigquery.Table.newBuilder(tableId, tableDefinition)
        .setDescription(tableDescription)
        .setLabels(null)
        .build();
  }

  /**
   * Each character outside A-Z, a-z and 0-9 becomes one underscore, so "sales-q1.eu" becomes
   * "sales_q1_eu" and an accented letter also becomes "_"; a null name throws NullPointerException
   * from replaceAll.
   */
  public static String removeNonAlphanumeric(String rawTableName) {
    return rawTableName.replaceAll("[^A-Za-z0-9]", "_");
  }

  private static TableId getTableId(String project, String dataset, String table) {
    return TableId.of(project, dataset, removeNonAlphanumeric(table));
  }

  private static TimePartitioning getDayTimePartitioning() {
    return getDayTimePartitioning(null);
  }

  private static TimePartitioning getDayTimePartitioning(String dayPartitioningField) {
    return getDayTimePartitioning(dayPartitioningField, false);
  }

  /**
   * A null field partitions by ingestion time; with requirePartitionFilter set to true, queries on
   * the table must filter on the partition column.
   */
  private static TimePartitioning getDayTimePartitioning(String dayPartitioningField, boolean requirePartitionFilter) {
    return TimePartitioning.newBuilder(TimePartitioning.Type.DAY)
      .setField(dayPartitioningField)
      .setRequirePartitionFilter(requirePartitionFilter)
      .build();
  }


  /**
   * Sanitizes before formatting, so project "p", dataset "d" and table "a-b" give "p:d.a_b".
   */
  public static String getTableName(String project, String dataSet, String table) {
    TableId t = getTableId(project, dataSet,  table);
    return  getTableName(t);
  }

  public static String getTableName(TableId tableId) {
    return String.format("%s:%s.%s", tableId.getProject(), tableId.getDataset(), tableId.getTable());
  }

}
