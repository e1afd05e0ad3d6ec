/*
 * Broadcast receiver whose only state is the last bundle version it heard and a registration flag
 * set by the code that registers it. Both are volatile, so threads such as those building event
 * bodies see the latest values.
 */
package io.belriza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the version of the bundle loader's last BUNDLE_UPDATED broadcast, 0 before the first.
 */
class BundleVersionListener extends BroadcastReceiver {
    private final HttpLogger logger;
    private volatile int version;
    private volatile boolean registered;

    BundleVersionListener(Context context, HttpLogger logger) {
        this.logger = logger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra keeps the previous version instead of resetting it.
        version = intent.getIntExtra("version", version);
        logger.info("Bundle updated", new LoggerFieldsImpl().with("version", version));
    }

    int getVersion() {
        return version;
    }

    boolean isRegistered() {
        return registered;
    }

    void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
