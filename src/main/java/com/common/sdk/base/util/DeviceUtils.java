/*
 * Collects device and app facts for the SDK: the Android ID, client id, version code, model, CPU
 * name, OS release, saved channel and manifest meta-data. Each method stands alone. Lookups that
 * fail come back as 0, an empty string or null instead of throwing.
 */
package com.common.sdk.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.common.sdk.base.data.ContentManager;
import com.common.sdk.base.manager.AnalyticsManager;

import java.io.BufferedReader;
import java.io.FileReader;

public class DeviceUtils {

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The context is not used; the value comes from AnalyticsManager.
     */
    public static int getClientId(Context context) {
        return AnalyticsManager.getClientID();
    }

    /**
     * Returns 0 when the package lookup throws.
     */
    public static int pkgVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * @return /proc/cpuinfo 中的 Hardware 或 model name
     */
    public static String getCpuName() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The first matching line that contains a colon wins. For "Hardware\t: abc", the
                // text after the first colon, trimmed, is "abc". If no line matches, or the file
                // cannot be read, the result is an empty string.
                if ((line.startsWith("Hardware") || line.startsWith("model name")) && line.contains(":")) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return AnalyticsManager 保存的渠道，没有时为 "empty"
     */
    public static String getChannel(Context context) {
        // Reads through ContentManager, so this is the value last stored under key_channel, or
        // "empty" when nothing was stored.
        return ContentManager.getManager(context).getString("key_channel", "empty");
    }

    public static String getAppMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Gives null when the manifest has no meta-data bundle, when the name is absent, or
            // when the lookup throws.
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (Exception e) {
            return null;
        }
    }
}
