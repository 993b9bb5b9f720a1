/*
 * Collects app analytics and reports them to a server. It keeps launch counters, the first and
 * last server timestamps and an acquisition channel in ContentManager storage, with static fields
 * caching each value in memory. It posts a once-a-day activity record and an install-referrer
 * channel record to the same endpoint through one shared Volley queue. init must run first,
 * because it stores the context that every getter, setter and request uses. A channel change,
 * whether parsed locally from the referrer or returned by the server, is pushed to the ad
 * priority, test and server-parameter managers, and persisted "posting" flags keep uploads from
 * overlapping.
 */
package com.common.sdk.base.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.common.sdk.base.BuildConfig;
import com.common.sdk.base.data.ChannelData;
import com.common.sdk.base.data.ContentManager;
import com.common.sdk.base.request.AppBasePostRequest;
import com.common.sdk.base.request.ChannelPostRequest;
import com.common.sdk.base.util.AppUtils;
import com.common.sdk.base.util.DeviceUtils;
import com.common.sdk.base.util.TimeUtil;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.mopub.test.manager.TestManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common_Lib 统计管理类
 */

public class AnalyticsManager {
    private final static String LOG_TAG = "CommonSDK";
    private final static String CLASS_NAME = "AnalyticsManager";
    /**
     * Application context set by either init overload; every storage access and request below
     * depends on it, so init has to be called before any other method here.
     */
    protected static Context mContext;
    /**
     * Volatile so the double-checked locking in getQueue never sees a half-built queue from
     * another thread.
     */
    private static volatile RequestQueue queue;
    private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
    private static final String ENTRY_URI = "/app_api.php";
    /**
     * In-process mirror of the persisted is_base_posting_data flag: null means no base upload has
     * been started or cleared in this process yet, true means one is in flight.
     */
    private static Boolean IS_BASE_POSTING_DATA = null;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that first loads
     * this class; the channel retry delays run on that thread.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Cached stored SDK version stamp; 0 means not read yet or nothing stored, and the getter then
     * reads storage again.
     */
    private static int SdkVersion = 0;//配合InitDataListener使用，Sdk第一次升级时获取用户数据标志
    /**
     * These caches use 0 or an empty string to mean "not loaded"; each getter falls back to
     * storage or a default when it sees that value.
     */
    private static String Ch = "";
    private static String Sub_ch = "";
    private static long FirstLaunchTime = 0;
    private static long FirstServerTime = 0;
    private static long LastServerTime = 0;
    private static int FirstInstallVersion = 0;
    private static long LaunchNumber = 0;

    /**
     * 普通包SDK初始化唯一入口，在应用第一个页面的OnCreate方法内调用
     *
     * @param context
     */
    public static void init(Context context) {
        showLog("init() start");
        // The application context is kept instead of the caller's activity, so the static field
        // outlives any single screen.
        mContext = context.getApplicationContext();
        // Builds the shared queue up front so later background threads find it ready.
        getQueue();
        ContentManager.getManager(mContext);

        //从配置文件中读取SDK版本数据,作为普通包不需要获取firstLaunchTime，launchNumber，networkTime数据
        if (getSdkVersion() == 0) {
            setDefaultSdkVersion();
        }

        showLog("getSdkVersion = " + getSdkVersion());
        initOtherSDK();
        showLog("init() finish");
    }

    /**
     * Api接入SDK初始化唯一入口，在应用第一个页面的OnCreate方法内调用
     *
     * @param context
     */
    public static void init(Context context, InitDataListener listener) {
        showLog("init() start");
        mContext = context.getApplicationContext();
        getQueue();
        ContentManager.getManager(mContext);

        //从配置文件中读取SDK版本数据，获取firstLaunchTime，launchNumber，networkTime数据并打点
        if (getSdkVersion() < 5 && listener != null) {
            listener.needInitData();
            showLog("listener.needInitData() finish");
            setDefaultSdkVersion();
        } else if (getSdkVersion() < 5 && listener == null) {
            setDefaultSdkVersion();
        }

        initOtherSDK();
        showLog("init() finish");
    }

    /**
     * Lazily creates one queue per process with double-checked locking on the RequestQueue class
     * object.
     */
    private static RequestQueue getQueue() {
        if (queue == null) {
            synchronized (RequestQueue.class) {
                if (queue == null)
                    queue = Volley.newRequestQueue(mContext.getApplicationContext());
            }
        }
        return queue;
    }

    /**
     * 1、更新用户安装App的信息
     * 2、接入SDK后第一次使用，本地没有保存launchPoint时调用
     */
    public static void onAppLaunch() {
        // The first launch time is written only while both the cache and storage hold 0, so it
        // keeps the very first value across restarts.
        if (getFirstLaunchTime() == 0) {
            setFirstLaunchTime(System.currentTimeMillis());
        }

        if (getFirstInstallVersion() == 0) {
            setFirstInstallVersion(DeviceUtils.pkgVersion(mContext));
        }

        // Counts every call; a stored count of 4 becomes 5, and the new value is written to
        // storage at once.
        setLaunchNumber(getLaunchNumber() + 1);
        showLog("onAppLaunch() - getFirstLaunchTime=" + getFirstLaunchTime() + ", getFirstInstallVersion=" + getFirstInstallVersion() + ", getLaunchNumber=" + getLaunchNumber());
    }

    /**
     * 打点 - 基本数据  +++++
     *
     * 1,用户当天第一次激活数据
     * 2,上次请求失败时，由onServiceRestart()再次上传
     */
    public static void onUserActive() {
        showLog("onUserActive() - start");
        // Day of year of the last successful base upload. If success was recorded on day 120,
        // calls on day 120 skip, while the first call on day 121 sends again.
        int used_day = ContentManager.getManager(mContext).getInt("used_day_base", 0);
        if (used_day != TimeUtil.getTodayDayInYear()) {
            // The request is built and queued off the calling thread; sendBaseData itself is
            // synchronized against parallel calls.
            new Thread(new Runnable() {//使用线程进行请求，防止阻塞主线程
                @Override
                public void run() {
                    sendBaseData();
                }
            }).start();
        } else {
            showLog("onUserActive() - skipped, has already sent today");
        }
    }

    /**
     * 配合onUserActive（）使用，应用进程被暂停或者杀死导致第一次请求失败的补救措施
     */
    public static void onServiceRestart() {
        // Acts only when the key exists and is false, which means sendBaseData started an upload
        // (it writes false before queuing) and no success was ever recorded.
        if (ContentManager.getManager(mContext).contains("base_post_success")
                && !ContentManager.getManager(mContext).getBoolean("base_post_success", false)) {
            // A true in-memory flag means this process still has a request waiting for its
            // callback, so a second one is not started.
            if (IS_BASE_POSTING_DATA != null && IS_BASE_POSTING_DATA) {
                showLog("onServiceRestart() - skip, other request is processing");
            } else {
                // Clears the persisted lock, which can be left true if the process died
                // mid-request; without this, sendBaseData would keep skipping.
                ContentManager.getManager(mContext).put("is_base_posting_data", false);
                IS_BASE_POSTING_DATA = false;
                showLog("onServiceRestart() - found failed request, onUserActive() again now");
                onUserActive();
            }
        } else {
            showLog("onServiceRestart() - no failed request found");
        }
    }

    /**
     * 在需要进行打点的地方调用
     *
     * @param intent
     */
    public static void postChannelData(Intent intent) {
        try {
            // Only the install-referrer broadcast carrying a referrer extra is handled; any other
            // intent is ignored.
            if (INSTALL_ACTION.equals(intent.getAction()) && intent.hasExtra("referrer")) {
                showLog("postChannelData() - Broadcast received");
                // The referrer is URL-decoded once and saved under key_referrer before it is
                // parsed.
                final String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
                ContentManager.getManager(mContext).put("key_referrer", referrer);
                // The locally parsed channel is applied right away; the server answer from
                // sendChannelData may replace it later.
                packageLocalData(referrer);
                new Thread(new Runnable() {//使用线程进行请求，防止阻塞主线程
                    @Override
                    public void run() {
                        sendChannelData(referrer, 0);
                    }
                }).start();
            }
        } catch (Exception e) {
            // A decode failure or a null intent ends here and is only logged, so the broadcast
            // receiver never sees an exception.
            showLog("postChannelData() - failed, msg=" + e.getMessage());
        }
    }

    /**
     * index counts retries from 0 to 3. A first attempt honours the persisted
     * key_is_posting_channel lock, while retries pass through it because they belong to the
     * attempt that set it.
     */
    private static void sendChannelData(final String referrer, final int index) {
        boolean isPostingChannel = ContentManager.getManager(mContext).getBoolean("key_is_posting_channel", false);
        if (index > 0 || !isPostingChannel) {//index大于零，就是请求失败时重新发送请求。
            // Lock set before queuing; it is cleared in the response callback or after the last
            // retry fails.
            ContentManager.getManager(mContext).put("key_is_posting_channel", true);

            ChannelPostRequest stringRequest = new ChannelPostRequest(mContext, referrer, Request.Method.POST,
                    BuildConfig.ANALYTICS_HOSTNAME + ENTRY_URI,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                long timestamp = jsonObject.getLong("timestamp");
                                // The server sends seconds and storage holds milliseconds, so 1000
                                // becomes 1,000,000. The first server time is written only once,
                                // and the last server time only moves forward.
                                if(timestamp > 0) {
                                    if(getFirstServerTime() == 0) {
                                        setFirstServerTime(timestamp * 1000);
                                    }
                                    setLastServerTime(timestamp * 1000);
                                }
                                // Code 0 means success; a missing code or timestamp throws
                                // JSONException, which the catch below logs.
                                int code = jsonObject.getInt("code");
                                if (code == 0) {
                                    ChannelData channelData = packageData(jsonObject);
                                    String ch = getCh();
                                    String sub_ch = getSubCh();
                                    // Channels are updated only when the server sends a value that
                                    // differs from the current getter results, so the other SDKs
                                    // are not reloaded for an unchanged channel.
                                    if ((channelData.getChannel() != null && !channelData.getChannel().equals(ch)) ||
                                            (channelData.getSubCh() != null && !channelData.getSubCh().equals(sub_ch))) {
                                        setCh(channelData.getChannel());
                                        setSubCh(channelData.getSubCh());
                                        showLog("postChannelData() - channel changed from server: ch=" + getCh() + ", sub_ch=" + getSubCh());
                                        updateOtherSDK();
                                    } else {
                                        showLog("postChannelData() - server channel equals to local channel, no need to update");
                                    }
                                } else {
                                    showLog("postChannelData() - request failed, code=" + code);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showLog("postChannelData() - request failed, msg=" + e.getMessage());
                            }
                            // Placed after the try so the lock is released on every response path,
                            // including parse failures and non-zero codes.
                            ContentManager.getManager(mContext).put("key_is_posting_channel", false);
                        }
                    },
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            // Index values 0, 1 and 2 schedule a retry 5 seconds after each
                            // failure, giving at most four attempts in all.
                            if (index < 3) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLog("postChannelData() - request failed, retry " + (index + 1) + "/3 times");
                                        sendChannelData(referrer, index + 1);
                                    }
                                }, 5000);//间隔五秒中再次请求
                            } else {
                                // After the third retry fails the lock is released, so a later
                                // broadcast can try again.
                                showLog("postChannelData() - all retries failed, stop request");
                                ContentManager.getManager(mContext).put("key_is_posting_channel", false);
                            }
                        }
                    });

            showLog("postChannelData() - start request");
            getQueue().add(stringRequest);
        }
    }

    /**
     * Expects a body shaped like {"msg":{"ch":..., "sub_ch":...}}; a missing key throws
     * JSONException, which the response callback catches.
     */
    private static ChannelData packageData(JSONObject jsonObject) throws JSONException {
        JSONObject msg = jsonObject.getJSONObject("msg");
        String ch = msg.getString("ch");
        String sub_ch = msg.getString("sub_ch");
        ChannelData data = new ChannelData();
        data.setChannel(ch);
        data.setSubCh(sub_ch);
        return data;
    }

    /**
     * Rules in order of precedence: an explicit channel param (with optional sub_ch); else any
     * ad-campaign key gives "lion_adw" with campaignid, else pcampaignid, else "unknown"; else
     * utm_source plus utm_medium; else "other_ads" with an empty sub channel. For example,
     * "campaignid=12&network=x" yields lion_adw and 12.
     */
    private static void packageLocalData(String referrer) {
        Map<String, String> urlParams = convertToMap(referrer);
        String channel = "other_ads";
        String sub_ch = "";
        if (urlParams.containsKey("channel")) {
            channel = urlParams.get("channel");
            if (urlParams.containsKey("sub_ch")) {
                sub_ch = urlParams.get("sub_ch");
            }
        } else if (urlParams.containsKey("campaignid") || urlParams.containsKey("loc_physical_ms") || urlParams.containsKey("network") || urlParams.containsKey("conv") || urlParams.containsKey("pcampaignid")) {
            channel = "lion_adw";
            if (urlParams.containsKey("campaignid")) {
                sub_ch = urlParams.get("campaignid");
            } else if (urlParams.containsKey("pcampaignid")) {
                sub_ch = urlParams.get("pcampaignid");
            } else {
                sub_ch = "unknown";
            }
        } else if(urlParams.containsKey("utm_source") && urlParams.containsKey("utm_medium")){
            // Both checks ignore case, so "Google-Play" with "ORGANIC" also maps to gp_new; any
            // other source and medium pair maps to "facebook" with the medium as sub channel.
            if(urlParams.get("utm_source").equalsIgnoreCase("google-play") && urlParams.get("utm_medium").equalsIgnoreCase("organic")){
                channel = "gp_new";
                sub_ch = "";
            }else{
                channel = "facebook";
                sub_ch = urlParams.get("utm_medium");
            }
        }
        // Spaces become underscores, so "spring sale" is stored as "spring_sale"; a sub channel
        // value taken from the map is never null here, because only split results are stored.
        sub_ch = sub_ch.replaceAll(" ", "_");
        setCh(channel);
        setSubCh(sub_ch);
        showLog("postChannelData() - channel changed from local: ch=" + getCh() + ", sub_ch=" + getSubCh());
        updateOtherSDK();
    }

    /**
     * Splits on '&' and then '='. Only pieces with exactly two parts are kept, so "a=b=c" and
     * "flag" are dropped, as is "a=", because split discards the trailing empty string. A later
     * duplicate key overwrites an earlier one.
     */
    private static Map<String, String> convertToMap(String referrer) {
        Map<String, String> urlParams = new HashMap<>();
        String[] referrers = referrer.split("&");
        for (String referrerValue : referrers) {
            String[] keyValue = referrerValue.split("=");
            if (keyValue.length == 2) {
                urlParams.put(keyValue[0], keyValue[1]);
            }
        }
        return urlParams;
    }

    /**
     * 在程序初始化时调用，配合InitDataListener的使用。如果需收到监听，在InitDataListener的needInitData方法中使用
     *
     * @param channel
     * @param subChannel
     * @param firstLaunchTime
     * @param firstInstallVersion
     * @param launchNumber
     * @param firstServerTime
     * @param lastServerTime
     * @param defaultServerConfig
     */
    public static void setData(String channel, String subChannel, long firstLaunchTime, int firstInstallVersion, long launchNumber, long firstServerTime,
                               long lastServerTime, String defaultServerConfig) {

        // Channel and launch counters are taken from the host only when no version stamp exists
        // yet; empty channel values are stored as "empty", which the getters treat as unset.
        if(getSdkVersion() ==0 ){
            setCh(TextUtils.isEmpty(channel)?"empty":channel);
            setSubCh(TextUtils.isEmpty(subChannel)?"empty":subChannel);
            setFirstLaunchTime(firstLaunchTime);
            setFirstInstallVersion(firstInstallVersion);
            setLaunchNumber(launchNumber);
            showLog("setData() - getCh()=" + getCh() + ", getSubCh()=" + getSubCh() + ", getFirstLaunchTime()=" + getFirstLaunchTime() + ", getFirstInstallVersion()=" + getFirstInstallVersion() + ", getLaunchNumber()=" + getLaunchNumber());
        }
        //SDK版本低于5时，需要考虑firstServerTime，LastServerTime
        if(getSdkVersion() < 5){
            // The first server time is overwritten, while setLastServerTime ignores a value not
            // greater than the one already held.
            setFirstServerTime(firstServerTime);
            setLastServerTime(lastServerTime);
            showLog("setData() - getFirstServerTime()=" + getFirstServerTime()
                    + ", getLastServerTime()=" + getLastServerTime() + "");
            // Only a non-empty config string is handed to ServerParamManager; empty or null leaves
            // its defaults untouched.
            if (!TextUtils.isEmpty(defaultServerConfig)) {
                ServerParamManager.getInstance().setDefaultParamString(defaultServerConfig);
                showLog("setData() - default server params set: " + defaultServerConfig);
            }
        }
    }

    public static int getClientID() {
        return BuildConfig.CLIENT_ID;
    }

    private static void setCh(String channel) {
        // Each setter writes storage first and then the cache, so a later process start reads back
        // the same value.
        ContentManager.getManager(mContext).put("key_channel", channel);
        Ch = channel;
    }

    public static String getCh() {
        // An unset or "empty" cache is refilled from DeviceUtils.getChannel rather than from the
        // key_channel entry written by setCh.
        if(TextUtils.isEmpty(Ch) || "empty".equals(Ch)){
            Ch = DeviceUtils.getChannel(mContext);
        }
        return Ch;
    }

    private static void setSubCh(String sub_ch) {
        ContentManager.getManager(mContext).put("key_sub_channel", sub_ch);
        Sub_ch = sub_ch;
    }

    public static String getSubCh() {
        if(TextUtils.isEmpty(Sub_ch) || "empty".equals(Sub_ch)) {
            // Falls back to the stored key_sub_channel, defaulting to "empty", so callers can
            // receive the literal string "empty".
            Sub_ch = ContentManager.getManager(mContext).getString("key_sub_channel", "empty");
        }
        return Sub_ch;
    }

    private static void setFirstLaunchTime(long time) {
        ContentManager.getManager(mContext).put("key_firstLaunch_time", time);
        FirstLaunchTime = time;
    }

    public static long getFirstLaunchTime() {
        // While storage also holds 0, every call reads storage again; after that the cache
        // answers.
        if(FirstLaunchTime == 0)
            FirstLaunchTime = ContentManager.getManager(mContext).getLong("key_firstLaunch_time", 0);
        return FirstLaunchTime;
    }

    private static void setFirstServerTime(long time) {
        ContentManager.getManager(mContext).put("key_first_server_time", time);
        FirstServerTime = time;
    }

    public static long getFirstServerTime() {
        if(FirstServerTime == 0) {
            FirstServerTime = ContentManager.getManager(mContext).getLong("key_first_server_time", 0);
        }
        return FirstServerTime;
    }

    protected static void setLastServerTime(long time) {
        // Monotonic: with 5000 stored, passing 4000 changes nothing, while 6000 is written to
        // storage and cache.
        if(time > getLastServerTime()) {
            ContentManager.getManager(mContext).put("key_last_server_time", time);
            LastServerTime = time;
        }
    }

    public static long getLastServerTime() {
        if(LastServerTime == 0) {
            LastServerTime = ContentManager.getManager(mContext).getLong("key_last_server_time", 0);
        }
        return LastServerTime;
    }

    private static void setFirstInstallVersion(int version) {
        ContentManager.getManager(mContext).put("key_first_install_version", version);
        FirstInstallVersion = version;
    }

    public static int getFirstInstallVersion() {
        if(FirstInstallVersion == 0)
            FirstInstallVersion =  ContentManager.getManager(mContext).getInt("key_first_install_version", 0);
        return FirstInstallVersion;
    }

    private static void setLaunchNumber(long number) {
        ContentManager.getManager(mContext).put("key_launch_number", number);
        LaunchNumber = number;
    }

    public static long getLaunchNumber() {
        if(LaunchNumber == 0)
            LaunchNumber = ContentManager.getManager(mContext).getLong("key_launch_number", 0);
        return LaunchNumber;
    }

    private static void setDefaultSdkVersion() {
        // Stamps the current build version code; both init overloads compare against this stamp to
        // decide whether migration or stamping is still needed.
        ContentManager.getManager(mContext).put("key_sdk_version", BuildConfig.VERSION_CODE);
    }

    private static int getSdkVersion() {
        if(SdkVersion == 0) {
            SdkVersion = ContentManager.getManager(mContext).getInt("key_sdk_version", 0);
        }
        return SdkVersion;
    }

    /**
     * 初始化其他SDK
     */
    private static void initOtherSDK() {
        //Crash日志收集
        UncaughtCrashHandler.getInstance();
        showLog("UncaughtCrashHandler init finish");

        //Facebook统计
        try {
            showLog("Init FB AppEventsLogger");
            // Probing the class first lets the app run without this library; a missing class is
            // caught and logged instead of failing init.
            Class.forName("com.facebook.appevents.AppEventsLogger");
            AppEventsLogger.activateApp(mContext);
            showLog("FB AppEventsLogger init finish");
        } catch (ClassNotFoundException e) {
            showLog("FB AppEventsLogger init failed: class not found");
        }

        //AdMob广告
        try {
            Class.forName("com.google.android.gms.ads.MobileAds");
            // The app ID is read from manifest meta-data; when it is absent or empty,
            // initialization is skipped with a log line.
            String appID = DeviceUtils.getAppMetaData(mContext, "com.google.android.gms.ads.APPLICATION_ID");
            if (!TextUtils.isEmpty(appID)) {
                MobileAds.initialize(mContext, appID);
                showLog("AdMob MobileAds init finish: APPLICATION_ID=" + appID);
            } else {
                showLog("AdMob MobileAds init failed: com.google.android.gms.ads.APPLICATION_ID not found in AndroidManifest.xml");
            }
        } catch (ClassNotFoundException e) {
            showLog("AdMob MobileAds init failed: class not found");
        }

        //广告优先级
        showLog("Init AdPriorityManager");
        // Starts loading ad priority data; updateOtherSDK later forces a reload when the channel
        // changes.
        AdPriorityManager.getInstance().getAdPriorityData();
        showLog("Init AdPriorityManager init finish");

        //CPMTestManager, only for main process
        if (AppUtils.isMainProcess(mContext)) {
            try {
                showLog("Init CPM TestManager");
                Class.forName("com.mopub.test.manager.TestManager");
                TestManager.getInstance(mContext).init();
                TestManager.getInstance(mContext).updateData(getClientID(), getCh(), getSubCh(), BuildConfig.TEST_BASE_HOSTNAME, BuildConfig.PARAMETER_HOSTNAME);
                showLog("CPM TestManager init finish");
            } catch (ClassNotFoundException e) {
                showLog("CPM TestManager init failed: class not found");
            }
        }

        //服务器参数
        showLog("Init ServerParamManager");
        // Called for the side effect of creating the ServerParamManager instance during init.
        ServerParamManager.getInstance();
        showLog("ServerParamManager init finish");
    }

    /**
     * Runs after every channel change. Each dependent manager is told to reload with force set to
     * true, so cached results tied to the old channel are refreshed.
     */
    private static void updateOtherSDK() {
        showLog("Channel Changed - Force reload priority list from server");
        AdPriorityManager.getInstance().getAdPriorityData(true);

        if (AppUtils.isMainProcess(mContext)) {
            try {
                Class.forName("com.mopub.test.manager.TestManager");
                showLog("Channel Changed - Update channel data of CPM TestManager");
                TestManager.getInstance(mContext).updateData(getClientID(), getCh(), getSubCh(), BuildConfig.TEST_BASE_HOSTNAME, BuildConfig.PARAMETER_HOSTNAME);
            } catch (ClassNotFoundException e) {
            }
        }
        showLog("Channel Changed - Force reload server params from server");
        ServerParamManager.getInstance().tryRefreshData(true);
    }

    /**
     * 在项目第一个页面的onCreate方法内调用初始化方法，从配置文件读取数据
     * 使用配置文件暂时需求为【获取首次启动时间、获取首次启动app版本、获取启动次数、获取首次激活时间】
     */
    public interface InitDataListener{
        /**
         * Called synchronously inside init, before the version stamp is written, so an
         * implementation may call setData from here.
         */
        void needInitData();
    }

    private static void showLog(String string) {
        // Every message, including normal progress, is logged at error level under the same tag.
        Log.e(LOG_TAG, CLASS_NAME + ": " + string);
    }

    /**
     * 用户每天第一次【激活行为】数据
     */
    private static synchronized void sendBaseData() {
        // The method lock only covers reading and setting the flag; the request completes later on
        // Volley's callback. The persisted flag therefore keeps other calls out until a callback
        // clears it.
        final ContentManager cm = ContentManager.getManager(mContext);
        boolean isPosting = cm.getBoolean("is_base_posting_data", false);
        if (!isPosting) {
            cm.put("is_base_posting_data", true);
            IS_BASE_POSTING_DATA = true;
            // Marked false before sending, so if the process dies before a success is recorded,
            // onServiceRestart finds this false entry and tries again.
            ContentManager.getManager(mContext).put("base_post_success", false);

            AppBasePostRequest stringRequest = new AppBasePostRequest(mContext, Request.Method.POST,
                BuildConfig.ANALYTICS_HOSTNAME + ENTRY_URI,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            long timestamp = jsonObject.getLong("timestamp");
                            if (timestamp > 0) {
                                if (getFirstServerTime() == 0) {
                                    setFirstServerTime(timestamp * 1000);
                                }
                                setLastServerTime(timestamp * 1000);
                            }
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                // Today is recorded only on code 0, so after a failure
                                // onUserActive will still send on the same day.
                                ContentManager.getManager(mContext).put("used_day_base", TimeUtil.getTodayDayInYear());
                                ContentManager.getManager(mContext).put("base_post_success", true);
                                showLog("onUserActive() - request success: ch=" + getCh() + ", sub_ch=" + getSubCh());
                            } else {
                                showLog("onUserActive() - request failed: code = " + code);
                            }
                            // The flags are cleared on every callback path, both here and in the
                            // catch and error listener, so a failed attempt never leaves the lock
                            // held in a live process.
                            cm.put("is_base_posting_data", false);
                            IS_BASE_POSTING_DATA = false;
                        } catch (Exception e) {
                            cm.put("is_base_posting_data", false);
                            IS_BASE_POSTING_DATA = false;
                            showLog("onUserActive() - request failed: msg=" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors leave base_post_success false, which makes the
                        // upload eligible for onServiceRestart.
                        cm.put("is_base_posting_data", false);
                        IS_BASE_POSTING_DATA = false;
                        showLog("onUserActive() - request failed: msg=" + error.getMessage());
                    }
                });

            showLog("onUserActive() - start request");
            getQueue().add(stringRequest);
        } else {
            showLog("onUserActive() - skipped, other request is in process");
        }
    }
}
