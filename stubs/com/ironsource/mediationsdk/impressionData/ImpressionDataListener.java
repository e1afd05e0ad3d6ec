/*
 * Stand-in for the IronSource mediation SDK's impression listener; not the real library.
 */
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionSuccess(ImpressionData impressionData);
}
