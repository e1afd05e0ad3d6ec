/*
 * Public face of the SDK: attribution, publishing and the integration calls return Futures, the
 * cached attribution and version getters return values directly, and toPromise hands a Future's
 * outcome to a Promise callback.
 */
package io.belriza;

import java.util.concurrent.Future;

/**
 * The SDK as an app sees it; built by {@link BelriZaSdkBuilder}.
 */
public interface BelriZaSdk {
    Future<AttributionResponse> attributeUser();

    Future<String> getAffiliateLink(String channel);

    Version getAppVersionAtInstall();

    AttributionResponse getCachedAttribution();

    Version getSdkVersion();

    Future<?> integrateWithIronSource();

    void onDestroy();

    Future<?> publishEvent(PublishableUserEvent event);

    Future<?> publishFirebaseInstanceId(String id);

    <V> void toPromise(Future<V> future, Promise<V, Exception> target);
}
