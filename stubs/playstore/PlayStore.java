/*
 * Stand-in for the device's Play Store under Robolectric; not the real app. It installs
 * com.android.vending with its install referrer service, which answers the referrer it is given.
 * Binding answers on the main Looper.
 */
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public final class PlayStore {
    private static final String PACKAGE = "com.android.vending";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private PlayStore() {
    }

    /** The referrer's click is now; the install begins when the referrer is asked for. */
    public static void install(Context context, String referrer) {
        ComponentName service = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo vending = new PackageInfo();
        vending.packageName = PACKAGE;
        vending.setLongVersionCode(80837300);
        shadowOf(context.getPackageManager()).installPackage(vending);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION));
        long clickSeconds = System.currentTimeMillis() / 1000;
        Application application = (Application) context.getApplicationContext();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(service), service, new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
                        details.putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000);
                        return details;
                    }
                });
    }
}
