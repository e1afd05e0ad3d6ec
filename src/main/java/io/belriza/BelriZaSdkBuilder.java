/*
 * Collects configuration for the SDK through chained setters, and build turns it into a
 * BelriZaSdkImpl, which reads these package-private fields directly. The constructor sets a
 * default for everything, so every setter is optional. Once the SDK exists, build also starts two
 * optional follow-ups: publishing an instance id and hooking up ad mediation.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class BelriZaSdkBuilder implements SdkBuilder {
    final Context context;
    final String apiToken;
    String firebaseInstanceId;
    String trackingId;
    Logger logger;
    UrlShortener urlShortener;
    boolean enableBroadcastReceiver;
    boolean enableActivityTracking;
    boolean enableIronSourceIntegration;
    Activity currentActivity;

    public BelriZaSdkBuilder(Context context, String apiToken) {
        // Only the application context is kept, so an Activity passed here is not held. This is
        // also the value build later tests for being an Application.
        this.context = context.getApplicationContext();
        this.apiToken = apiToken;
        this.trackingId = null;
        // Default logger, shortener and flags; the setters below overwrite them without any
        // checks.
        this.logger = new LoggerImpl();
        this.urlShortener = new DefaultUrlShortener();
        this.enableBroadcastReceiver = true;
        this.enableActivityTracking = true;
        this.enableIronSourceIntegration = false;
        this.currentActivity = null;
    }

    @Override
    public BelriZaSdk build() {
        Application application = null;

        // Application stays null when tracking is off or the context is not an Application, and
        // the SDK then skips lifecycle registration entirely.
        if (enableActivityTracking) {
            if (context instanceof Application) {
                application = (Application) context;
            } else {
                logger.warn("(Application-)Context is not an instance of Application, session tracking will not be available");
            }
        }

        BelriZaSdk sdk = new BelriZaSdkImpl(this, application, currentActivity);

        // Both follow-ups run after construction because they call into the finished SDK. Each
        // returns a Future that build discards.
        if (firebaseInstanceId != null) {
            sdk.publishFirebaseInstanceId(firebaseInstanceId);
        }

        if (enableIronSourceIntegration) {
            sdk.integrateWithIronSource();
        }

        return sdk;
    }

    @Override
    public SdkBuilder setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        return this;
    }

    @Override
    public SdkBuilder setEnableActivityTracking(boolean activityTracking) {
        this.enableActivityTracking = activityTracking;
        return this;
    }

    @Override
    public SdkBuilder setEnableBroadcastReceiver(boolean broadcastReceiver) {
        this.enableBroadcastReceiver = broadcastReceiver;
        return this;
    }

    @Override
    public SdkBuilder setEnableIronSourceIntegration(boolean ironSourceIntegration) {
        this.enableIronSourceIntegration = ironSourceIntegration;
        return this;
    }

    @Override
    public SdkBuilder setFirebaseInstanceId(String firebaseInstanceId) {
        this.firebaseInstanceId = firebaseInstanceId;
        return this;
    }

    @Override
    public SdkBuilder setLogger(Logger logger) {
        this.logger = logger;
        return this;
    }

    @Override
    public SdkBuilder setTrackingId(String trackingId) {
        this.trackingId = trackingId;
        return this;
    }

    @Override
    public SdkBuilder setUrlShortener(UrlShortener shortener) {
        this.urlShortener = shortener;
        return this;
    }
}
