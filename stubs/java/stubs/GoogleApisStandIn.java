/*
 * Stand-in for the BigQuery v2 and Cloud Storage JSON v1 REST services, used by the tests and the example
 * instead of the real ones: an HTTP server on a free localhost port that keeps datasets, tables and buckets in
 * memory, keyed by their paths, and serves only get, insert, patch and update, with errors in Google's JSON form.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class GoogleApisStandIn implements AutoCloseable {
  private static GoogleApisStandIn shared;

  private final Map<String, JsonObject> resources = new ConcurrentHashMap<>();
  private final HttpServer server;

  public GoogleApisStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * The one stand-in of this JVM, started on first use, with google-cloud-bigquery's default clients pointed
   * at it (they are built once, so they can only be pointed at one).
   */
  public static synchronized GoogleApisStandIn shared() throws IOException {
    if (shared == null) {
      shared = new GoogleApisStandIn();
      System.setProperty(BigQueryStandInRpcFactory.HOST, shared.url());
    }
    return shared;
  }

  /** The root URL, for the bigQueryEndpoint and gcsEndpoint options too. */
  public String url() {
    return "http://localhost:" + server.getAddress().getPort() + "/";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
    method = method != null ? method : exchange.getRequestMethod();
    JsonObject stored = resources.get(path);
    if (method.equals("GET")) {
      respond(exchange, stored, 404);
    } else if (method.equals("POST")) {
      JsonObject body = body(exchange);
      String key = path + "/" + id(body);
      if (path.endsWith("/tables") && !resources.containsKey(path.substring(0, path.lastIndexOf('/')))) {
        respond(exchange, null, 404);
      } else if (resources.putIfAbsent(key, typed(path, body)) != null) {
        respond(exchange, null, 409);
      } else {
        respond(exchange, body, 0);
      }
    } else if (stored == null) {
      respond(exchange, null, 404);
    } else {
      // PUT replaces the resource; PATCH replaces only the fields it sends.
      JsonObject updated = method.equals("PUT") ? new JsonObject() : stored.deepCopy();
      body(exchange).entrySet().forEach(e -> updated.add(e.getKey(), e.getValue()));
      resources.put(path, typed(path.substring(0, path.lastIndexOf('/')), updated));
      respond(exchange, updated, 0);
    }
  }

  private static JsonObject body(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
  }

  private static String id(JsonObject body) {
    if (body.has("tableReference")) {
      return body.getAsJsonObject("tableReference").get("tableId").getAsString();
    }
    if (body.has("datasetReference")) {
      return body.getAsJsonObject("datasetReference").get("datasetId").getAsString();
    }
    return body.get("name").getAsString();
  }

  /** Tables carry their type, which the BigQuery client needs to read them back. */
  private static JsonObject typed(String collection, JsonObject resource) {
    if (collection.endsWith("/tables")) {
      resource.addProperty("type", "TABLE");
    }
    return resource;
  }

  /** Sends the resource, or when it is null an error with the given status. */
  private static void respond(HttpExchange exchange, JsonObject resource, int errorStatus) throws IOException {
    JsonObject answer = resource;
    if (resource == null) {
      JsonObject error = new JsonObject();
      error.addProperty("code", errorStatus);
      error.addProperty("message", exchange.getRequestURI().getPath() + (errorStatus == 404 ? " not found" : " already exists"));
      answer = new JsonObject();
      answer.add("error", error);
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(resource == null ? errorStatus : 200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
