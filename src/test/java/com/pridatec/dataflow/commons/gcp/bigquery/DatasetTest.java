package com.pridatec.dataflow.commons.gcp.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.DatasetId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GoogleApisStandIn;

class DatasetTest {
  @BeforeAll
  static void startBigQuery() throws Exception {
    // Started before any client, so the default BigQuery service is built against its address.
    GoogleApisStandIn.shared();
  }

  @Test
  void createsAMissingDatasetAndLeavesAnExistingOneBe() {
    assertFalse(Dataset.exists("acme", "sales"));
    Dataset.create("acme", "sales");
    assertTrue(Dataset.exists("acme", "sales"));

    // A second create asking for US does not move the dataset from the EU location the first one
    // got.
    Dataset.create("acme", "sales", "US");
    assertEquals("EU", BigQueryOptions.getDefaultInstance().getService().getDataset(DatasetId.of("acme", "sales")).getLocation());
  }
}
