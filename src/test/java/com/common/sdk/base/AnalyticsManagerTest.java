/*
 * Drives AnalyticsManager the way a host app would and checks the results through the store, the
 * requests the server recorded and the other SDKs that init starts. Each test starts from a fresh
 * process state given by SdkTestCase. restartProcess inside a test keeps the store, so a value
 * that survives a restart was persisted. Server answers arrive only while waitFor or runLooper
 * turns the main looper.
 */
package com.common.sdk.base;

import android.content.Intent;
import android.os.Bundle;

import com.common.sdk.base.data.ContentManager;
import com.common.sdk.base.manager.AnalyticsManager;
import com.common.sdk.base.manager.ServerParamManager;
import com.common.sdk.base.manager.UncaughtCrashHandler;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.mopub.test.manager.TestManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AnalyticsManagerTest extends SdkTestCase {

    /**
     * Builds the broadcast in which an install referrer arrives, with the query string under the
     * "referrer" extra.
     */
    private static Intent referrer(String referrer) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
    }

    @Test
    public void initStartsCrashHandlerOtherSdksAdPriorityAndServerParams() throws Exception {
        Bundle metaData = new Bundle();
        // Set before init, which reads this manifest value and hands it to MobileAds.
        metaData.putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-1~2");
        packageInfo().applicationInfo.metaData = metaData;

        AnalyticsManager.init(context);

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtCrashHandler);
        assertSame(context, AppEventsLogger.activatedContext);
        assertEquals("ca-app-pub-1~2", MobileAds.applicationId);
        TestManager testManager = TestManager.getInstance(context);
        assertTrue(testManager.initialized);
        assertEquals(75, testManager.clientId);
        assertEquals(BuildConfig.TEST_BASE_HOSTNAME, testManager.testHost);
        assertEquals(BuildConfig.PARAMETER_HOSTNAME, testManager.paramHost);
        // Init also starts one ad priority request and one parameter request.
        waitFor(() -> requests("native_ads_priority") == 1 && requests("get_config") == 1);
    }

    @Test
    public void initWithListenerImportsEarlierDataOnce() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Plays a host app that saved this data itself before the SDK existed: init asks the
        // listener, and setData imports the data.
        AnalyticsManager.InitDataListener listener = () -> {
            asked.incrementAndGet();
            AnalyticsManager.setData("", "summer", 1000L, 3, 12L, 2000L, 3000L, "{\"title\":\"default\"}");
        };
        AnalyticsManager.init(context, listener);

        // The empty channel passed to setData reads back as "empty".
        assertEquals("empty", AnalyticsManager.getCh());
        assertEquals("summer", AnalyticsManager.getSubCh());
        assertEquals(1000L, AnalyticsManager.getFirstLaunchTime());
        assertEquals(3, AnalyticsManager.getFirstInstallVersion());
        assertEquals(12L, AnalyticsManager.getLaunchNumber());
        assertEquals(2000L, AnalyticsManager.getFirstServerTime());
        assertEquals(3000L, AnalyticsManager.getLastServerTime());
        ServerParamManager params = ServerParamManager.getInstance();
        // The imported parameter JSON is served at once, until the server's answer replaces the
        // title.
        assertEquals("default", params.getString("title", ""));
        waitFor(() -> "server".equals(params.getString("title", "")));

        restartProcess();
        AnalyticsManager.init(context, listener);
        // The listener is not asked again after the restart, which shows that the import is
        // remembered in the store.
        assertEquals(1, asked.get());
    }

    @Test
    public void appLaunchKeepsFirstLaunchAndInstallVersionAndCounts() throws Exception {
        // The first launch sees version code 7; the code changes to 8 before the second launch.
        packageInfo().versionCode = 7;
        AnalyticsManager.init(context);
        long before = System.currentTimeMillis();
        AnalyticsManager.onAppLaunch();
        long firstLaunch = AnalyticsManager.getFirstLaunchTime();
        assertTrue(firstLaunch >= before);

        packageInfo().versionCode = 8;
        restartProcess();
        AnalyticsManager.init(context);
        AnalyticsManager.onAppLaunch();

        assertEquals(firstLaunch, AnalyticsManager.getFirstLaunchTime());
        // The first launch time and the install version keep their first-launch values, while the
        // launch count grows to 2.
        assertEquals(7, AnalyticsManager.getFirstInstallVersion());
        assertEquals(2, AnalyticsManager.getLaunchNumber());
    }

    @Test
    public void userActiveSendsOneSignedReportADayAndKeepsServerTime() throws Exception {
        AnalyticsManager.init(context);
        // Rounded down to a whole second, so the check below also holds if the server time is kept
        // at second precision.
        long before = System.currentTimeMillis() / 1000 * 1000;
        AnalyticsManager.onUserActive();
        // The server times are set only when the report's answer arrives, so the test waits for
        // it.
        waitFor(() -> AnalyticsManager.getFirstServerTime() > 0);

        JSONObject report = server.requests.stream().filter(r -> "aid_sig_base".equals(r.optString("type")))
                .findFirst().get();
        // The report carries the ANDROID_ID and the advertising ID that SdkTestCase gave the
        // device.
        assertEquals(ANDROID_ID, report.getString("aid"));
        assertEquals(GAID, report.getString("gaid"));
        assertTrue(AnalyticsManager.getFirstServerTime() >= before);
        assertTrue(AnalyticsManager.getLastServerTime() >= AnalyticsManager.getFirstServerTime());

        AnalyticsManager.onUserActive();
        runLooper(10);
        // A second active call on the same day sends no new report.
        assertEquals(1, requests("aid_sig_base"));
    }

    @Test
    public void serviceRestartResendsAFailedReport() throws Exception {
        // With the server stopped, the report must fail.
        server.stop();
        AnalyticsManager.init(context);
        AnalyticsManager.onUserActive();
        ContentManager store = ContentManager.getManager(context);
        // Waits until the failed post has settled: the success flag has been written and the
        // posting flag cleared.
        waitFor(() -> store.contains("base_post_success") && !store.getBoolean("is_base_posting_data", true));
        assertEquals(false, store.getBoolean("base_post_success", true));

        // The new server records only the requests it receives from here on, so the count below
        // sees just the resend.
        server = startServer();
        // onServiceRestart resends the report that did not succeed.
        AnalyticsManager.onServiceRestart();
        waitFor(() -> store.getBoolean("base_post_success", false));
        assertEquals(1, requests("aid_sig_base"));
    }

    @Test
    public void referrerSetsChannelLocallyAndKeepsItOverRestart() throws Exception {
        // With no server, no override comes back, so the channel is only what the referrer maps to
        // locally.
        server.stop();
        AnalyticsManager.init(context);
        // Each row holds a referrer, the expected channel and the expected sub-channel. For
        // example, a gclid with a campaignid maps to lion_adw with the campaign id as the
        // sub-channel, and the encoded space in sub_ch comes out as an underscore.
        String[][] cases = {
                {"utm_source=google-play&utm_medium=organic", "gp_new", ""},
                {"utm_source=fb&utm_medium=cpc", "facebook", "cpc"},
                {"gclid=x&campaignid=123", "lion_adw", "123"},
                {"pcampaignid=abc", "lion_adw", "abc"},
                {"network=g", "lion_adw", "unknown"},
                {"somewhere=else", "other_ads", ""},
                {"channel=partner&sub_ch=spring%20sale", "partner", "spring_sale"},
        };
        for (String[] c : cases) {
            AnalyticsManager.postChannelData(referrer(c[0]));
            assertEquals(c[0], c[1], AnalyticsManager.getCh());
            assertEquals(c[0], c[2], AnalyticsManager.getSubCh());
        }

        // The last row's values survive the restart, so each local mapping is persisted.
        restartProcess();
        AnalyticsManager.init(context);
        assertEquals("partner", AnalyticsManager.getCh());
        assertEquals("spring_sale", AnalyticsManager.getSubCh());
    }

    @Test
    public void serverOverridesChannelAndOtherPartsReload() throws Exception {
        AnalyticsManager.init(context);
        // Locally, an fb_ads source maps to facebook at once.
        AnalyticsManager.postChannelData(referrer("utm_source=fb_ads&utm_medium=cpc&utm_campaign=spring"));
        assertEquals("facebook", AnalyticsManager.getCh());

        // The server's answer then replaces the channel with fb_ads and sets the sub-channel to
        // the referrer's campaign, spring.
        waitFor(() -> "fb_ads".equals(AnalyticsManager.getCh()));
        assertEquals("spring", AnalyticsManager.getSubCh());
        // The new channel is passed on to TestManager.
        assertEquals("fb_ads", TestManager.getInstance(context).channel);
        // After the change, requests with two different actions go out again carrying the new
        // channel.
        waitFor(() -> server.requests.stream().filter(r -> "fb_ads".equals(r.optString("ch")))
                .map(r -> r.optString("action")).distinct().count() == 2);
    }

    @Test
    public void channelPostRefusedByTheServerDoesNotBlockTheNext() throws Exception {
        // This server accepts every request but answers with a non-zero code.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"code\":1,\"timestamp\":0}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        String serverPort = System.getProperty("http.proxyPort");
        // Sends the SDK's requests to the refusing server through the proxy port. The old port is
        // put back in finally so that later requests reach the main server.
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        try {
            AnalyticsManager.init(context);
            AnalyticsManager.postChannelData(referrer("utm_source=fb_ads&utm_medium=cpc"));
            // The posting flag must be cleared after a refusal, or the next channel post would not
            // go out.
            waitFor(() -> !ContentManager.getManager(context).getBoolean("key_is_posting_channel", true));
        } finally {
            refusing.stop(0);
            System.setProperty("http.proxyPort", serverPort);
        }
        // The same referrer, posted again, reaches the main server, whose answer sets fb_ads.
        AnalyticsManager.postChannelData(referrer("utm_source=fb_ads&utm_medium=cpc"));
        waitFor(() -> "fb_ads".equals(AnalyticsManager.getCh()));
    }

    @Test
    public void crashIsLoggedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before init so that UncaughtCrashHandler takes it as the handler to pass
        // crashes on to. restartProcess cleared the old instance, so init builds a new one here.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));
        try {
            AnalyticsManager.init(context);
            RuntimeException crash = new RuntimeException("crash in worker");
            // The worker has no handler of its own, so its exception goes to the default handler.
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            worker.join();

            // The earlier handler receives the very same exception object.
            assertSame(crash, handedOn.get());
            assertTrue(ShadowLog.getLogsForTag("CommonSDK").stream()
                    .anyMatch(log -> log.msg.contains("crash in worker")));
        } finally {
            // Restored so that the recording handler does not outlive this test.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
