/*
 * Maps each backend endpoint to a path and hands the body to the shared HttpClient with a common
 * set of headers. Every request carries the bearer API token and the app's package name as its app
 * id. Attribution goes out without a user UUID, because the UUID is only known from the
 * attribution answer.
 */
package io.belriza;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The backend's endpoints; each posts a JSON body with the app's and the user's headers.
 */
class NetworkRequest {
    private final String apiToken;
    private final HttpClient httpClient;

    /**
     * The environment's API URL is the httpClient's, so it is not kept here.
     */
    NetworkRequest(Environment environment, String apiToken, HttpClient httpClient) {
        this.apiToken = apiToken;
        this.httpClient = httpClient;
    }

    void postAttribution(Context context, String json, String advertiserId, Promise<? super String, Exception> promise) {
        post(context, "/attribution", json, advertiserId, null, promise);
    }

    void postEvent(Context context, String json, String advertiserId, String uuid, Promise<? super String, Exception> promise) {
        post(context, "/events", json, advertiserId, uuid, promise);
    }

    void postFirebaseInstanceId(Context context, String json, String advertiserId, String uuid, Promise<? super String, Exception> promise) {
        post(context, "/firebase-instance-id", json, advertiserId, uuid, promise);
    }

    void postLogs(Context context, String level, String json, String advertiserId, String uuid, Promise<? super String, Exception> promise) {
        // The level is appended as it is, without URL encoding, so it has to be a plain word such
        // as warn.
        post(context, "/logs?level=" + level, json, advertiserId, uuid, promise);
    }

    /**
     * X-Advertiser-Id and X-User-Uuid are sent only when known.
     */
    private void post(Context context, String path, String json, String advertiserId, String uuid, Promise<? super String, Exception> promise) {
        // A new map on each call, so the headers of one request never leak into another.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + apiToken);
        headers.put("X-App-Id", context.getPackageName());
        if (advertiserId != null) {
            headers.put("X-Advertiser-Id", advertiserId);
        }
        if (uuid != null) {
            headers.put("X-User-Uuid", uuid);
        }
        // Returns at once; the promise is settled later on an HttpClient thread.
        httpClient.post(path, json, headers, promise);
    }
}
