/*
 * Runs the SDK end to end as an app would and prints what came of it. It starts a back-end server
 * with ad priority and parameter data, gives the device an Android ID and an advertising ID
 * service, and sets the app's manifest meta-data. It then calls init, onAppLaunch, onUserActive
 * and postChannelData. Once the main looper has delivered the answers, it prints the recorded
 * requests, the launch and server-time data, the channel, the priority lists and typed parameters.
 */
package com.common.sdk.base;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.common.sdk.base.manager.AdPriorityManager;
import com.common.sdk.base.manager.AnalyticsManager;
import com.common.sdk.base.manager.ServerParamManager;
import com.common.sdk.base.server.BackEndServer;
import com.google.android.gms.ads.identifier.AdvertisingIdService;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example: plays a host app and its device, then calls the SDK as an app does.
 * Run it with: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to standard output so that the SDK's log lines appear
        // among the prints.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // the device: back-end servers (reached through the proxy settings), ANDROID_ID, Play services' advertising id
        BackEndServer server = new BackEndServer(
                new JSONObject("{\"MAIN_NATIVE\":[\"facebook\",\"admob\"],\"DEFAULT\":[\"admob\"]}"),
                new JSONObject("{\"show_ads\":true,\"ad_interval\":30,\"ratio\":0.25,\"title\":\"Welcome\"}"));
        server.start();
        // Shows the proxy host and port through which the SDK's requests reach the server.
        System.out.println("proxy: " + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Makes the advertising ID bind intent resolve to a service that answers with this ID and
        // with tracking not limited.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdService("38400000-8cf0-11bd-b23e-10b96e40000d", false));
        // the app's manifest meta-data
        Bundle metaData = new Bundle();
        // Set before init, which reads the app id from this meta-data.
        metaData.putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-3940256099942544~3347511713");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        // the app
        AnalyticsManager.init(app);
        // Init comes first; these calls then record the launch, send the daily active report and
        // post the install referrer.
        AnalyticsManager.onAppLaunch();
        AnalyticsManager.onUserActive();
        // Locally this referrer maps to gp_new. The wait that follows ends only when at least six
        // requests are recorded, the server's answer has set google-play and parameters have
        // arrived.
        AnalyticsManager.postChannelData(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=google-play&utm_medium=organic"));
        // answers come on the main looper, which Robolectric keeps paused until run
        SdkTestCase.waitFor(() -> server.requests.size() >= 6 && "google-play".equals(AnalyticsManager.getCh())
                && !ServerParamManager.getInstance().getParamString().isEmpty());

        // Each request is listed by its type, or by its action when it has no type.
        System.out.println("requests the server got: " + server.requests.stream()
                .map(r -> r.optString("type", r.optString("action"))).collect(Collectors.toList()));
        System.out.println("first launch " + AnalyticsManager.getFirstLaunchTime() + ", install version "
                + AnalyticsManager.getFirstInstallVersion() + ", launches " + AnalyticsManager.getLaunchNumber());
        System.out.println("server time first " + AnalyticsManager.getFirstServerTime() + ", last " + AnalyticsManager.getLastServerTime());
        System.out.println("channel " + AnalyticsManager.getCh() + ", sub channel '" + AnalyticsManager.getSubCh() + "'");
        System.out.println("MAIN_NATIVE: " + AdPriorityManager.getInstance().getPriorityList("MAIN_NATIVE"));
        // UNLISTED has no list of its own, so the DEFAULT list prints.
        System.out.println("UNLISTED: " + AdPriorityManager.getInstance().getPriorityList("UNLISTED"));
        ServerParamManager params = ServerParamManager.getInstance();
        // Typed reads of the parameter JSON, each with a default for a missing key.
        System.out.println("params show_ads=" + params.getBoolean("show_ads", false) + ", ad_interval="
                + params.getInt("ad_interval", 0) + ", ratio=" + params.getDouble("ratio", 0)
                + ", title=" + params.getString("title", ""));
        server.stop();
    }
}
