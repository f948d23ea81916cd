/*
 * Prepares Google Cloud resources for a Dataflow pipeline by creating or updating a
 * day-partitioned BigQuery table and by creating any missing Cloud Storage bucket for the staging
 * and temp locations. Both paths look up the resource through GCPClient.executeNullIfNotFound and
 * branch on whether the result is null. The BigQuery and Storage clients live in static fields
 * shared by every call. The Storage client is built once on first use and then reused.
 */
package com.pridatec.dataflow.commons.utils.gcloud;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableReference;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.api.services.bigquery.model.TimePartitioning;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.model.Bucket;

import java.io.IOException;

import org.apache.beam.runners.dataflow.options.DataflowPipelineOptions;
import org.apache.beam.sdk.extensions.gcp.options.GcsOptions;
import org.apache.beam.sdk.extensions.gcp.util.Transport;
import org.apache.beam.sdk.extensions.gcp.util.gcsfs.GcsPath;
import org.apache.beam.sdk.options.PipelineOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCPResourceSetup {

    private static final Logger LOG = LoggerFactory.getLogger(GCPResourceSetup.class);

    private static Bigquery bigQueryClient = null;
    private static Storage storageClient = null;

    public static void setupBigQueryDayPartitionedTable(DataflowPipelineOptions options, String datasetId, String tableName, TableSchema schema)
            throws IOException {

        // Empty dataset or table names skip setup without error, but a null name would throw here.
        if (datasetId.isEmpty() || tableName.isEmpty()) {
            return;
        }

        bigQueryClient  = GCPClient.getBigQueryClient(options);

        Bigquery.Tables tablesService = bigQueryClient.tables();
        final Table newTable = new Table()
                .setTableReference(
                        new TableReference()
                                .setTableId(tableName)
                                .setProjectId(options.getProject())
                                .setDatasetId(datasetId)
                )
                .setTimePartitioning(
                        new TimePartitioning()
                                .setType("DAY")
                );

        newTable.setSchema(schema);

        // A null lookup result is taken as "table absent", so the table is inserted; otherwise the
        // existing table is updated with this schema and partitioning.
        if (GCPClient.executeNullIfNotFound(tablesService.get(options.getProject(), datasetId, tableName)) == null) {
            tablesService.insert(options.getProject(), datasetId, newTable).execute();
        } else {
            tablesService.update(options.getProject(), datasetId, tableName, newTable).execute();
        }
    }

    public static void setupStagingAndTempStorage(DataflowPipelineOptions options) throws IOException {
        DataflowPipelineOptions dataflowOptions = options.as(DataflowPipelineOptions.class);
        // The staging and temp locations are handled independently, and a null location is skipped
        // without checking any bucket.
        if (dataflowOptions.getStagingLocation() != null) {
            LOG.info("Setting up staging bucket: " + dataflowOptions.getStagingLocation());
            setupStagingAndTempStorage(options, dataflowOptions.getProject(), dataflowOptions.getStagingLocation());
        }
        if (dataflowOptions.getTempLocation() != null) {
            LOG.info("Setting up staging bucket: " + dataflowOptions.getTempLocation());
            setupStagingAndTempStorage(options, dataflowOptions.getProject(), dataflowOptions.getTempLocation());
        }
    }

    private static void setupStagingAndTempStorage(PipelineOptions options, String projectId, String gcsPath) throws IOException {
        final GcsPath path = GcsPath.fromUri(gcsPath);

        // Lazy initialisation builds the client on the first call and reuses it for later paths,
        // such as the temp location after the staging one.
        if (storageClient == null) {
            storageClient = Transport.newStorageClient(options.as(GcsOptions.class)).build();
        }
        Storage.Buckets bucketsService = storageClient.buckets();

        if (GCPClient.executeNullIfNotFound(bucketsService.get(path.getBucket())) == null) {
            Bucket newBucket = new Bucket().set(path.getBucket(), path.getObject());
            // A missing bucket is created in the EU location under the given project.
            bucketsService.insert(projectId, newBucket.setName(path.getBucket()).setLocation("EU")).execute();
        }
    }


}
