package io.belriza;

/**
 * Holds the SDK instance that is current.
 */
class InstanceManager {
    private static BelriZaSdk instance;

    static synchronized void setInstance(BelriZaSdk sdk) {
        instance = sdk;
    }

    static synchronized void clearInstance(BelriZaSdk sdk) {
        if (instance == sdk) {
            instance = null;
        }
    }
}
