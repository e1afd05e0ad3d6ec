/*
 * Runs BelriZaSdk end to end under Robolectric against a local BackendStub HTTP server, whose
 * address goes into the belriza.api.url system property before each test. Each test makes its SDK
 * instances through build(), which records them so that stopBackend can destroy every one before
 * the server stops. Results arrive asynchronously, so the test waits with waitFor or await, which
 * keep idling the main Looper. It then checks the requests the stub recorded (path, bearer token,
 * user headers and body) and the log lines captured by recorder.
 */
package io.belriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import backend.BackendStub;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import playstore.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class BelriZaSdkTest {
    /**
     * Install referrer for PlayStore.install: utm_campaign, utm_source, utm_medium and sub_id are
     * expected back as the campaign, channel, network and subId of the attribution.
     */
    private static final String REFERRER = "utm_source=news&utm_medium=cpc&utm_campaign=winter_sale&sub_id=s1";
    /**
     * Every SDK made through build(), so stopBackend can call onDestroy on each and remove its
     * receiver and lifecycle callbacks before the next test.
     */
    private final List<BelriZaSdk> built = new ArrayList<>();
    /**
     * Synchronized so that adds from any thread and the test's reads of the list don't race.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private BackendStub backend;
    private Application app;

    /** Records each line as "level message". */
    private final Logger recorder = new Logger() {
        // Fields and exceptions are dropped, so assertions compare plain strings such as "warn
        // Task failed".
        public void debug(String message, LoggerFields... fields) { lines.add("debug " + message); }
        public void error(String message, Exception error, LoggerFields... fields) { lines.add("error " + message); }
        public void error(String message, LoggerFields... fields) { lines.add("error " + message); }
        public void info(String message, LoggerFields... fields) { lines.add("info " + message); }
        public void warn(String message, LoggerFields... fields) { lines.add("warn " + message); }
    };

    @Before
    public void startBackend() throws IOException {
        // Port 0 lets the system pick a free port, so runs don't clash; that port is written into
        // belriza.api.url before any test builds an SDK.
        backend = new BackendStub(0);
        System.setProperty("belriza.api.url", "http://localhost:" + backend.getPort());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        // SDKs are destroyed before the server stops, which unregisters their broadcast receiver
        // and activity callbacks.
        for (BelriZaSdk sdk : built) {
            sdk.onDestroy();
        }
        backend.stop();
        System.clearProperty("belriza.api.url");
    }

    /** Idles the main Looper, where binding and promises answer, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // After 40 seconds a TimeoutException fails the test, for example when fewer requests
        // arrive than expected.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException();
            }
            // Runs every task now queued on the main Looper, then sleeps 10 ms so that work on
            // other threads, such as HTTP calls, can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * future.get throws ExecutionException when the future failed, which the failure tests catch.
     */
    static <T> T await(Future<T> future) throws Exception {
        waitFor(future::isDone);
        return future.get();
    }

    /**
     * Waits for at least count requests whose path starts with prefix, then returns all of them,
     * which may be more than count.
     */
    private List<BackendStub.Request> awaitRequests(String prefix, int count) throws Exception {
        waitFor(() -> backend.requests(prefix).size() >= count);
        return backend.requests(prefix);
    }

    /**
     * The cast gives tests access to logger and logInfo; it throws ClassCastException if the
     * builder returns another implementation.
     */
    private BelriZaSdkImpl build(SdkBuilder builder) {
        BelriZaSdk sdk = builder.build();
        built.add(sdk);
        return (BelriZaSdkImpl) sdk;
    }

    private SdkBuilder builder() {
        // The sandbox- prefix picks the sandbox environment, as prod- picks production in the
        // first test.
        return new BelriZaSdkBuilder(app, "sandbox-token").setLogger(recorder);
    }

    private SharedPreferences store() {
        // The SDK's preferences file; tests rewrite its "response" and "responseTime" entries to
        // control caching.
        return app.getSharedPreferences("io.belriza", 0);
    }

    @Test
    public void buildTakesEnvironmentFromTokenPrefixAndOptions() throws Exception {
        // With "prod-secret", the test expects production links and the bearer token "secret",
        // which is the part after the prefix. Both options are off, so no receiver and no
        // lifecycle callback may be registered.
        BelriZaSdk production = build(new BelriZaSdkBuilder(app, "prod-secret").setEnableBroadcastReceiver(false).setEnableActivityTracking(false));
        assertTrue(await(production.getAffiliateLink(null)).startsWith("https://go.belriza.io/android/"));
        assertEquals("secret", backend.requests("/attribution").get(0).token);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // Application keeps its lifecycle callbacks in a private list, so the test reads that list
        // by reflection.
        assertEquals(0, ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks").size());
        try {
            // A token starting with test- is rejected at build() with IllegalArgumentException.
            new BelriZaSdkBuilder(app, "test-secret").build();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void attributesUserFromReferrerAndAdvertisingId() throws Exception {
        PlayStore.install(app, REFERRER);
        BelriZaSdkImpl sdk = build(builder().setTrackingId("t-1"));
        // Traced from REFERRER: winter_sale becomes the campaign name, news the channel, cpc the
        // network and s1 the subId. The type is "campaign" because utm_campaign is present.
        AttributionResponse response = await(sdk.attributeUser());
        assertEquals("winter_sale", response.getCampaign().getName());
        assertEquals("campaign", response.getType());
        assertEquals("news", response.getChannel().getName());
        assertEquals("cpc", response.getNetwork().getName());
        assertEquals("s1", response.getSubId());
        BackendStub.Request request = backend.requests("/attribution").get(0);
        // The advertising id travels in the X-Advertiser-Id header and must match what
        // AdvertisingIdClient reports.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), request.advertiserId);
        JSONObject body = new JSONObject(request.body);
        assertEquals(REFERRER, body.getString("installReferrer"));
        assertEquals("t-1", body.getString("trackingId"));
        assertEquals(response, sdk.getCachedAttribution());
        sdk.logInfo("after attribution");
        // Log lines sent after attribution must carry the attributed user's uuid in X-User-Uuid.
        waitFor(() -> backend.requests("/logs").stream().anyMatch(log -> log.body.contains("after attribution")
                && response.getUuid().toString().equals(log.uuid)));
    }

    @Test
    public void attributesOrganicUserWithoutPlayStore() throws Exception {
        AttributionResponse response = await(build(builder()).attributeUser());
        assertEquals("organic", response.getType());
        assertEquals("organic", response.getCampaign().getName());
        // With no installed referrer, the body holds installReferrer as JSON null, and the user
        // comes back organic.
        assertTrue(new JSONObject(backend.requests("/attribution").get(0).body).isNull("installReferrer"));
    }

    @Test
    public void reusesStoredAttributionOnlyWhenFifteenMinutesOld() throws Exception {
        AttributionResponse response = await(build(builder()).attributeUser());
        // Two fresh SDKs each ask the backend, so a response stored moments before is not reused.
        await(build(builder()).attributeUser());
        assertEquals(2, backend.requests("/attribution").size());
        // Moving responseTime back by 15 * 60 * 1000 = 900000 ms makes the third SDK return the
        // stored response without a third request.
        store().edit().putLong("responseTime", System.currentTimeMillis() - 15 * 60 * 1000).commit();
        assertEquals(response, await(build(builder()).attributeUser()));
        assertEquals(2, backend.requests("/attribution").size());
    }

    @Test
    public void attributionFailsAfterFiveTriesWhenBackendIsUnreachable() throws Exception {
        // The server is stopped, so every attribution try and every log upload fails with an
        // IOException.
        backend.stop();
        try {
            await(build(builder()).attributeUser());
            fail();
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
        // One "warn Task failed" line per try, five in all, and an error line because log messages
        // cannot be published either.
        assertEquals(5, lines.stream().filter("warn Task failed"::equals).count());
        assertTrue(lines.contains("error Failed to publish log message"));
    }

    @Test
    public void retryingTaskResolvesOnceTheTaskSucceeds() throws Exception {
        // An array, so that the lambda can change the count.
        int[] runs = {0};
        TaskFuture<String, Exception> future = new TaskFuture<>(new RetryingTask<String>(promise -> {
            // Runs 1 and 2 reject and run 3 resolves. The result "done" with runs at 3 shows that
            // a rejection under the limit of 5 leads to another run, and that success stops the
            // retries.
            if (++runs[0] < 3) {
                promise.reject(new IOException("run " + runs[0]));
            } else {
                promise.resolve("done");
            }
        }, build(builder()).logger, 5));
        future.run();
        assertEquals("done", future.get());
        assertEquals(3, runs[0]);
    }

    @Test
    public void cachedAttributionIsParsedOrNull() throws Exception {
        BelriZaSdk sdk = build(builder());
        // There is nothing cached before the first attribution.
        assertNull(sdk.getCachedAttribution());
        await(sdk.attributeUser());
        JSONObject json = new JSONObject(store().getString("response", null));
        // A recruiter object added to the stored JSON is parsed by getCachedAttribution.
        json.put("recruiter", new JSONObject().put("advertiserId", "ad-1").put("clientId", "com.example"));
        store().edit().putString("response", json.toString()).commit();
        assertEquals("com.example", sdk.getCachedAttribution().getRecruiter().getClientId());
        // Without attribution.name the stored response no longer parses, and the getter returns
        // null instead of throwing.
        json.getJSONObject("attribution").remove("name");
        store().edit().putString("response", json.toString()).commit();
        assertNull(sdk.getCachedAttribution());
    }

    @Test
    public void publishesEventsForAttributedUser() throws Exception {
        BelriZaSdk sdk = build(builder());
        String uuid = await(sdk.attributeUser()).getUuid().toString();
        // "sword" fills dimension1 from the constructor and "gold" fills dimension2;
        // setCurrency(4.99) is expected to send value 4.99 with unit CURRENCY.
        await(sdk.publishEvent(new UserEvent("shop_item_bought", "sword").setDimension2("gold").setCurrency(4.99).build()));
        // A name that breaks the snake_case form of the others is still published as given.
        await(sdk.publishEvent(new UserEvent("BadName").build()));
        List<BackendStub.Request> events = backend.requests("/events");
        JSONObject event = new JSONObject(events.get(0).body);
        // Event requests carry the attributed uuid in the X-User-Uuid header.
        assertEquals(uuid, events.get(0).uuid);
        assertEquals("shop_item_bought", event.getString("name"));
        assertEquals("sword", event.getString("dimension1"));
        assertEquals("gold", event.getString("dimension2"));
        assertEquals(4.99, event.getDouble("value"), 0);
        assertEquals("CURRENCY", event.getString("unit"));
        assertEquals("BadName", new JSONObject(events.get(1).body).getString("name"));
    }

    @Test
    public void eventsCarryTheLastBundleVersion() throws Exception {
        BelriZaSdk sdk = build(builder());
        // The action, category and "version" extra must match what the SDK's receiver listens for.
        // Idling the Looper delivers the broadcast before the event is built.
        app.sendBroadcast(new Intent("info.applike.applikebundleloader.BUNDLE_UPDATED")
                .addCategory("info.applike.applikebundleloader.STATUS").putExtra("version", 7));
        shadowOf(Looper.getMainLooper()).idle();
        await(sdk.publishEvent(new UserEvent("level_one_done").build()));
        assertEquals(7, new JSONObject(backend.requests("/events").get(0).body).getInt("bundleVersion"));
    }

    @Test
    public void activityResumesAndPausesMakeOneSession() throws Exception {
        build(builder());
        // setup() creates, starts and resumes the activity.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        // Advances the main Looper's clock by 10 s and runs the delayed tasks that fall due.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        activity.resume().pause();
        // After the second pause, 31 s of idle time must lead to exactly two events.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        List<BackendStub.Request> events = awaitRequests("/events", 2);
        // Counting again after 300 ms confirms that no third event arrives late.
        Thread.sleep(300);
        assertEquals(2, backend.requests("/events").size());
        JSONObject first = new JSONObject(events.get(0).body);
        // The two events may arrive in either order, so the session end is found by its name; it
        // must report 10 SECONDS.
        JSONObject end = first.getString("name").equals("app_session_end") ? first : new JSONObject(events.get(1).body);
        assertEquals("app_session_end", end.getString("name"));
        assertEquals(10, end.getDouble("value"), 0);
        assertEquals("SECONDS", end.getString("unit"));
    }

    @Test
    public void affiliateLinkIsShortenedOrLong() throws Exception {
        BelriZaSdk sdk = build(builder());
        String link = "https://sandbox-go.belriza.io/android/" + app.getPackageName() + "/"
                + await(sdk.attributeUser()).getUuid() + "?channel=a+b%26c";
        assertEquals(link, await(sdk.getAffiliateLink("a b&c")));
        // A shortener that throws, or one that gives an empty string, leads to the long link.
        assertEquals(link, await(build(builder().setUrlShortener(url -> {
            throw new IllegalStateException("down");
        })).getAffiliateLink("a b&c")));
        assertEquals(link, await(build(builder().setUrlShortener(url -> new ValueFuture<>(""))).getAffiliateLink("a b&c")));
        // A non-empty result from the shortener is returned as the link.
        assertEquals("https://s.example/x", await(build(builder().setUrlShortener(url -> new ValueFuture<>("https://s.example/x"))).getAffiliateLink("c")));
    }

    @Test
    public void firebaseInstanceIdIsSentForTheUser() throws Exception {
        BelriZaSdk sdk = build(builder().setFirebaseInstanceId("fid-1"));
        // This request arrives before the test calls attributeUser, and its uuid equals the one
        // attribution returns.
        JSONObject body = new JSONObject(awaitRequests("/firebase-instance-id", 1).get(0).body);
        assertEquals("fid-1", body.getString("instanceId"));
        assertEquals(await(sdk.attributeUser()).getUuid().toString(), body.getString("uuid"));
    }

    @Test
    public void ironSourceGetsUserIdAndItsImpressionsBecomeEvents() throws Exception {
        // IronSource's fields are static and shared by all tests, so the listener is cleared
        // first; the wait below then sees the one this SDK sets.
        IronSource.impressionDataListener = null;
        BelriZaSdk sdk = build(builder().setEnableIronSourceIntegration(true));
        String uuid = await(sdk.attributeUser()).getUuid().toString();
        waitFor(() -> IronSource.impressionDataListener != null);
        assertEquals(uuid, IronSource.userId);
        // Of these two impressions, only the rewarded_video one must become an event,
        // rewarded_ad_success, with dimensions "ironSource", the ad network and the placement. The
        // 300 ms wait confirms that the offerwall impression sends nothing.
        IronSource.impressionDataListener.onImpressionSuccess(new ImpressionData("offerwall", "unityads", "shop"));
        IronSource.impressionDataListener.onImpressionSuccess(new ImpressionData("rewarded_video", "unityads", "level_end"));
        JSONObject event = new JSONObject(awaitRequests("/events", 1).get(0).body);
        Thread.sleep(300);
        assertEquals(1, backend.requests("/events").size());
        assertEquals("rewarded_ad_success", event.getString("name"));
        assertEquals(Arrays.asList("ironSource", "unityads", "level_end"), Arrays.asList(
                event.getString("dimension1"), event.getString("dimension2"), event.getString("dimension3")));
    }

    @Test
    public void logLinesReachTheBackendAndTheAppLogger() throws Exception {
        BelriZaSdkImpl sdk = build(builder());
        sdk.logInfo("hello");
        // This exception's message and its cause's message are expected as the fields "exception"
        // and "exception_cause".
        sdk.logger.error("failed", new IOException("outer", new IllegalStateException("inner")));
        JSONObject info = new JSONObject(awaitRequests("/logs?level=info", 1).get(0).body);
        assertEquals("hello", info.getString("message"));
        // The SDK reports its version as 2.42 in every log body.
        assertEquals(2, info.getJSONObject("sdkVersion").getInt("major"));
        assertEquals(42, info.getJSONObject("sdkVersion").getInt("minor"));
        assertTrue(info.getJSONObject("appVersion").has("major"));
        JSONObject fields = new JSONObject(awaitRequests("/logs?level=error", 1).get(0).body).getJSONObject("fields");
        assertEquals("outer", fields.getString("exception"));
        assertEquals("inner", fields.getString("exception_cause"));
        // Both lines also reach the app's own logger.
        assertTrue(lines.containsAll(Arrays.asList("info hello", "error failed")));
    }

    @Test
    public void loggerImplWritesFieldsToTheAndroidLog() {
        // The expected message is the text, then ", name = value" for each field, so "careful"
        // with key 3 gives "careful, key = 3" at WARN level under the tag read below.
        new LoggerImpl().warn("careful", new LoggerFieldsImpl().with("key", 3));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("AlAttLib").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("careful, key = 3", item.msg);
    }

    @Test
    public void versionsAreTheSdksAndTheFirstAppVersionSeen() {
        // The long version code is split into an upper and a lower 32-bit half: 3L << 32 | 1 =
        // 12884901889 gives major 3 and minor 1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(3L << 32 | 1);
        BelriZaSdk sdk = build(builder());
        assertEquals(2, sdk.getSdkVersion().getMajor());
        assertEquals(42, sdk.getSdkVersion().getMinor());
        // The app now reports 4.0, yet a second SDK still gives 3.1, so the first version seen is
        // kept.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(4L << 32);
        Version atInstall = build(builder()).getAppVersionAtInstall();
        assertEquals(3, atInstall.getMajor());
        assertEquals(1, atInstall.getMinor());
    }

    @Test
    public void toPromiseSettlesOnTheMainThread() throws Exception {
        List<String> settled = new ArrayList<>();
        Promise<String, Exception> promise = new Promise<String, Exception>() {
            public void reject(Exception value) { settled.add(value.getMessage() + " " + (Looper.myLooper() == Looper.getMainLooper())); }
            public void resolve(String value) { settled.add(value + " " + (Looper.myLooper() == Looper.getMainLooper())); }
        };
        BelriZaSdk sdk = build(builder());
        // A completed future must resolve and a failed one must reject with its cause; both
        // callbacks must run on the main Looper, so each entry ends in "true".
        sdk.toPromise(new ValueFuture<>("done"), promise);
        CompletableFuture<String> failed = new CompletableFuture<>();
        failed.completeExceptionally(new IOException("broken"));
        sdk.toPromise(failed, promise);
        waitFor(() -> settled.size() == 2);
        assertTrue(settled.containsAll(Arrays.asList("done true", "broken true")));
    }

    @Test
    public void onDestroyUnregistersReceiverAndCallbacks() {
        BelriZaSdk sdk = build(builder());
        // By default, building registers one receiver and one activity lifecycle callback.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(1, ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks").size());
        sdk.onDestroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertEquals(0, ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks").size());
    }
}
