/*
 * Logs every message twice: first to the fallback Logger, then as a JSON post to the backend
 * through NetworkRequest. Each level method follows that order. The shared log method merges the
 * field sets and optional exception into one JSON object, adds the app and SDK major and minor
 * versions, and attaches whatever advertiser id and UUID have been set. Failures while sending are
 * reported only to the fallback, so sending never recurses into itself.
 */
package io.belriza;

import android.content.Context;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class HttpLoggerImpl implements HttpLogger {
    private final Logger fallback;
    private final Environment environment;
    private final String apiToken;
    private final HttpClient httpClient;
    private final Context context;

    /**
     * Both start null and go out as null until the setters run; the SDK sets the UUID from stored
     * or fetched attribution.
     */
    private String advertiserId;
    private String uuid;

    HttpLoggerImpl(Logger fallback, Environment environment, String apiToken, HttpClient httpClient, Context context) {
        this.fallback = fallback;
        this.environment = environment;
        this.apiToken = apiToken;
        this.httpClient = httpClient;
        this.context = context;

        this.advertiserId = null;
        this.uuid = null;
    }

    private void log(String level, String message, LoggerFields[] fields, Exception error) {
        try {
            JSONObject fieldsObject = new JSONObject();
            if (fields != null) {
                // Field sets are merged in order, so a later set overwrites an earlier one with
                // the same key; null sets are skipped.
                for (LoggerFields fieldSet : fields) {
                    if (fieldSet != null) {
                        addFields(fieldsObject, fieldSet);
                    }
                }
            }

            if (error != null) {
                // Added after the caller's fields, so it replaces any caller field named
                // "exception".
                addFields(fieldsObject, new LoggerFieldsImpl().with("exception", error));
            }

            DeviceInfo deviceInfo = DeviceInfo.getInstance();

            // Only major and minor of each version are sent.
            Version appVersion = new VersionImpl(deviceInfo.getAppVersion(context));
            Version sdkVersion = VersionImpl.currentSdkVersion();

            DTOLogInput input = new DTOLogInput(
                    message,
                    fieldsObject,
                    new DTOInputVersion(appVersion.getMajor(), appVersion.getMinor()),
                    new DTOInputVersion(sdkVersion.getMajor(), sdkVersion.getMinor())
            );

            JSONObject json = input.toJSON(new Formatter());
            NetworkRequest request = new NetworkRequest(environment, apiToken, httpClient);

            // The outcome arrives asynchronously through this promise, and both results are logged
            // to the fallback only.
            request.postLogs(context, level, json.toString(), advertiserId, uuid, new Promise<Object, Exception>() {
                @Override
                public void reject(Exception value) {
                    fallback.error("Failed to publish log message", value);
                }

                @Override
                public void resolve(Object value) {
                    fallback.debug("Published log message");
                }
            });
        } catch (Exception ex) {
            fallback.error("Failed to send logs to backend", ex);
        }
    }

    /**
     * JSONObject.put replaces an existing key, which gives the last-wins merge above.
     */
    private void addFields(JSONObject to, LoggerFields from) throws JSONException {
        for (Map.Entry<String, String> field : from.getFields().entrySet()) {
            to.put(field.getKey(), field.getValue());
        }
    }

    @Override
    public void debug(String message, LoggerFields... fields) {
        fallback.debug(message, fields);
        log("debug", message, fields, null);
    }

    @Override
    public void error(String message, Exception error, LoggerFields... fields) {
        fallback.error(message, error, fields);
        log("error", message, fields, error);
    }

    @Override
    public void error(String message, LoggerFields... fields) {
        fallback.error(message, fields);
        log("error", message, fields, null);
    }

    @Override
    public void info(String message, LoggerFields... fields) {
        fallback.info(message, fields);
        log("info", message, fields, null);
    }

    @Override
    public void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
        // if the logger we fall back to is a http logger too, let it know as well
        if (fallback instanceof HttpLogger) {
            ((HttpLogger) fallback).setAdvertiserId(advertiserId);
        }
    }

    @Override
    public void setUuid(UUID uuid) {
        // uuid must be non-null, because toString is called on it before forwarding.
        this.uuid = uuid.toString();

        if (fallback instanceof HttpLogger) {
            ((HttpLogger) fallback).setUuid(uuid);
        }
    }

    @Override
    public void warn(String message, LoggerFields... fields) {
        fallback.warn(message, fields);
        log("warn", message, fields, null);
    }
}
