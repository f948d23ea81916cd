package com.pridatec.dataflow.commons.utils.gcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.model.Bucket;
import com.pridatec.dataflow.commons.gcp.bigquery.Dataset;

import java.util.ArrayList;
import java.util.List;

import org.apache.beam.runners.dataflow.options.DataflowPipelineOptions;
import org.apache.beam.sdk.extensions.gcp.util.Transport;
import org.apache.beam.sdk.options.PipelineOptionsFactory;
import org.junit.jupiter.api.Test;

import stubs.GoogleApisStandIn;

class GCPResourceSetupTest {
  private static DataflowPipelineOptions options(String... args) throws Exception {
    String url = GoogleApisStandIn.shared().url();
    List<String> all = new ArrayList<>(List.of("--project=acme", "--bigQueryEndpoint=" + url, "--gcsEndpoint=" + url + "storage/v1/"));
    all.addAll(List.of(args));
    return PipelineOptionsFactory.fromArgs(all.toArray(new String[0])).as(DataflowPipelineOptions.class);
  }

  @Test
  void insertsThenUpdatesADayPartitionedTableAndSkipsEmptyNames() throws Exception {
    DataflowPipelineOptions options = options();
    Dataset.create("acme", "setup");
    // The fields list is a mutable ArrayList because the test adds a field to it later.
    TableSchema schema = new TableSchema().setFields(new ArrayList<>(List.of(new TableFieldSchema().setName("id").setType("STRING"))));

    GCPResourceSetup.setupBigQueryDayPartitionedTable(options, "setup", "events", schema);
    assertEquals("DAY", GCPClient.getBigQueryClient(options).tables().get("acme", "setup", "events").execute().getTimePartitioning().getType());

    schema.getFields().add(new TableFieldSchema().setName("at").setType("TIMESTAMP"));
    // The same call on an existing table updates it, so the schema grows from one field to two.
    GCPResourceSetup.setupBigQueryDayPartitionedTable(options, "setup", "events", schema);
    assertEquals(2, GCPClient.getBigQueryClient(options).tables().get("acme", "setup", "events").execute().getSchema().getFields().size());

    // Either one would fail against the missing dataset if it were not skipped.
    GCPResourceSetup.setupBigQueryDayPartitionedTable(options, "", "events", schema);
    GCPResourceSetup.setupBigQueryDayPartitionedTable(options, "missing", "", schema);
  }

  @Test
  void createsMissingStagingAndTempBucketsInEu() throws Exception {
    DataflowPipelineOptions options = options("--stagingLocation=gs://acme-staging/staging", "--tempLocation=gs://acme-temp/tmp");
    Storage.Buckets buckets = Transport.newStorageClient(options).build().buckets();
    // The staging bucket exists beforehand in US, so setup must leave it as it is.
    buckets.insert("acme", new Bucket().setName("acme-staging").setLocation("US")).execute();

    GCPResourceSetup.setupStagingAndTempStorage(options);
    assertEquals("US", buckets.get("acme-staging").execute().getLocation());
    assertEquals("EU", buckets.get("acme-temp").execute().getLocation());
  }
}
