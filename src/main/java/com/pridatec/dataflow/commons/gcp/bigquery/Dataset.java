/*
 * Creates a BigQuery dataset only when it is not already present, through one client built once
 * from the environment's default options. The shorter create overloads chain down to the
 * four-argument one, filling in "EU" as the location and null labels.
 */
package com.pridatec.dataflow.commons.gcp.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.DatasetId;
import com.google.cloud.bigquery.DatasetInfo;

import java.util.Map;

public class Dataset {
  /**
   * Built once when the class loads, so the client's default project and credentials come from the
   * environment, while the projectId argument only names the project that holds the dataset.
   */
  private static final BigQuery bigquery = BigQueryOptions.getDefaultInstance().getService();

  private static final String DEFAULT_LOCATION = "EU";

  public static void create(String projectId, String datasetId) {
    create(projectId, datasetId, DEFAULT_LOCATION);
  }

  public static void create(String projectId, String datasetId, String location) {
    create(projectId, datasetId, location, null);
  }

  public static void create(String projectId, String datasetId, String location, Map<String, String> labels) {
    if (!exists(projectId, datasetId)) {
      // Create a dataset object
      DatasetInfo datasetInfo =
          DatasetInfo.newBuilder(projectId, datasetId)
              .setLocation(location)
              .setLabels(labels)
              .build();

      // Call BigQuery to create the Dataset for you
      bigquery.create(datasetInfo);
    }
  }

  public static boolean exists(String projectId, String datasetId) {
    // getDataset returns null when the dataset is not found, so a missing dataset gives false
    // rather than an exception.
    return bigquery.getDataset(DatasetId.of(projectId, datasetId)) != null;
  }
}
