package com.common.sdk.base;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.common.sdk.base.data.ContentManager;
import com.common.sdk.base.data.LocalDataManager;
import com.common.sdk.base.manager.AdPriorityManager;
import com.common.sdk.base.manager.AnalyticsManager;
import com.common.sdk.base.manager.ServerParamManager;
import com.common.sdk.base.manager.UncaughtCrashHandler;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.mopub.test.manager.TestManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The host app of each test: a new process over the app's store. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected Application context;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        restartProcess();
    }

    /** The SDK and the stand-ins keep their state in statics, which outlive a test in Robolectric's sandbox. */
    protected static void restartProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{AnalyticsManager.class, AdPriorityManager.class, ServerParamManager.class,
                ContentManager.class, LocalDataManager.class, UncaughtCrashHandler.class,
                AppEventsLogger.class, MobileAds.class, TestManager.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType().isPrimitive() ? 0 : null);
                }
            }
        }
    }

    protected PackageInfo packageInfo() {
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    }
}
