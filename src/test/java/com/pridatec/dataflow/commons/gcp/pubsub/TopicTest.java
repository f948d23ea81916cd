package com.pridatec.dataflow.commons.gcp.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.api.gax.rpc.AlreadyExistsException;
import com.google.pubsub.v1.ProjectTopicName;

import org.junit.jupiter.api.Test;

import stubs.PubSubStandIn;

class TopicTest {
  @Test
  void createsATopicOnceAndRefusesItAgain() throws Exception {
    ProjectTopicName name = ProjectTopicName.of("acme", "orders");
    try (PubSubStandIn pubsub = new PubSubStandIn(); Topic topic = Topic.withEmulatorClient(pubsub.host())) {
      // The returned topic's name is the full projects/acme/topics/orders form.
      assertEquals(name.toString(), topic.createTopic(name).getName());
      assertThrows(AlreadyExistsException.class, () -> topic.createTopic(name));
    }
  }

  @Test
  void closeReleasesTheEmulatorConnection() throws Exception {
    try (PubSubStandIn pubsub = new PubSubStandIn()) {
      Topic topic = Topic.withEmulatorClient(pubsub.host());
      topic.createTopic(ProjectTopicName.of("acme", "orders"));
      assertEquals(1, pubsub.connections());
      topic.close();
      // Connection teardown is seen asynchronously, so this polls up to 50 times at 100 ms, about
      // five seconds, before asserting zero.
      for (int i = 0; i < 50 && pubsub.connections() > 0; i++) Thread.sleep(100);
      assertEquals(0, pubsub.connections());
    }
  }
}
