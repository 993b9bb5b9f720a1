package com.common.sdk.base;

import android.content.Intent;
import android.os.Bundle;

import com.common.sdk.base.manager.AnalyticsManager;
import com.common.sdk.base.manager.UncaughtCrashHandler;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.mopub.test.manager.TestManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AnalyticsManagerTest extends SdkTestCase {

    @Test
    public void initStartsCrashHandlerAndOtherSdks() {
        Bundle metaData = new Bundle();
        metaData.putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-1~2");
        packageInfo().applicationInfo.metaData = metaData;

        AnalyticsManager.init(context);

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtCrashHandler);
        assertSame(context, AppEventsLogger.activatedContext);
        assertEquals("ca-app-pub-1~2", MobileAds.applicationId);
        TestManager testManager = TestManager.getInstance(context);
        assertTrue(testManager.initialized);
        assertEquals(75, testManager.clientId);
    }

    @Test
    public void appLaunchKeepsFirstLaunchAndInstallVersionAndCounts() throws Exception {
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
        assertEquals(7, AnalyticsManager.getFirstInstallVersion());
        assertEquals(2, AnalyticsManager.getLaunchNumber());
    }

    @Test
    public void channelSurvivesRestart() throws Exception {
        AnalyticsManager.init(context);
        AnalyticsManager.postChannelData(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "channel=partner&sub_ch=spring"));
        restartProcess();
        AnalyticsManager.init(context);

        assertEquals("partner", AnalyticsManager.getCh());
        assertEquals("spring", AnalyticsManager.getSubCh());
    }

    @Test
    public void crashIsLoggedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));
        try {
            AnalyticsManager.init(context);
            RuntimeException crash = new RuntimeException("crash in worker");
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            worker.join();

            assertSame(crash, handedOn.get());
            assertTrue(ShadowLog.getLogsForTag("CommonSDK").stream()
                    .anyMatch(log -> log.msg.contains("crash in worker")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
