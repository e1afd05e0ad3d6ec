/*
 * Shows an app's use of the SDK: it installs a referrer, builds with a sandbox token, attributes
 * the user, publishes an event, prints an affiliate link and destroys the SDK. It waits through
 * BelriZaSdkTest.await, which idles the main Looper so the SDK's callbacks run. The server at
 * belriza.api.url must already be listening, for example a BackendStub started from its main
 * method.
 */
package io.belriza;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playstore.PlayStore;

/**
 * How an app uses the SDK, run on Robolectric against the backend at -Dbelriza.api.url:
 * {@code mvn -B test -Dtest=Example -Dbelriza.api.url=http://localhost:8080}
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayStore.install(app, "utm_source=newsletter&utm_medium=email&utm_campaign=spring_launch");

        BelriZaSdk sdk = new BelriZaSdkBuilder(app, "sandbox-example-token").build();
        AttributionResponse attribution = BelriZaSdkTest.await(sdk.attributeUser());
        System.out.println("uuid: " + attribution.getUuid());
        System.out.println("campaign: " + attribution.getCampaign().getName());

        // "sword" and "gold" are dimensions 1 and 2; setCurrency(4.99) gives the event a value of
        // 4.99.
        BelriZaSdkTest.await(sdk.publishEvent(new UserEvent("shop_item_bought", "sword", "gold").setCurrency(4.99).build()));
        System.out.println("affiliate link: " + BelriZaSdkTest.await(sdk.getAffiliateLink("friends")));
        // Removes the receiver and lifecycle callbacks registered at build.
        sdk.onDestroy();
    }
}
