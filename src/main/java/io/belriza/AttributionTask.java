/*
 * Task that waits for the advertising id and install referrer futures, builds the attribution body
 * and posts it through NetworkRequest. The referrer keys start as JSON null and are overwritten
 * only if the referrer future completes normally. On a 2xx answer the body is parsed before it is
 * stored or the UUID is handed to the logger, so a body that doesn't parse is neither stored nor
 * resolved. A failure at any step rejects the caller's promise.
 */
package io.belriza;

import android.content.Context;

import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Sends the advertising id, install referrer and tracking id to the backend and stores its
 * attribution.
 */
class AttributionTask implements Task<AttributionResponse, Exception> {
    private final Context context;
    private final Future<String> advertiserId;
    private final Future<ReferrerDetails> referrerDetails;
    private final String trackingId;
    private final NetworkRequest request;
    private final HttpLogger logger;

    AttributionTask(Context context, Future<String> advertiserId, Future<ReferrerDetails> referrerDetails, String trackingId, Environment environment, String apiToken, HttpClient httpClient, HttpLogger logger) {
        this.context = context;
        this.advertiserId = advertiserId;
        this.referrerDetails = referrerDetails;
        this.trackingId = trackingId;
        this.request = new NetworkRequest(environment, apiToken, httpClient);
        this.logger = logger;
    }

    @Override
    public void execute(Promise<AttributionResponse, Exception> promise) {
        try {
            // Blocks the calling thread until the id task settles; a null id only leaves out the
            // X-Advertiser-Id header.
            String advertiserId = this.advertiserId.get();
            JSONObject json = new JSONObject();
            // wrap turns a null tracking id into JSONObject.NULL, so the key is always present.
            json.put("trackingId", JSONObject.wrap(trackingId));
            // Defaults, so all three referrer keys exist even when the referrer can't be read.
            json.put("installReferrer", JSONObject.NULL);
            json.put("referrerClickTimestamp", JSONObject.NULL);
            json.put("installBeginTimestamp", JSONObject.NULL);
            try {
                // A referrer that can't be read is left out; the user is still attributed.
                ReferrerDetails details = referrerDetails.get();
                json.put("installReferrer", JSONObject.wrap(details.getInstallReferrer()));
                json.put("referrerClickTimestamp", details.getReferrerClickTimestampSeconds());
                json.put("installBeginTimestamp", details.getInstallBeginTimestampSeconds());
            } catch (ExecutionException ex) {
                logger.warn("Failed to read install referrer", new LoggerFieldsImpl().with("exception", ex));
            }

            // The callback runs on an HttpClient pool thread, so the caller's promise is settled
            // there, not on this thread.
            request.postAttribution(context, json.toString(), advertiserId, new Promise<String, Exception>() {
                @Override
                public void reject(Exception value) {
                    promise.reject(value);
                }

                @Override
                public void resolve(String value) {
                    try {
                        AttributionResponse response = Store.parseResponse(value);
                        Store.storeResponse(context, value);
                        logger.setUuid(response.getUuid());
                        promise.resolve(response);
                    } catch (Exception ex) {
                        promise.reject(ex);
                    }
                }
            });
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }
}
