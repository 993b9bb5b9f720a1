/*
 * Keeps a per-placement list of ad priority strings and refreshes it from a remote endpoint. The
 * singleton first loads the last saved JSON from LocalDataManager, so lists are ready before any
 * network call. After that, every getPriorityList call asks getAdPriorityData for a refresh, and
 * that method returns at once while cached data is under four hours old. Otherwise one background
 * thread posts a signed request, decrypts the reply and saves it. It then swaps in a freshly
 * parsed map. The isRequesting and mReloadDataImmediately flags allow only one request at a time
 * and turn a forced refresh made during a request into a retry five seconds later.
 */
package com.common.sdk.base.manager;

import static com.common.sdk.base.BuildConfig.ADPRIORITY_HOSTNAME;
import static com.common.sdk.base.BuildConfig.MD5_KEY;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.common.sdk.base.data.LocalDataManager;
import com.common.sdk.base.util.EncryptUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPriorityManager {

    private static final int MSG_RELOAD = 1;
    /**
     * Created when the class is initialized, so it is bound to the looper of the thread that first
     * loads this class; delayed reloads run on that thread.
     */
    private static final Handler mHandler = new Handler();
    private final static String LOG_TAG = "CommonSDK";
    private final static String CLASS_NAME = "AdPriorityManager";

    private static final String ACTION_GET_PRIORITY = "native_ads_priority";
    private static final String ENTRY_URI = "/app_return.php";
    private static final String HAS_ADJUST_SPECIAL_PLACEMENT = "has_adjust_special_placement";

    private static final String TIME_SUFFIX = "_Time";
    private static final String PRIORITY_DATA = "Priority_Data";
    private static final String DEFAULT_KEY = "DEFAULT";
    // 定时拉取的时间
    private static final long REFRESH_DURING = 4 * 60 * 60 * 1000;
    /**
     * Read back from LocalDataManager on every refresh check, so the four-hour window carries over
     * across process restarts.
     */
    private long lastRefresh;

    /**
     * Applied to both connect and read, so a stalled server ends the request thread after about
     * five seconds per phase.
     */
    private static final int CONNECTION_TIMEOUT = 5000; //5 sec
    // 设定 READ_TIMEOUT
    private static final int READ_TIMEOUT = 5000; //5 sec

    // Placement -> client id; until server data has been loaded, these placements return "none" for that client
    private static final Map<String, Integer> FORCE_REFRESH_PLACEMENT_SET = new HashMap<String, Integer>() {{
        put("CHARGING_BOTTOM", 1);
        put("CHARGING_NOTIFICATION", 1);
        put("QUICK_CHARGING", 4);
        put("QUICK_CHARGING_NOTIFICATION", 4);
        put("DAILY_REPORT_DETAIL", 9);
        // A later put replaces the earlier value for the same key, so QUICK_CHARGING ends up
        // mapped to client 19, not 4.
        put("QUICK_CHARGING", 19);
        put("CHARGING_NOTIFICATION_MANAGER", 19);
    }};

    private String androidID = "";
    private String packgeName = "";
    /**
     * Never changed in place after parsing; parseData builds a new map and assigns it in one step,
     * so readers see either the whole old map or the whole new one.
     */
    private volatile Map<String, List<String>> priorityMap;

    private int appVersion;

    private Context mContext;

    /**
     * Set by whoever starts a request and cleared in the request thread's finally block; it guards
     * against parallel fetches.
     */
    private AtomicBoolean isRequesting = new AtomicBoolean(false);
    /**
     * Records that a forced load arrived while a request was running, so it can run again after
     * that request ends.
     */
    private AtomicBoolean mReloadDataImmediately = new AtomicBoolean(false);

    private static volatile AdPriorityManager instance = null;

    /**
     * Double-checked locking on the volatile field creates exactly one instance even when the
     * first calls come from several threads.
     */
    public static AdPriorityManager getInstance() {
        if (instance == null) {
            synchronized (AdPriorityManager.class) {
                if (instance == null) {
                    instance = new AdPriorityManager();
                }
            }
        }
        return instance;
    }

    /**
     * Requires AnalyticsManager.mContext to be set first. A null context is caught inside the try,
     * but the getPackageName call after it is outside the try and throws.
     */
    private AdPriorityManager() {
        mContext = AnalyticsManager.mContext;
        try {
            mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            PackageInfo pkg = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersion = pkg.versionCode;
            // Runs only if both package lookups succeed, because an exception skips the rest of
            // the try block.
            LocalDataManager.setContext(mContext);
        } catch (Exception e) {

        }
        packgeName = mContext.getPackageName();
        androidID = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // 优先级管理器初始化
        priorityMap = new ConcurrentHashMap<>();
        // 本地缓存过数据，从本地加载
        String data = LocalDataManager.getString(PRIORITY_DATA, "");
        if (!TextUtils.isEmpty(data)) {
            parseData(data);
        }
    }

    protected void getAdPriorityData() {
        getAdPriorityData(false);
    }

    /**
     * Returns early when stored data is fresh. Otherwise it claims the request flag and does all
     * network and parse work on a new thread, so the caller never waits for the result.
     */
    protected void getAdPriorityData(boolean forceLoad) {
        showLog("Try load ad priority data: force-" + forceLoad);
        if (mContext == null) {
            showLog("Context Missing!!!");
            return;
        }
        long now = new Date().getTime();
        try {
            lastRefresh = LocalDataManager.getLong(PRIORITY_DATA + TIME_SUFFIX, 0);
            // Example: with lastRefresh 0 (never fetched) the check fails and a fetch starts. With
            // lastRefresh one hour ago and non-empty saved data, the method returns. A forced load
            // always skips this check.
            if (!forceLoad && now - lastRefresh < REFRESH_DURING && lastRefresh > 0) {
                String data = LocalDataManager.getString(PRIORITY_DATA, "");
                if (!TextUtils.isEmpty(data)) {
                    showLog("Cached Data Valid!!!");
                    return;
                }
            }
        } catch (Exception e) {

        }
        // Only the caller that flips the flag from false to true starts a thread. A forced load
        // that loses the race is queued through mReloadDataImmediately instead of being dropped.
        if (!isRequesting.compareAndSet(false, true)) {
            showLog("isLoading!!!");
            if (forceLoad) {
                mReloadDataImmediately.set(true);
            }
            return;
        }
        showLog("start load ad priority data");
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(ADPRIORITY_HOSTNAME + ENTRY_URI);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setUseCaches(false);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setDoInput(true);
                    // Output is enabled because the form body is written after connect() and
                    // before the response code is read.
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    connection.connect();

                    JSONObject param = new JSONObject();
                    param.put("action", ACTION_GET_PRIORITY);
                    param.put("android_id", androidID);
                    param.put("pkg_name", packgeName);
                    param.put("client_id", AnalyticsManager.getClientID());
                    //API Level
                    param.put("api_level", Build.VERSION.SDK_INT);
                    //Package Ver
                    param.put("ver", appVersion);
                    //第一次启动时间
                    param.put("first_launch", AnalyticsManager.getFirstLaunchTime());
                    //渠道id
                    param.put("ch", AnalyticsManager.getCh());
                    //子渠道id
                    param.put("sub_ch", AnalyticsManager.getSubCh());
                    //启动设备的那一刻的服务器时间戳
                    param.put("first_time", AnalyticsManager.getFirstServerTime());

                    // The body is form-encoded as data=<URL-encoded JSON>. The sig is an MD5 of
                    // the key joined to the raw, unencoded JSON text.
                    String strJson = "data=" + URLEncoder.encode(param.toString(), "UTF-8");
                    showLog("posted data:{\n" + param.toString() + "\n}\n");
                    strJson += "&sig=" + EncryptUtils.MD5Encode(MD5_KEY + param.toString());
                    OutputStream os = connection.getOutputStream();
                    os.write(strJson.getBytes());
                    os.flush();
                    os.close();

                    // success
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = connection.getInputStream();
                        byte buffer[] = new byte[1024];
                        int len = 0;
                        // Reads in 1024-byte chunks until read returns -1, so a reply of any
                        // length is fully collected before being decoded as UTF-8.
                        len = is.read(buffer, 0, 1024);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while (len != -1) {
                            baos.write(buffer, 0, len);
                            len = is.read(buffer, 0, 1024);
                        }
                        String content = new String(baos.toByteArray(), "UTF-8");
                        baos.close();
                        JSONObject o = new JSONObject(content);
                        if (o != null) {
                            long timestamp = o.optLong("timestamp", 0);
                            if (timestamp > 0) {
                                // The server sends seconds, and the value is multiplied by 1000
                                // for milliseconds. A missing or zero timestamp leaves the stored
                                // server time unchanged.
                                AnalyticsManager.setLastServerTime(timestamp * 1000);
                            }
                            int code = o.optInt("code", -1);
                            if (code == 0) {
                                String data = o.optString("data", "");
                                try {
                                    // If decryption throws, data keeps the raw string from the
                                    // reply, and that raw string is then compared, parsed and
                                    // saved.
                                    data = EncryptUtils.decrypt(data);
                                } catch (Exception e) {
                                }
                                if (mContext != null) {
                                    String persistedAdData = LocalDataManager.getString(PRIORITY_DATA, "");
                                    // Parsing and saving happen only when the payload differs from
                                    // the saved copy. The refresh time and special-placement flag
                                    // below are updated on every code-0 reply, even when nothing
                                    // changed.
                                    if (!persistedAdData.equals(data)) {
                                        parseData(data);
                                        LocalDataManager.setString(PRIORITY_DATA, data);
                                    }
                                    LocalDataManager.setLong(PRIORITY_DATA + TIME_SUFFIX, new Date().getTime());
                                    LocalDataManager.setBoolean(HAS_ADJUST_SPECIAL_PLACEMENT, true);
                                }
                                showLog("Load Success: " + data);
                            }
                        } else {
                            showLog("Response is empty");
                        }
                    } else {
                        showLog("Load Error: " + connection.getResponseCode());
                    }
                } catch (Exception e) {
                    showLog("Load Error: " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // The flag is cleared before reloadDataMethod runs, so the delayed forced load
                    // can claim it. Because this is in finally, a failed request still allows
                    // later requests.
                    isRequesting.set(false);
                    reloadDataMethod();
                }
            }
        }).start();
    }

    /**
     * Runs once per finished request. It clears the pending flag before posting, so several forced
     * calls made during one request lead to a single retry.
     */
    private void reloadDataMethod() {
        if (mReloadDataImmediately.get()) {
            mReloadDataImmediately.set(false);
            showLog("Post Reload Job after 5 seconds");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getAdPriorityData(true);
                }
            }, 5000);
        }
    }


    /**
     * On any parse error, including a key whose value is not an array, the exception is caught and
     * the current map stays in use. Empty strings are dropped; for example, {"DEFAULT":["a",""]}
     * becomes DEFAULT mapped to [a].
     */
    private void parseData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(data);
            Iterator<String> itor = object.keys();
            Map<String, List<String>> newPriorityMap = new ConcurrentHashMap<>();
            while (itor.hasNext()) {
                String key = itor.next();
                JSONArray itemArr = object.getJSONArray(key);
                List<String> priorityList = new CopyOnWriteArrayList<>();
                for (int i = 0; i < itemArr.length(); i++) {
                    String item = itemArr.getString(i);
                    if (!TextUtils.isEmpty(item)) {
                        priorityList.add(item);
                    }
                }
                newPriorityMap.put(key, priorityList);
            }
            priorityMap = newPriorityMap;
        } catch (Exception e) {
            showLog("parseData failed, msg=" + e.getLocalizedMessage());
        }
    }

    public List<String> getPriorityList(String locationID) {
        return getPriorityList(locationID, true);
    }

    /**
     * Starts a refresh if one is due, but answers from the map held right now. Until the first
     * successful reply, listed placements whose client id matches return a fixed-size list holding
     * only "none". A placement with no entry falls back to DEFAULT when useServerDefault is set,
     * and the result can be null.
     */
    public List<String> getPriorityList(String locationID, boolean useServerDefault) {
        getAdPriorityData();
        if (!LocalDataManager.getBoolean(HAS_ADJUST_SPECIAL_PLACEMENT, false)
                && FORCE_REFRESH_PLACEMENT_SET.containsKey(locationID)
                && FORCE_REFRESH_PLACEMENT_SET.get(locationID) == AnalyticsManager.getClientID()) {
            // 特殊广告位本次未调整过，且当前广告位是实验广告位之一，返回空
            showLog("Get Priority: Special placement not refresh now, return none");
            return Arrays.asList("none");
        }
        List<String> list = priorityMap.get(locationID);
        if (null == list && useServerDefault) {
            list = priorityMap.get(DEFAULT_KEY);
            showLog("Get Priority <" + locationID + ">with default: " + (list != null ? list.toString() : "null"));
        } else {
            showLog("Get Priority <" + locationID + ">: " + (list != null ? list.toString() : "null"));
        }
        return list;
    }

    private static void showLog(String desc) {
        // Every message, including normal progress, is logged at error level under one shared tag.
        Log.e(LOG_TAG, CLASS_NAME + ": " + desc);
    }
}
