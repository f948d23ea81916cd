/*
 * Creates, deletes and checks for Pub/Sub subscriptions, either through an instance that holds an
 * admin client or through static helpers that open and close a default client on each call. The
 * static create overloads fill in an ack deadline of 0 and null labels, build the subscription
 * message with a topic label, and pass it to a temporary instance whose create accepts
 * ALREADY_EXISTS as success. withEmulatorClient connects the admin client to a plaintext gRPC
 * channel with no credentials and keeps the channel so that close can shut it down after the
 * client. Instances should be closed, for example with try-with-resources, to release the client.
 */
package com.pridatec.dataflow.commons.gcp.pubsub;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.gax.rpc.StatusCode;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.pubsub.v1.ListTopicSubscriptionsRequest;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.ProjectTopicName;
import com.google.pubsub.v1.PushConfig;
import com.pridatec.dataflow.commons.utils.enums.ConsumingApplication;
import com.pridatec.dataflow.commons.utils.enums.Destination;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Subscription implements AutoCloseable {
  private final SubscriptionAdminClient subscriptionAdminClient;
  /**
   * Set only by withEmulatorClient; otherwise it stays null and close skips it.
   */
  private ManagedChannel channel;

  public Subscription() throws IOException {
    subscriptionAdminClient = SubscriptionAdminClient.create();
  }

  /**
   * The passed client is shut down by close, so the caller hands over its ownership.
   */
  public Subscription(SubscriptionAdminClient subscriptionAdminClient) throws IOException {
    this.subscriptionAdminClient = subscriptionAdminClient;
  }

  @Override
  public void close() throws Exception {
    // If the client has already terminated, nothing is done, not even for the channel; otherwise
    // the client is shut down before the channel it uses, each waiting up to one minute, with the
    // wait result ignored.
    if (!subscriptionAdminClient.isTerminated()) {
      subscriptionAdminClient.shutdown();
      subscriptionAdminClient.awaitTermination(1, TimeUnit.MINUTES);
      if (channel != null) {
        channel.shutdown();
        channel.awaitTermination(1, TimeUnit.MINUTES);
      }
    }
  }

  public com.google.pubsub.v1.Subscription create(com.google.pubsub.v1.Subscription subscription) throws Exception {
    try {
      // On ALREADY_EXISTS the requested message is returned rather than the subscription stored on
      // the server, so its fields may differ from the live ones; any other ApiException is
      // rethrown.
      return subscriptionAdminClient.createSubscription(subscription);
    } catch (ApiException apiException) {
      // An already existing subscription is treated as success
      if (apiException.getStatusCode().getCode() != StatusCode.Code.ALREADY_EXISTS)
        throw apiException;
      return subscription;
    }
  }

  public void delete(ProjectSubscriptionName projectSubscriptionName) {
    subscriptionAdminClient.deleteSubscription(projectSubscriptionName);
  }

  public static com.google.pubsub.v1.Subscription create(String project, String topic, String subscription) throws Exception {
    ProjectTopicName projectTopicName = ProjectTopicName.of(project, topic);
    ProjectSubscriptionName projectSubscriptionName = ProjectSubscriptionName.of(project, subscription);
    // An ack deadline of 0 leaves the proto field at its default, so the service applies its own
    // default deadline.
    return create(projectTopicName, projectSubscriptionName, 0);
  }

  public static com.google.pubsub.v1.Subscription create(String project, String topic, String subscription, int ackDeadlineSeconds) throws Exception {
    ProjectTopicName projectTopicName = ProjectTopicName.of(project, topic);
    ProjectSubscriptionName projectSubscriptionName = ProjectSubscriptionName.of(project, subscription);
    return create(projectTopicName, projectSubscriptionName, ackDeadlineSeconds);
  }

  public static com.google.pubsub.v1.Subscription create(ProjectTopicName projectTopicName, ProjectSubscriptionName projectSubscriptionName) throws Exception {
    return create(projectTopicName, projectSubscriptionName, 0);
  }

  public static com.google.pubsub.v1.Subscription create(ProjectTopicName projectTopicName, ProjectSubscriptionName projectSubscriptionName, int ackDeadlineSeconds) throws Exception {
    return create(projectTopicName, projectSubscriptionName, ackDeadlineSeconds, null);
  }

  /**
   * The labels are copied into a new map so the caller's map is not changed, and a "topic" label
   * with the short topic id is added only when the caller gave none. For example, null labels and
   * topic "orders" give {topic=orders}. Name and topic are the full resource paths from toString,
   * and the default PushConfig makes it a pull subscription.
   */
  public static com.google.pubsub.v1.Subscription build(ProjectTopicName projectTopicName, ProjectSubscriptionName projectSubscriptionName,
                                                 int ackDeadlineSeconds, Map<String, String> labels) throws Exception {

    Map<String, String> allLabels = new HashMap<>();
    if (labels != null) allLabels.putAll(labels);

    if (!allLabels.containsKey("topic")) {
      allLabels.put("topic", projectTopicName.getTopic());
    }

    return com.google.pubsub.v1.Subscription.newBuilder()
      .setName(projectSubscriptionName.toString())
      .setTopic(projectTopicName.toString())
      .setPushConfig(PushConfig.getDefaultInstance())
      .setAckDeadlineSeconds(ackDeadlineSeconds)
      .putAllLabels(allLabels)
      .build();
  }

  public static com.google.pubsub.v1.Subscription create(ProjectTopicName projectTopicName, ProjectSubscriptionName projectSubscriptionName,
                                                int ackDeadlineSeconds, Map<String, String> labels) throws Exception {

    com.google.pubsub.v1.Subscription subscription = build(projectTopicName, projectSubscriptionName, ackDeadlineSeconds, labels);

    // Uses a default client, not the emulator, and closes it when the call returns.
    try (Subscription subscriptionHandler = new Subscription()) {
      return subscriptionHandler.create(subscription);
    }
  }

  /**
   * Scans every subscription attached to the topic across all pages and compares full resource
   * paths. An IOException while creating the client also gives false, while API errors from
   * listing are not caught here.
   */
  public static boolean exists(ProjectTopicName topicName, ProjectSubscriptionName projectSubscriptionName) {
    try (TopicAdminClient topicAdminClient = TopicAdminClient.create()) {

      ListTopicSubscriptionsRequest request =
        ListTopicSubscriptionsRequest.newBuilder()
          .setTopic(topicName.toString())
          .build();

      TopicAdminClient.ListTopicSubscriptionsPagedResponse response = topicAdminClient.listTopicSubscriptions(request);

      Iterable<String> subscriptionNames = response.iterateAll();
      for (String subscriptionName : subscriptionNames) {
        if (subscriptionName.equals(projectSubscriptionName.toString()))
          return true;
      }
      return false;
    } catch (IOException e) {
      return false;
    }
  }

  public static String getName(String topicName, ConsumingApplication consumingApplication, Destination destination) {
    // For topic "orders", a consuming-application alias "billing" and a destination alias "bq",
    // the result is "orders.billing.bq".
    return String.format("%s.%s.%s", topicName, consumingApplication.getAlias(), destination.getAlias());
  }

  public static Subscription withEmulatorClient(String host) throws IOException {
    // A null host falls back to the PUBSUB_EMULATOR_HOST environment variable, which holds a
    // host:port target.
    String hostport = (host == null) ? System.getenv("PUBSUB_EMULATOR_HOST") : host;

    // Plaintext transport and no credentials are used because the emulator neither serves TLS nor
    // checks credentials.
    ManagedChannel channel = ManagedChannelBuilder.forTarget(hostport).usePlaintext().build();
    TransportChannelProvider channelProvider =
      FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel));
    CredentialsProvider credentialsProvider = NoCredentialsProvider.create();

    SubscriptionAdminClient subscriptionAdminClient = SubscriptionAdminClient.create(
      SubscriptionAdminSettings.newBuilder()
        .setTransportChannelProvider(channelProvider)
        .setCredentialsProvider(credentialsProvider).build());

    Subscription subscription = new Subscription(subscriptionAdminClient);
    // Stored so that close shuts this channel down as well.
    subscription.channel = channel;
    return subscription;
  }
}
