package com.pridatec.dataflow.commons;

import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.ProjectTopicName;
import com.pridatec.dataflow.commons.gcp.bigquery.Dataset;
import com.pridatec.dataflow.commons.gcp.bigquery.Table;
import com.pridatec.dataflow.commons.gcp.pubsub.Subscription;
import com.pridatec.dataflow.commons.gcp.pubsub.Topic;
import com.pridatec.dataflow.commons.utils.enums.ConsumingApplication;
import com.pridatec.dataflow.commons.utils.enums.Destination;

import java.util.Map;
import java.util.stream.Collectors;

import stubs.GoogleApisStandIn;
import stubs.PubSubStandIn;

/**
 * The library in use, as a pipeline launcher calls it, against the stand-ins in stubs/. Arguments: a project,
 * a topic and a dataset.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    String project = args[0], topicId = args[1], datasetId = args[2];
    try (PubSubStandIn pubsub = new PubSubStandIn();
         GoogleApisStandIn apis = GoogleApisStandIn.shared();
         Topic topic = Topic.withEmulatorClient(pubsub.host());
         Subscription subscriptions = Subscription.withEmulatorClient(pubsub.host())) {
      ProjectTopicName topicName = ProjectTopicName.of(project, topicId);
      topic.createTopic(topicName);
      // The name joins topic, application and destination, so topic orders gives
      // orders.datacollector.bq.
      String name = Subscription.getName(topicId, ConsumingApplication.DATACOLLECTOR, Destination.BigQuery);
      // 60 is the ack deadline in seconds; the returned labels carry a topic label beside team.
      com.google.pubsub.v1.Subscription subscription = subscriptions.create(
        Subscription.build(topicName, ProjectSubscriptionName.of(project, name), 60, Map.of("team", "data")));
      System.out.println("Subscription " + subscription.getName() + " labels " + subscription.getLabelsMap());

      Dataset.create(project, datasetId);
      Schema schema = Schema.of(Field.of("received", StandardSQLTypeName.DATE), Field.of("payload", StandardSQLTypeName.STRING));
      // The table name is the topic with non-alphanumerics turned to underscores, partitioned by
      // day on received, with true passed for the partition filter.
      com.google.cloud.bigquery.Table table = Table.createOrUpdate(project, datasetId, topicId, "Messages of " + topicId, "received", true, schema);
      System.out.println("Table " + Table.getTableName(table.getTableId()) + " fields "
        + table.getDefinition().getSchema().getFields().stream().map(Field::getName).collect(Collectors.toList()));
    }
  }
}
