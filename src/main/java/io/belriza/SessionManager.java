package io.belriza;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A session starts with a resume and ends 30 seconds after a pause that no resume follows.
 * Called on the main thread.
 */
class SessionManager {
    private static final long SESSION_TIMEOUT = 30 * 1000;
    private final BelriZaSdkImpl sdk;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endSession = this::endSession;
    private long sessionStart = -1;
    private long lastPause;

    SessionManager(BelriZaSdkImpl sdk) {
        this.sdk = sdk;
    }

    void onResume(Activity activity) {
        handler.removeCallbacks(endSession);
        if (sessionStart < 0) {
            sessionStart = SystemClock.elapsedRealtime();
            sdk.publishEvent(new UserEvent("app_session_start").build());
        }
    }

    void onPause(Activity activity) {
        if (sessionStart < 0) {
            return;
        }
        lastPause = SystemClock.elapsedRealtime();
        handler.removeCallbacks(endSession);
        handler.postDelayed(endSession, SESSION_TIMEOUT);
    }

    /**
     * The session's length runs from its start to the last pause.
     */
    private void endSession() {
        long seconds = (lastPause - sessionStart) / 1000;
        sessionStart = -1;
        sdk.publishEvent(new UserEvent("app_session_end").setSeconds(seconds).build());
    }

    void shutdown() {
        handler.removeCallbacks(endSession);
    }
}
