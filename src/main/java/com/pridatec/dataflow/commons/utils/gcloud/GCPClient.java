package com.pridatec.dataflow.commons.utils.gcloud;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.bigquery.Bigquery;
import com.google.auth.Credentials;
import com.google.auth.http.HttpCredentialsAdapter;

import java.io.IOException;

import org.apache.beam.runners.dataflow.options.DataflowPipelineOptions;
import org.apache.beam.sdk.extensions.gcp.util.Transport;

public class GCPClient {

    /**
     * Builds a BigQuery client from the options' credential and app name. A set bigQueryEndpoint
     * replaces the service's root URL.
     */
    public static Bigquery getBigQueryClient(DataflowPipelineOptions options) {
        Credentials credential = options.getGcpCredential();
        Bigquery.Builder builder = new Bigquery.Builder(
                Transport.getTransport(),
                Transport.getJsonFactory(),
                credential == null ? null : new HttpCredentialsAdapter(credential))
                .setApplicationName(options.getAppName());
        if (options.getBigQueryEndpoint() != null) {
            builder.setRootUrl(options.getBigQueryEndpoint());
        }
        return builder.build();
    }

    /**
     * Executes the request and returns its result, or null when the service answers 404 Not Found.
     */
    public static <T> T executeNullIfNotFound(AbstractGoogleClientRequest<T> request) throws IOException {
        try {
            return request.execute();
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }
}
