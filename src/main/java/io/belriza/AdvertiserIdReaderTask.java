/*
 * Task that settles its promise synchronously on the calling thread. It records the advertising id
 * on the HTTP logger before resolving with it, so later log calls and requests can carry it.
 */
package io.belriza;

import android.content.Context;

/**
 * Reads the device's advertising id through Google Play services, found by reflection; resolves
 * null where it can't be read.
 */
class AdvertiserIdReaderTask implements Task<String, Exception> {
    private final Context context;
    private final HttpLogger logger;

    AdvertiserIdReaderTask(Context context, HttpLogger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public void execute(Promise<String, Exception> promise) {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // getAdvertisingIdInfo is static, so invoke gets a null receiver; the call blocks, so
            // execute must not run on the main thread.
            Object info = client.getDeclaredMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            String advertiserId = (String) info.getClass().getDeclaredMethod("getId").invoke(info);
            logger.setAdvertiserId(advertiserId);
            promise.resolve(advertiserId);
        } catch (Exception ex) {
            logger.warn("Failed to read advertiser id", new LoggerFieldsImpl().with("exception", ex));
            // Resolving rather than rejecting lets the tasks waiting on this id carry on without
            // one.
            promise.resolve(null);
        }
    }
}
