/*
 * Static helpers over one private SharedPreferences file. The attribution is kept as the backend's
 * raw JSON and parsed again on every read through parseResponse, which builds the public
 * AttributionResponseImpl from the nested DTOs. The first-stored time and the app version at
 * install are written once; later calls leave them unchanged.
 */
package io.belriza;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

/**
 * The SDK's state on the device: the backend's last attribution, when the first was stored, and
 * the app version first seen.
 */
class Store {
    private static final String PREFERENCES = "io.belriza";
    private static final String RESPONSE = "response";
    private static final String RESPONSE_TIME = "responseTime";
    private static final String APP_VERSION_AT_INSTALL = "appVersionAtInstall";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the JSON; the time is kept only the first time.
     */
    static void storeResponse(Context context, String json) {
        SharedPreferences preferences = preferences(context);
        // Each new attribution replaces the previous JSON.
        SharedPreferences.Editor editor = preferences.edit().putString(RESPONSE, json);
        // This makes attributionAge count from the first attribution, not the latest one.
        if (!preferences.contains(RESPONSE_TIME)) {
            editor.putLong(RESPONSE_TIME, System.currentTimeMillis());
        }
        // apply writes to disk in the background, but reads in this process see the new values at
        // once.
        editor.apply();
    }

    /**
     * Milliseconds since the first attribution was stored, -1 when none was.
     */
    static long attributionAge(Context context) {
        long time = preferences(context).getLong(RESPONSE_TIME, -1);
        // For example, a time stored at 1,000 ms read at 61,000 ms gives 60,000.
        return time < 0 ? -1 : System.currentTimeMillis() - time;
    }

    static AttributionResponse getStoredResponse(Context context) throws JSONException, ParseException {
        String json = preferences(context).getString(RESPONSE, null);
        // Returns null before any attribution was stored; stored JSON that no longer parses throws
        // instead.
        return json == null ? null : parseResponse(json);
    }

    static long getAppVersionAtInstall(Context context, long current) {
        SharedPreferences preferences = preferences(context);
        // The first call saves the current version, so every later call returns that first version
        // even after the app is updated.
        if (!preferences.contains(APP_VERSION_AT_INSTALL)) {
            preferences.edit().putLong(APP_VERSION_AT_INSTALL, current).apply();
        }
        return preferences.getLong(APP_VERSION_AT_INSTALL, current);
    }

    /**
     * The backend's attribution JSON as a response.
     */
    static AttributionResponse parseResponse(String json) throws JSONException, ParseException {
        DTOAttributionOutput output = new DTOAttributionOutput(new JSONObject(json), new Formatter());
        DTOAttributionOutputAttribution attribution = output.getAttribution();
        DTOAttributionOutputAttributionNamed channel = attribution.getChannel();
        DTOAttributionOutputAttributionNamed network = attribution.getNetwork();
        DTOAttributionOutputRecruiter recruiter = output.getRecruiter();
        // A missing required key in any nested object has already thrown JSONException by now, so
        // no partly filled response is returned.
        return new AttributionResponseImpl(
                output.getUser().getUuid(),
                new AttributionResponseImpl.IdStringImpl(attribution.getId(), attribution.getName()),
                attribution.getType(),
                new AttributionResponseImpl.IdStringImpl(channel.getId(), channel.getName()),
                new AttributionResponseImpl.IdStringImpl(network.getId(), network.getName()),
                attribution.getSubId(),
                attribution.getSubAppId(),
                attribution.getAdSetId(),
                recruiter == null ? null : new AttributionResponseImpl.RecruiterImpl(recruiter.getAdvertiserId(), recruiter.getClientId()),
                attribution.getAttributedAt()
        );
    }
}
