/*
 * Stand-in for Google Cloud Pub/Sub, used by the tests and the example instead of the real service: a gRPC
 * server on a free localhost port that keeps topics and subscriptions in memory and serves only the calls the
 * library makes (CreateTopic, ListTopicSubscriptions, CreateSubscription, DeleteSubscription).
 */
package stubs;

import com.google.pubsub.v1.DeleteSubscriptionRequest;
import com.google.pubsub.v1.ListTopicSubscriptionsRequest;
import com.google.pubsub.v1.ListTopicSubscriptionsResponse;
import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.SubscriberGrpc;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.Topic;
import com.google.protobuf.Empty;

import io.grpc.Attributes;
import io.grpc.Server;
import io.grpc.ServerTransportFilter;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class PubSubStandIn implements AutoCloseable {
  private final Map<String, Topic> topics = new ConcurrentHashMap<>();
  private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
  private final AtomicInteger connections = new AtomicInteger();
  private final Server server;

  public PubSubStandIn() throws IOException {
    server = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 0))
      .addService(new Publisher())
      .addService(new Subscriber())
      .addTransportFilter(new ServerTransportFilter() {
        @Override
        public Attributes transportReady(Attributes attributes) {
          connections.incrementAndGet();
          return attributes;
        }

        @Override
        public void transportTerminated(Attributes attributes) {
          connections.decrementAndGet();
        }
      })
      .build()
      .start();
  }

  /** The host:port that Topic.withEmulatorClient and Subscription.withEmulatorClient take. */
  public String host() {
    return "localhost:" + server.getPort();
  }

  /** How many client connections are open now. */
  public int connections() {
    return connections.get();
  }

  @Override
  public void close() throws InterruptedException {
    server.shutdownNow().awaitTermination(1, TimeUnit.MINUTES);
  }

  private static <T> void reply(StreamObserver<T> observer, T value) {
    observer.onNext(value);
    observer.onCompleted();
  }

  private static void fail(StreamObserver<?> observer, Status status, String name) {
    observer.onError(status.withDescription(name).asException());
  }

  private class Publisher extends PublisherGrpc.PublisherImplBase {
    @Override
    public void createTopic(Topic topic, StreamObserver<Topic> observer) {
      if (topics.putIfAbsent(topic.getName(), topic) != null) {
        fail(observer, Status.ALREADY_EXISTS, topic.getName());
      } else {
        reply(observer, topic);
      }
    }

    @Override
    public void listTopicSubscriptions(ListTopicSubscriptionsRequest request, StreamObserver<ListTopicSubscriptionsResponse> observer) {
      // The real service pages this list and answers NOT_FOUND for a missing topic; this stub
      // ignores page size and token and returns every match, or an empty list.
      reply(observer, ListTopicSubscriptionsResponse.newBuilder()
        .addAllSubscriptions(subscriptions.values().stream()
          .filter(s -> s.getTopic().equals(request.getTopic()))
          .map(Subscription::getName)
          .collect(Collectors.toList()))
        .build());
    }
  }

  private class Subscriber extends SubscriberGrpc.SubscriberImplBase {
    @Override
    public void createSubscription(Subscription subscription, StreamObserver<Subscription> observer) {
      if (!topics.containsKey(subscription.getTopic())) {
        fail(observer, Status.NOT_FOUND, subscription.getTopic());
      } else if (subscriptions.putIfAbsent(subscription.getName(), subscription) != null) {
        fail(observer, Status.ALREADY_EXISTS, subscription.getName());
      } else {
        // The stub returns the request as given, while the real service fills in defaults such as
        // the ack deadline when it is unset.
        reply(observer, subscription);
      }
    }

    @Override
    public void deleteSubscription(DeleteSubscriptionRequest request, StreamObserver<Empty> observer) {
      if (subscriptions.remove(request.getSubscription()) == null) {
        fail(observer, Status.NOT_FOUND, request.getSubscription());
      } else {
        reply(observer, Empty.getDefaultInstance());
      }
    }
  }
}
