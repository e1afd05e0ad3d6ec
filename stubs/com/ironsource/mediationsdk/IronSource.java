/*
 * Stand-in for the IronSource mediation SDK; not the real library. It keeps the user id and the
 * impression data listener it is given, for the app (or a test) to call.
 */
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

public class IronSource {
    public static volatile String userId;
    public static volatile ImpressionDataListener impressionDataListener;

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setImpressionDataListener(ImpressionDataListener listener) {
        impressionDataListener = listener;
    }
}
