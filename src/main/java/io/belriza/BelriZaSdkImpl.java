/*
 * Implements the SDK. The constructor splits the API token into environment and secret, wires an
 * HTTP-backed logger, registers a broadcast receiver and activity lifecycle callbacks, then
 * publishes itself through InstanceManager. All network work runs on one shared thread pool and is
 * exposed as Futures. Attribution and the advertiser id are started lazily once and cached in
 * fields. Event publishing, affiliate links, instance-id publishing and the ad-mediation hookup
 * block on that cached attribution inside pool threads to get the user UUID. onDestroy undoes the
 * registrations and shuts the pool and HTTP client down.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.text.TextUtils;

import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class BelriZaSdkImpl implements BelriZaSdk {
    /**
     * 1000 * 60 * 15 = 900,000, compared against Store.attributionAge; the log messages in
     * attributeUser describe this threshold as 15 minutes.
     */
    private static final long OLD_ATTRIBUTION_AGE = 1000 * 60 * 15;
    private final Application.ActivityLifecycleCallbacks activityLifecycleListener;
    private final String trackingId;
    private final UrlShortener urlShortener;
    private final Version appVersionAtInstall;
    private final ExecutorService executor;
    final HttpLogger logger;
    private final Context context;
    private final String apiToken;
    private final SessionManager sessionManager;
    private final Environment environment;
    private final HttpClient httpClient;
    private final BundleVersionListener bundleVersionListener;
    private final Application app;

    /**
     * All three start null and are filled lazily by synchronized methods, so each underlying task
     * is started at most once per instance.
     */
    private Future<AttributionResponse> attributionResponse;
    private Future<ReferrerDetails> referrerDetails;
    private Future<String> advertiserId;

    BelriZaSdkImpl(BelriZaSdkBuilder builder, Application application, Activity activity) {
        attributionResponse = null;
        referrerDetails = null;
        advertiserId = null;

        activityLifecycleListener = new ActivityLifecycleListener(this);
        sessionManager = new SessionManager(this);

        urlShortener = builder.urlShortener;

        trackingId = builder.trackingId;

        // Example: "sandbox-abc" yields SANDBOX and "abc" (8 prefix chars dropped), and "prod-abc"
        // yields PRODUCTION and "abc" (5 dropped). Any other prefix throws, so build fails before
        // anything is registered.
        if (builder.apiToken.startsWith("sandbox-")) {
            environment = Environment.SANDBOX;
            apiToken = builder.apiToken.substring(8);
        } else if (builder.apiToken.startsWith("prod-")) {
            environment = Environment.PRODUCTION;
            apiToken = builder.apiToken.substring(5);
        } else {
            throw new IllegalArgumentException("Failed to parse API token - it should start with 'prod-' or 'sandbox-', instead got '" + builder.apiToken + "'");
        }

        httpClient = new HttpClient(environment);

        context = builder.context;
        // The logger needs the stripped token and environment. It must exist before
        // getCachedAttribution below, which reports parse failures through it.
        logger = new HttpLoggerImpl(builder.logger, environment, apiToken, httpClient, context);

        // Seeding the logger's UUID from storage lets log lines sent before attribution finishes
        // carry the known user.
        AttributionResponse storedResponse = getCachedAttribution();
        if (storedResponse != null) {
            this.logger.setUuid(storedResponse.getUuid());
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        appVersionAtInstall = new VersionImpl(Store.getAppVersionAtInstall(context, deviceInfo.getAppVersion(context)));
        bundleVersionListener = new BundleVersionListener(context, logger);
        executor = buildExecutor();
        app = application;

        // Registration failures are only logged. The listener's registered flag is set only on
        // success, and onDestroy relies on it to decide whether to unregister.
        if (builder.enableBroadcastReceiver) {
            try {
                IntentFilter filter = new IntentFilter("info.applike.applikebundleloader.BUNDLE_UPDATED");
                filter.addCategory("info.applike.applikebundleloader.STATUS");
                context.registerReceiver(bundleVersionListener, filter);
                bundleVersionListener.setRegistered(true);
            } catch (ReceiverCallNotAllowedException ex) {
                logger.info("Failed to register bundle version listener, we are not allowed to do so");
            } catch (Exception ex) {
                logger.error("Failed to register bundle version listener", ex);
            }
        }

        if (application != null) {
            try {
                application.registerActivityLifecycleCallbacks(activityLifecycleListener);
                // Lifecycle callbacks only report later events, so an activity that is already
                // showing is handed to the session manager by hand.
                if (activity != null) {
                    onResume(activity);
                }
            } catch (Exception ex) {
                logger.error("Failed to register activity lifecycle listener", ex);
            }
        }

        // Done last, after every field has been assigned.
        InstanceManager.setInstance(this);
    }

    /**
     * Core and maximum are both 30 and the deque is unbounded, so at most 30 threads run and extra
     * work waits in the queue. Allowing core timeout lets idle threads exit after 60 seconds.
     */
    private static ExecutorService buildExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                30,
                30,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<>()
        );
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * The TaskFuture is both the Runnable given to the pool and the Future returned, so callers
     * observe the task's resolve or reject through get.
     */
    private <T> Future<T> executeAsFuture(Task<T, Exception> task) {
        TaskFuture<T, Exception> result = new TaskFuture<>(task);
        executor.execute(result);
        return result;
    }

    /**
     * Lazy and synchronized so concurrent callers share one reader task; later calls get the same
     * future whatever its outcome.
     */
    private synchronized Future<String> getAdvertiserId() {
        if (advertiserId == null) {
            Task<String, Exception> task = new AdvertiserIdReaderTask(context, logger);
            advertiserId = executeAsFuture(task);
        }
        return advertiserId;
    }

    @Override
    public synchronized Future<AttributionResponse> attributeUser() {
        // A future already in this field, pending or done, is returned as is, so attribution runs
        // at most once per instance.
        if (attributionResponse != null) return attributionResponse;

        final long attributionAge = Store.attributionAge(context);
        // Stored data is used only when the stored age is at least OLD_ATTRIBUTION_AGE and parses
        // to a non-null response; otherwise a fresh request is made. Example: age 1,000,000 with a
        // stored response returns it wrapped in a completed future.
        if (attributionAge >= OLD_ATTRIBUTION_AGE) {
            try {
                AttributionResponse value = Store.getStoredResponse(context);
                if (value != null) {
                    attributionResponse = new ValueFuture<>(value);
                    logger.setUuid(value.getUuid());
                    logger.debug("Using cached attribution");
                    return attributionResponse;
                }
            } catch (Exception ex) {
                logger.error("Failed to parse stored response data", ex);
            }
        }

        // The install referrer read is cached in its own field, so it also starts only once.
        if (referrerDetails == null) {
            referrerDetails = executeAsFuture(new InstallReferrerReader(context));
        }

        // The task gets the advertiser-id and referrer futures rather than their values, and
        // resolves them itself. RetryingTask wraps it with a count of 5.
        Task<AttributionResponse, Exception> task = new AttributionTask(context, getAdvertiserId(), referrerDetails, trackingId, environment, apiToken, httpClient, logger);
        attributionResponse = executeAsFuture(new RetryingTask<>(task, logger, 5));
        // A separate pool task waits on the result only to log which case applied. Its failure is
        // logged and does not affect the returned future. A negative age is the case logged as a
        // first or new attribution.
        executor.execute(() -> {
            try {
                attributionResponse.get();
                if (attributionAge >= OLD_ATTRIBUTION_AGE) {
                    logger.info("Attribution should have been older than 15 minutes, but was not cached", new LoggerFieldsImpl().with("attributionAge", attributionAge));
                } else if (attributionAge < 0) {
                    logger.info("Fetched first (or new) attribution");
                } else {
                    logger.info("Attribution was fetched again because it was younger than 15 minutes", new LoggerFieldsImpl().with("attributionAge", attributionAge));
                }
            } catch (Exception ex) {
                logger.error("Failed to wait for attribution", ex);
            }
        });

        return attributionResponse;
    }

    @Override
    public Future<String> getAffiliateLink(String channel) {
        Task<String, Exception> generateLink = promise -> {
            try {
                // Every ".debug" in the package name is removed, e.g. "a.b.debug" becomes "a.b".
                String appId = context.getPackageName().replace(".debug", "");
                // Blocks this pool thread until attribution completes and lets a failure reach
                // reject below. Example: affiliate domain + "/android/a.b/" + the UUID.
                String affiliateUrl = environment.getAffiliateDomain() + "/android/" + appId + "/" + attributeUser().get().getUuid().toString();
                if (channel != null) {
                    try {
                        // With channel "x y" the URL gains "?channel=x+y"; if encoding fails the
                        // link goes out without the channel.
                        affiliateUrl += "?channel=" + URLEncoder.encode(channel, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        logger.error("Failed to encode channel with utf-8", ex);
                    }
                }

                try {
                    // The shortener gets at most 5 seconds. A timeout, error, null or empty result
                    // all fall back to resolving the long URL.
                    String shortUrl = urlShortener.shorten(affiliateUrl).get(5, TimeUnit.SECONDS);
                    if (!TextUtils.isEmpty(shortUrl)) {
                        promise.resolve(shortUrl);
                        return;
                    }
                } catch (Exception ex) {
                    logger.error("Failed to shorten url", ex);
                }
                promise.resolve(affiliateUrl);
            } catch (Exception ex) {
                promise.reject(ex);
            }
        };

        return executeAsFuture(generateLink);
    }

    @Override
    public Version getAppVersionAtInstall() {
        return appVersionAtInstall;
    }

    @Override
    public AttributionResponse getCachedAttribution() {
        AttributionResponse value;
        try {
            value = Store.getStoredResponse(context);
        } catch (Exception ex) {
            logger.error("Failed to parse stored response data", ex);
            value = null;
        }
        return value;
    }

    @Override
    public Version getSdkVersion() {
        return VersionImpl.currentSdkVersion();
    }

    @Override
    public Future<?> integrateWithIronSource() {
        // Resolves with a plain Object only as a completion signal once both the user id and the
        // impression listener are set. Any missing class or method rejects the future.
        return executeAsFuture(promise -> {
            try {
                // The mediation SDK's user id is set to the attribution UUID, so this waits for
                // attribution first.
                final String uuid = attributeUser().get().getUuid().toString();
                // IronSource is only accessed through reflection, nothing is linked against it at compile time
                Class<?> ironSource = Class.forName("com.ironsource.mediationsdk.IronSource");
                {
                    Method setUserId = ironSource.getDeclaredMethod("setUserId", String.class);
                    setUserId.invoke(null, uuid);
                }
                {
                    Class<?> impressionDataListener = Class.forName("com.ironsource.mediationsdk.impressionData.ImpressionDataListener");

                    Method setImpressionDataListener = ironSource.getDeclaredMethod("setImpressionDataListener", impressionDataListener);
                    // A dynamic proxy implements the listener interface at runtime; every call on
                    // it runs this handler and returns null.
                    Object listener = Proxy.newProxyInstance(
                            impressionDataListener.getClassLoader(),
                            new Class[] {
                                    impressionDataListener
                            },
                            (proxy, method, args) -> {
                                try {
                                    // The first argument is taken as the impression data, and its
                                    // getters are looked up on its runtime class.
                                    Object impressionData = args[0];
                                    Class<?> impressionDataClass = impressionData.getClass();
                                    Method getAdUnit = impressionDataClass.getDeclaredMethod("getAdUnit");
                                    Method getAdNetwork = impressionDataClass.getDeclaredMethod("getAdNetwork");
                                    Method getPlacement = impressionDataClass.getDeclaredMethod("getPlacement");

                                    String adUnit = (String) getAdUnit.invoke(impressionData);
                                    if (adUnit == null) {
                                        logger.warn("AdUnit is null. Are you testing?");
                                        return null;
                                    }

                                    String eventTypePrefix;
                                    // Maps ad units to event names, e.g. "rewarded_video" gives
                                    // "rewarded_ad_success". A null or unlisted unit is logged and
                                    // no event is published.
                                    switch (adUnit) {
                                        case "rewarded_video":
                                            eventTypePrefix = "rewarded";
                                            break;
                                        case "interstitial":
                                            eventTypePrefix = "interstitial";
                                            break;
                                        case "banner":
                                            eventTypePrefix = "banner";
                                            break;
                                        default:
                                            logger.warn("Unknown AdUnit " + adUnit);
                                            return null;
                                    }

                                    String adNetwork = (String) getAdNetwork.invoke(impressionData);
                                    String placement = (String) getPlacement.invoke(impressionData);

                                    // Missing network or placement values are sent as empty
                                    // strings.
                                    if (adNetwork == null) adNetwork = "";
                                    if (placement == null) placement = "";

                                    // The returned Future is not awaited, so the callback does not
                                    // wait for the network.
                                    publishEvent(
                                            new UserEvent(
                                                    eventTypePrefix + "_ad_success",
                                                    "ironSource",
                                                    adNetwork,
                                                    placement
                                            ).build()
                                    );
                                } catch (Exception ex) {
                                    // Errors are contained in the handler, so one bad impression
                                    // only produces a log line.
                                    logger.error("Failed to publish impression event", ex);
                                }
                                return null;
                            }
                    );

                    setImpressionDataListener.invoke(null, listener);
                }
                promise.resolve(new Object());
            } catch (Exception ex) {
                logger.error("Failed to initialize IronSource integration", ex);
                promise.reject(ex);
            }
        });
    }

    public void logDebug(String msg) {
        logger.debug(msg);
    }

    public void logError(String msg) {
        logger.error(msg);
    }

    public void logInfo(String msg) {
        logger.info(msg);
    }

    public void logWarning(String msg) {
        logger.warn(msg);
    }

    @Override
    public void onDestroy() {
        InstanceManager.clearInstance(this);
        sessionManager.shutdown();

        if (app != null) {
            try {
                app.unregisterActivityLifecycleCallbacks(activityLifecycleListener);
            } catch (Exception ex) {
                logger.error("Failed to unregister activity lifecycle listener", ex);
            }
        }

        try {
            // The flag avoids unregistering a receiver that never registered, which the platform
            // rejects with an exception.
            if (bundleVersionListener.isRegistered()) {
                context.unregisterReceiver(bundleVersionListener);
                bundleVersionListener.setRegistered(false);
            }
        } catch (Exception ex) {
            logger.error("Failed to unregister bundle version listener", ex);
        }
        // shutdown lets already queued tasks finish but rejects any new submission, so SDK calls
        // that start work fail after this point.
        executor.shutdown();
        httpClient.shutdown();
    }

    void onPause(Activity activity) {
        sessionManager.onPause(activity);
    }

    void onResume(Activity activity) {
        sessionManager.onResume(activity);
    }

    @Override
    public Future<?> publishEvent(PublishableUserEvent event) {
        // Passes the attribution and advertiser-id futures unresolved, which also starts both if
        // they have not run yet. RetryingTask wraps it with a count of 5.
        PublishEventTask task = new PublishEventTask(context, logger, event, getAdvertiserId(), trackingId, attributeUser(), bundleVersionListener, environment, httpClient, apiToken);
        return executeAsFuture(new RetryingTask<>(task, logger, 5));
    }

    @Override
    public Future<?> publishFirebaseInstanceId(String id) {
        // Same retry wrapper with a count of 3. The body blocks on attribution and the advertiser
        // id, then the network request settles the promise.
        return executeAsFuture(new RetryingTask<>(promise -> {
            try {
                String uuid = attributeUser().get().getUuid().toString();
                String advertiserId = getAdvertiserId().get();

                DTOPublishFirebaseInstanceIdRequest publishInstanceIdRequest = new DTOPublishFirebaseInstanceIdRequest(uuid, id);
                JSONObject json = publishInstanceIdRequest.toJSON(new Formatter());
                logger.info("Publishing new instance id " + id + " for user " + uuid);

                NetworkRequest request = new NetworkRequest(environment, apiToken, httpClient);
                request.postFirebaseInstanceId(context, json.toString(), advertiserId, uuid, promise);
            } catch (Exception ex) {
                promise.reject(ex);
            }
        }, logger, 3));
    }

    @Override
    public <V> void toPromise(Future<V> future, Promise<V, Exception> target) {
        // Runs on the pool so the caller never blocks on future.get.
        executor.execute(() -> {
            Promise<V, Exception> adapter = new PromiseImpl<>(target);
            try {
                V value = future.get();
                adapter.resolve(value);
            } catch (ExecutionException ex) {
                // The task's own exception is unwrapped from ExecutionException; a non-Exception
                // cause such as an Error is passed on still wrapped.
                Throwable cause = ex.getCause();
                if (cause instanceof Exception) {
                    adapter.reject((Exception) cause);
                } else {
                    adapter.reject(ex);
                }
            } catch (Exception ex) {
                // Covers interruption and cancellation while waiting.
                adapter.reject(ex);
            }
        });
    }
}
