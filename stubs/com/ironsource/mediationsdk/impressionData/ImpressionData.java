/*
 * Stand-in for the IronSource mediation SDK's impression data; not the real library.
 */
package com.ironsource.mediationsdk.impressionData;

/**
 * Keeps three fields only; IronSource's class also reports revenue.
 */
public class ImpressionData {
    private final String adUnit;
    private final String adNetwork;
    private final String placement;

    public ImpressionData(String adUnit, String adNetwork, String placement) {
        this.adUnit = adUnit;
        this.adNetwork = adNetwork;
        this.placement = placement;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getPlacement() {
        return placement;
    }
}
