/*
 * Stand-in wiring for google-cloud-bigquery, used by the tests and the example: a BigQueryRpcFactory, registered
 * in META-INF/services, that makes the client's own HttpBigQueryRpc against the BigQuery stand-in whose address
 * is in the system property stubs.bigquery.host, with no credentials.
 */
package stubs;

import com.google.cloud.NoCredentials;
import com.google.cloud.ServiceRpc;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.spi.BigQueryRpcFactory;
import com.google.cloud.bigquery.spi.v2.HttpBigQueryRpc;

public class BigQueryStandInRpcFactory implements BigQueryRpcFactory {
  public static final String HOST = "stubs.bigquery.host";

  @Override
  public ServiceRpc create(BigQueryOptions options) {
    return new HttpBigQueryRpc(options.toBuilder()
      .setHost(System.getProperty(HOST))
      .setCredentials(NoCredentials.getInstance())
      .build());
  }
}
