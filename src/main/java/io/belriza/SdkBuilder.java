/*
 * Fluent configuration of the SDK: each setter returns a builder so calls chain, and build yields
 * the BelriZaSdk.
 */
package io.belriza;

import android.app.Activity;

public interface SdkBuilder {
    BelriZaSdk build();

    SdkBuilder setCurrentActivity(Activity activity);

    SdkBuilder setEnableActivityTracking(boolean activityTracking);

    SdkBuilder setEnableBroadcastReceiver(boolean broadcastReceiver);

    SdkBuilder setEnableIronSourceIntegration(boolean ironSourceIntegration);

    SdkBuilder setFirebaseInstanceId(String firebaseInstanceId);

    SdkBuilder setLogger(Logger logger);

    SdkBuilder setTrackingId(String trackingId);

    SdkBuilder setUrlShortener(UrlShortener shortener);
}
