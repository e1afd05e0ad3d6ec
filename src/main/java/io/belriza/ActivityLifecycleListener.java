/*
 * Receives every activity's lifecycle callbacks once registered with the Application, and acts on
 * only two of them: each resume or pause is passed, with its activity, to the shared SDK instance,
 * while the other five callbacks do nothing.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands the app's resumes and pauses to the SDK for session tracking.
 */
class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    private final BelriZaSdkImpl sdk;

    ActivityLifecycleListener(BelriZaSdkImpl sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Called for each activity in turn, so moving from one activity to another gives a pause
        // of the first, then a resume of the second.
        sdk.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        sdk.onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
