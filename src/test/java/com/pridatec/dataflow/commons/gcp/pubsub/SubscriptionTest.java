package com.pridatec.dataflow.commons.gcp.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.api.gax.rpc.NotFoundException;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.ProjectTopicName;
import com.pridatec.dataflow.commons.utils.enums.ConsumingApplication;
import com.pridatec.dataflow.commons.utils.enums.Destination;

import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.PubSubStandIn;

class SubscriptionTest {
  @Test
  void nameJoinsTopicApplicationAndDestination() {
    // The destination becomes a short suffix: BigQuery gives bq and GCS gives gcs.
    assertEquals("orders.datacollector.bq", Subscription.getName("orders", ConsumingApplication.DATACOLLECTOR, Destination.BigQuery));
    assertEquals("orders.datacollector.gcs", Subscription.getName("orders", ConsumingApplication.DATACOLLECTOR, Destination.GCS));
  }

  @Test
  void createsAgainAndDeletesAPullSubscriptionWithItsLabels() throws Exception {
    ProjectTopicName topicName = ProjectTopicName.of("acme", "orders");
    ProjectSubscriptionName name = ProjectSubscriptionName.of("acme", "orders.datacollector.bq");
    try (PubSubStandIn pubsub = new PubSubStandIn();
         Topic topic = Topic.withEmulatorClient(pubsub.host());
         Subscription subscriptions = Subscription.withEmulatorClient(pubsub.host())) {
      topic.createTopic(topicName);
      com.google.pubsub.v1.Subscription wanted = Subscription.build(topicName, name, 30, Map.of("team", "data"));

      com.google.pubsub.v1.Subscription created = subscriptions.create(wanted);
      assertEquals(30, created.getAckDeadlineSeconds());
      assertEquals(Map.of("team", "data", "topic", "orders"), created.getLabelsMap());
      assertEquals(wanted, subscriptions.create(wanted));

      subscriptions.delete(name);
      // Deleting twice fails the second time with NOT_FOUND, which the client surfaces as
      // NotFoundException.
      assertThrows(NotFoundException.class, () -> subscriptions.delete(name));
    }
  }

  @Test
  void refusesASubscriptionToAMissingTopic() throws Exception {
    ProjectTopicName missing = ProjectTopicName.of("acme", "missing");
    try (PubSubStandIn pubsub = new PubSubStandIn(); Subscription subscriptions = Subscription.withEmulatorClient(pubsub.host())) {
      com.google.pubsub.v1.Subscription wanted = Subscription.build(missing, ProjectSubscriptionName.of("acme", "s"), 10, null);
      assertThrows(NotFoundException.class, () -> subscriptions.create(wanted));
    }
  }
}
