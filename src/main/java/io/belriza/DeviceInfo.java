package io.belriza;

import android.content.Context;
import android.content.pm.PackageManager;

class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    static DeviceInfo getInstance() {
        return INSTANCE;
    }

    /**
     * The app's long version code, major in the high 32 bits; 0 when the package is not found.
     */
    long getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ex) {
            return 0;
        }
    }
}
