/*
 * Each post runs as its own job on a cached thread pool, so the caller never blocks and the
 * promise is settled from a pool thread. A job opens a connection to the environment's API URL
 * plus the path, sends the body and headers as UTF-8 JSON, and reads the whole answer back as
 * UTF-8 text. The connection is released whether the request succeeds or throws.
 */
package io.belriza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends POST requests to the environment's API on its own threads.
 */
class HttpClient {
    private final Environment environment;
    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    HttpClient(Environment environment) {
        this.environment = environment;
    }

    /**
     * Resolves the promise with the response body of a 2xx answer; any other status, or a failure
     * to connect, rejects it with an IOException.
     */
    void post(String path, String json, Map<String, String> headers, Promise<? super String, Exception> promise) {
        executor.execute(() -> {
            try {
                // The base URL is looked up on every request, so a belriza.api.url property set
                // later still takes effect.
                HttpURLConnection connection = (HttpURLConnection) new URL(environment.getApiUrl() + path).openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(json.getBytes("UTF-8"));
                    }
                    int status = connection.getResponseCode();
                    // For example, 204 resolves with its body, while 404 or 500 rejects with this
                    // IOException.
                    if (status < 200 || status > 299) {
                        throw new IOException("POST " + path + " failed with HTTP status " + status);
                    }
                    promise.resolve(read(connection.getInputStream()));
                } finally {
                    // Runs after both success and failure, before the promise is rejected by the
                    // outer catch.
                    connection.disconnect();
                }
            } catch (Exception ex) {
                promise.reject(ex);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies up to 4096 bytes at a time until read returns -1 at the end of the stream.
            for (int count; (count = input.read(buffer)) != -1; ) {
                body.write(buffer, 0, count);
            }
            return body.toString("UTF-8");
        }
    }

    /**
     * Queued and running posts still finish; a post after this throws RejectedExecutionException
     * on the caller's thread.
     */
    void shutdown() {
        executor.shutdown();
    }
}
