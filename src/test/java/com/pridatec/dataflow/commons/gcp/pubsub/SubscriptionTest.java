package com.pridatec.dataflow.commons.gcp.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pridatec.dataflow.commons.utils.enums.ConsumingApplication;
import com.pridatec.dataflow.commons.utils.enums.Destination;

import org.junit.jupiter.api.Test;

class SubscriptionTest {
  @Test
  void nameJoinsTopicApplicationAndDestination() {
    assertEquals("orders.datacollector.bq", Subscription.getName("orders", ConsumingApplication.DATACOLLECTOR, Destination.BigQuery));
    assertEquals("orders.datacollector.gcs", Subscription.getName("orders", ConsumingApplication.DATACOLLECTOR, Destination.GCS));
  }
}
