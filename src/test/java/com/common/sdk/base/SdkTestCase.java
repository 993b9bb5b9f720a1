/*
 * Base class for the SDK tests. Each test gets a clean process state, a device with an Android ID
 * and an advertising ID service, and a running back-end server that records what it receives.
 * restartProcess resets the statics and requests() counts recorded requests by kind. waitFor and
 * runLooper turn the paused main looper so that network answers get delivered.
 */
package com.common.sdk.base;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.common.sdk.base.data.ContentManager;
import com.common.sdk.base.data.LocalDataManager;
import com.common.sdk.base.manager.AdPriorityManager;
import com.common.sdk.base.manager.AnalyticsManager;
import com.common.sdk.base.manager.ServerParamManager;
import com.common.sdk.base.manager.UncaughtCrashHandler;
import com.common.sdk.base.server.BackEndServer;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.mopub.test.manager.TestManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host app and device of each test: a new process over the app's store, and the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * These are the values the device reports; the analytics report is checked against them.
     */
    protected static final String ANDROID_ID = "a1b2c3d4e5f60718";
    protected static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    protected Application context;
    protected BackEndServer server;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs first so that statics left by an earlier test in the same sandbox do not carry
        // over.
        restartProcess();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Lets AdvertisingIdClient's bind succeed with the GAID value and with tracking not
        // limited.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService(GAID, false));
        server = startServer();
    }

    @After
    public void stopServer() {
        // Stops whichever server the test ended with, which may be a replacement started inside
        // the test.
        server.stop();
    }

    protected static BackEndServer startServer() throws Exception {
        // The priority data has one placement plus DEFAULT. The parameters cover int, long,
        // double, boolean, number-as-flag, string, object and array values.
        BackEndServer backEnd = new BackEndServer(
                new JSONObject("{\"MAIN_NATIVE\":[\"facebook\",\"admob\"],\"DEFAULT\":[\"admob\"]}"),
                new JSONObject("{\"count\":3,\"since\":1700000000000,\"ratio\":0.5,\"on\":true,\"flag\":1,"
                        + "\"title\":\"server\",\"obj\":{\"a\":1},\"list\":[1,2]}"));
        backEnd.start();
        return backEnd;
    }

    /**
     * The SDK and the stand-ins keep their state in statics, which outlive a test in Robolectric's sandbox.
     * The old process's requests are cancelled so that none answers into the new one.
     */
    protected static void restartProcess() throws Exception {
        // Only these classes are reset. The store's contents are left alone, so persisted data
        // survives as it would across a real restart.
        for (Class<?> c : new Class<?>[]{AnalyticsManager.class, AdPriorityManager.class, ServerParamManager.class,
                ContentManager.class, LocalDataManager.class, UncaughtCrashHandler.class,
                AppEventsLogger.class, MobileAds.class, TestManager.class}) {
            for (Field field : c.getDeclaredFields()) {
                // Final statics are constants and stay. Every other static goes back to 0 or null,
                // which drops the singletons.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    Object old = field.get(null);
                    // A ServerParamManager keeps its request queue in an instance field, so the
                    // queue is taken out of it and stopped as well.
                    if (old instanceof ServerParamManager) {
                        Field queue = ServerParamManager.class.getDeclaredField("queue");
                        queue.setAccessible(true);
                        old = queue.get(old);
                    }
                    // Cancelling and stopping the queue keeps a request from the old process from
                    // answering into the next one.
                    if (old instanceof RequestQueue) {
                        ((RequestQueue) old).cancelAll(request -> true);
                        ((RequestQueue) old).stop();
                    }
                    field.set(null, field.getType().isPrimitive() ? 0 : null);
                }
            }
        }
    }

    protected PackageInfo packageInfo() {
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    }

    /** The server's requests of a type (analytics) or action (ad priority, parameters). */
    protected long requests(String kind) {
        // optString falls back to the action when a request has no type, so one name counts either
        // kind of request.
        return server.requests.stream().filter(r -> kind.equals(r.optString("type", r.optString("action")))).count();
    }

    /** Volley answers on the main looper, which Robolectric keeps paused: run it while waiting. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Takes at most 200 steps of 50 ms, about ten seconds; the assertion then fails if the
        // condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            runLooper(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper for steps of 50 ms of real time. */
    protected static void runLooper(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // idleFor moves the paused looper's clock 50 ms ahead and runs whatever became due.
            // The sleep gives network threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
