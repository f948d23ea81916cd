/*
 * Creates Pub/Sub topics, either with a static helper that opens and closes a default admin client
 * on each call or through an instance holding a client, such as the emulator-backed one from
 * withEmulatorClient. Closing an instance shuts down its client and then any emulator channel.
 * Unlike subscription creation, no exception is caught here, so creating a topic that already
 * exists raises the client's ApiException.
 */
package com.pridatec.dataflow.commons.gcp.pubsub;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.pubsub.v1.ProjectTopicName;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Topic implements AutoCloseable {
  private final TopicAdminClient topicAdminClient;
  /**
   * Set only by withEmulatorClient; otherwise it stays null and close skips it.
   */
  private ManagedChannel channel;

  public Topic() throws IOException {
    topicAdminClient = TopicAdminClient.create();
  }
  /**
   * The passed client is shut down by close, so the caller hands over its ownership.
   */
  public Topic(TopicAdminClient topicAdminClient) throws IOException {
    this.topicAdminClient = topicAdminClient;
  }

  @Override
  public void close() throws Exception {
    // An already terminated client means nothing is done, not even for the channel; otherwise the
    // client goes down first, then the channel, each given up to one minute.
    if (!topicAdminClient.isTerminated()) {
      topicAdminClient.shutdown();
      topicAdminClient.awaitTermination(1, TimeUnit.MINUTES);
      if (channel != null) {
        channel.shutdown();
        channel.awaitTermination(1, TimeUnit.MINUTES);
      }
    }
  }

  public static void create(String project, String topic) throws Exception {
    ProjectTopicName projectTopicName = ProjectTopicName.of(project, topic);
    create(projectTopicName);
  }

  /**
   * Always uses a default client, so calls made this way do not reach the emulator.
   */
  public static void create(ProjectTopicName projectTopicName) throws Exception {
    try (TopicAdminClient topicAdminClient = TopicAdminClient.create()) {
      topicAdminClient.createTopic(projectTopicName);
    }
  }
  /**
   * Uses the held client, so a Topic from withEmulatorClient creates the topic on the emulator.
   */
  public com.google.pubsub.v1.Topic createTopic(ProjectTopicName projectTopicName) throws Exception {
    return topicAdminClient.createTopic(projectTopicName);
  }

  public static Topic withEmulatorClient(String host) throws IOException {
    // A null host falls back to the PUBSUB_EMULATOR_HOST environment variable.
    String hostport = (host == null) ? System.getenv("PUBSUB_EMULATOR_HOST") : host;

    ManagedChannel channel = ManagedChannelBuilder.forTarget(hostport).usePlaintext().build();
    TransportChannelProvider channelProvider =
      FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel));
    CredentialsProvider credentialsProvider = NoCredentialsProvider.create();

    TopicAdminClient topicAdminClient = TopicAdminClient.create(
      TopicAdminSettings.newBuilder()
        .setTransportChannelProvider(channelProvider)
        .setCredentialsProvider(credentialsProvider).build());

    Topic topic = new Topic(topicAdminClient);
    topic.channel = channel;
    return topic;
  }
}
