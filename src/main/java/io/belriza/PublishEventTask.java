/*
 * Task that blocks until both the advertising id and the user's attribution are known, then posts
 * the event as JSON to the events endpoint with the user's UUID header. The bundle version is read
 * when the task runs, so it is the latest one the listener has heard by then. A failed attribution
 * rejects the event instead of sending it without a user.
 */
package io.belriza;

import android.content.Context;

import org.json.JSONObject;

import java.util.concurrent.Future;

/**
 * Sends one event for the attributed user, with the bundle version it was published under.
 */
class PublishEventTask implements Task<Object, Exception> {
    private final Context context;
    private final PublishableUserEvent event;
    private final Future<String> advertiserId;
    private final String trackingId;
    private final Future<AttributionResponse> attribution;
    private final BundleVersionListener bundleVersionListener;
    private final NetworkRequest request;

    PublishEventTask(Context context, HttpLogger logger, PublishableUserEvent event, Future<String> advertiserId, String trackingId, Future<AttributionResponse> attribution, BundleVersionListener bundleVersionListener, Environment environment, HttpClient httpClient, String apiToken) {
        this.context = context;
        this.event = event;
        this.advertiserId = advertiserId;
        this.trackingId = trackingId;
        this.attribution = attribution;
        this.bundleVersionListener = bundleVersionListener;
        this.request = new NetworkRequest(environment, apiToken, httpClient);
    }

    @Override
    public void execute(Promise<Object, Exception> promise) {
        try {
            String advertiserId = this.advertiserId.get();
            // Events published before attribution finishes wait here; if attribution failed, get
            // throws and the event is rejected.
            String uuid = attribution.get().getUuid().toString();

            JSONObject json = new JSONObject();
            json.put("name", event.name);
            json.put("dimension1", JSONObject.wrap(event.dimension1));
            json.put("dimension2", JSONObject.wrap(event.dimension2));
            json.put("dimension3", JSONObject.wrap(event.dimension3));
            // value is a double, and JSONObject.put throws on NaN or infinity, which rejects the
            // event.
            json.put("value", event.value);
            // Sends the enum constant's name, or JSON null when the event has no unit.
            json.put("unit", event.unit == null ? JSONObject.NULL : event.unit.name());
            json.put("bundleVersion", bundleVersionListener.getVersion());
            json.put("trackingId", JSONObject.wrap(trackingId));

            // The caller's promise is handed straight through, so it resolves with the response
            // body on an HttpClient thread.
            request.postEvent(context, json.toString(), advertiserId, uuid, promise);
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }
}
