/*
 * Fetches a remote configuration JSON string, caches it in ContentManager storage and in memory,
 * and answers typed lookups with caller-supplied defaults. The singleton takes its context from
 * AnalyticsManager.mContext, so that context must be set before the first getInstance call. The
 * constructor registers a device-unlock receiver and fetches at once if nothing is cached. Each
 * unlock calls tryRefreshData, which applies a 4-hour gate and a random skip before
 * requestFromServer posts a ServerParamRequest through Volley. isRequesting keeps requests from
 * overlapping, and a forced refresh that arrives during a request is replayed five seconds after
 * that request ends.
 */
package com.common.sdk.base.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.common.sdk.base.BuildConfig;
import com.common.sdk.base.data.ContentManager;
import com.common.sdk.base.request.ServerParamRequest;
import com.common.sdk.base.util.EncryptUtils;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 参数管理类
 */
public class ServerParamManager {
    private static final String ENTRY_URI = "/app_return.php";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile ServerParamManager instance;
    private Context mContext;
    /**
     * 4 * 3600 * 1000 = 14,400,000 ms, so a non-forced refresh needs four hours since the last
     * successful fetch.
     */
    private long DEFAULT_UPDATE_MIN_INTERVAL = 4 * 3600 * 1000L;
    private RequestQueue queue;
    /**
     * True from the moment a request is queued until either Volley listener runs; it is what makes
     * tryRefreshData skip overlapping calls.
     */
    private AtomicBoolean isRequesting = new AtomicBoolean(false);
    /**
     * Set only when a forced refresh is skipped because a request is in flight; reloadDataMethod
     * consumes it.
     */
    private AtomicBoolean mReloadDataImmediately = new AtomicBoolean(false);
    private static final int MSG_RELOAD = 1;

    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class. The class
     * must therefore first be touched on a thread with a Looper, and the delayed retries run on
     * that thread.
     */
    private static final Handler handler = new Handler();

    public static ServerParamManager getInstance() {
        if (instance == null) {
            synchronized (ServerParamManager.class) {
                if (instance == null) {
                    instance = new ServerParamManager();
                }
            }
        }
        return instance;
    }

    /**
     * The order matters: the context must be assigned before the receiver is registered on it, and
     * initConfigData may start a request that reads it.
     */
    private ServerParamManager() {
        mContext = AnalyticsManager.mContext;
        registerReceive();
        initConfigData();
    }

    /**
     * Only one listener is held, and it is static. It is called only when a fetched string differs
     * from the cached one.
     */
    private static OnDataChangeListener onDataChangeListener = null;

    public interface OnDataChangeListener {
        void onDataChange();
    }

    /**
     * Replaces any earlier listener rather than adding to it.
     */
    public void addOnDataChangeListener(OnDataChangeListener listener) {
        onDataChangeListener = listener;
    }

    /**
     * Every unlock makes a non-forced attempt, so the interval and random-skip rules still decide
     * whether a request is sent.
     */
    private void registerReceive() {
        BroadcastReceiver screenReceive = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    tryRefreshData();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(screenReceive, filter);
    }

    /**
     * Startup fetches only when the cache is empty. Even then the 4-hour check applies, so an
     * empty cache with a recent success time is not refetched.
     */
    private void initConfigData() {
        if (TextUtils.isEmpty(getParamString())) {
            showLog("initConfigData() - local data is empty, try to refresh");
            tryRefreshData();

        } else {
            showLog("initConfigData() - local cache found, no need to refresh");
        }
    }

    /**
     * 尝试请求服务器数据，如果本地已经有数据，则只有在满足条件的情况下才去请求数据
     */
    protected void tryRefreshData() {
        tryRefreshData(false);
    }

    /**
     * 尝试请求服务器数据，如果本地已经有数据，则只有在满足条件的情况下才去请求数据
     *
     * @param forceRefresh, 是否强制刷新数据
     */
    protected void tryRefreshData(boolean forceRefresh) {

        // 非强制刷新时
        if (!forceRefresh) {

            // 1. 缓存中的配置信息未超过指定的最小时间间隔就跳过请求
            long lastTime = ContentManager.getManager(mContext).getLong("key_server_config_last_time", 0);
            // lastTime defaults to 0 when nothing has been fetched, which makes the difference
            // huge and lets the request through. Math.abs also treats a clock moved back by more
            // than four hours as expired.
            if (Math.abs(System.currentTimeMillis() - lastTime) < DEFAULT_UPDATE_MIN_INTERVAL) {
                showLog("tryRefreshData() - cache data is still valid, stop refresh");
                return;
            }

            // 2. 缓存中已经有配置了，就在整点和半点随机跳过刷新
            if (!TextUtils.isEmpty(getParamString())) {
                // This skip applies only when a cache exists, so the first fetch is never dropped.
                // At minute 0 or 30, about half of the attempts return here.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                if (calendar.get(Calendar.MINUTE) == 0 || calendar.get(Calendar.MINUTE) == 30) {
                    if (Math.random() > 0.5) {
                        showLog("tryRefreshData() - random skip on 0min & 30min");
                        return;
                    }
                }
            }
        } else {
            showLog("tryRefreshData() - force refresh");
        }

        // 以下是几种情况就是需要去刷新数据：
        // 1. 没有本地缓存数据
        // 2. 本地有数据，但是超过了刷新间隔
        // 3. 强制刷新
        if (isRequesting.get()) {
            // A request in flight absorbs this call. A forced call is not lost; it is recorded
            // below and replayed later.
            showLog("tryRefreshData() - other request is processing, skip");
            if (forceRefresh) {
                mReloadDataImmediately.set(true);
                showLog("tryRefreshData() - force refresh found, notify the processing request to request again when it finish");
            }
            return;
        }
        requestFromServer();
    }

    /**
     * 从服务器请求数据
     */
    private void requestFromServer() {
        // The queue is created once, from the application context, and reused by every later
        // request.
        if (queue == null) {
            queue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        isRequesting.set(true);

        ServerParamRequest stringRequest = new ServerParamRequest(mContext, Request.Method.POST,
                BuildConfig.PARAMETER_HOSTNAME + ENTRY_URI,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            showLog("requestFromServer() - server response=" + response);
                            // Expected shape: a "status" object with "timestamp" in seconds,
                            // "code" and an optional "encrypt", plus a "data" string. A missing
                            // status, timestamp or code throws and lands in the catch below.
                            JSONObject json = new JSONObject(response);
                            JSONObject statusObject = json.getJSONObject("status");
                            // 同步服务器时间
                            long timestamp = statusObject.getLong("timestamp");
                            if (timestamp > 0) {
                                // The server sends seconds, so multiplying by 1000 gives ms; for
                                // example 1700000000 becomes 1700000000000.
                                AnalyticsManager.setLastServerTime(timestamp * 1000);
                            }
                            int code = statusObject.getInt("code");
                            // Only code 0 stores data. Any other code leaves the cache and the
                            // last-fetch time untouched, so the next eligible attempt retries.
                            if (code == 0) {
                                // 1. 解析数据
                                String data = json.getString("data");

                                // 2. 兼容加密数据
                                if (statusObject.has("encrypt") && (statusObject.getInt("encrypt") == 1)) {
                                    try {
                                        data = EncryptUtils.decrypt(data);
                                    } catch (Exception e) {
                                        showLog("requestFromServer() - decrypt failed, msg=" + e.getMessage());
                                        // Returning inside the try still runs the finally block.
                                        // The in-flight flag is cleared, but the last-fetch time
                                        // is not written.
                                        return;
                                    }
                                }

                                // 3. 持久化服务器配置
                                showLog("requestFromServer() - load success");

                                // An identical string causes no write and no listener call, but
                                // the fetch time below is still recorded.
                                if (!getParamString().equals(data)) {
                                    ServerParamManager.this.setParamString(data);
                                    if (onDataChangeListener != null) {
                                        onDataChangeListener.onDataChange();
                                    }
                                    showLog("requestFromServer() - server config changed: " + getParamString());
                                }

                                // 4. 记录数据拉取成功的时间
                                ContentManager.getManager(mContext).put("key_server_config_last_time",
                                        System.currentTimeMillis());
                            } else {
                                showLog("requestFromServer() - request failed, code=" + code);
                            }
                        } catch (Exception ex) {
                            showLog("requestFromServer() - request failed, msg=" + ex.getMessage());
                            ex.printStackTrace();
                        } finally {
                            // The finally block resets the flag on every outcome of a delivered
                            // response, so later calls are not blocked forever.
                            isRequesting.set(false);
                            reloadDataMethod();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors write no timestamp, so the next unlock may try again
                // immediately.
                isRequesting.set(false);
                reloadDataMethod();
            }
        });

        isRequesting.set(true);
        showLog("requestFromServer() - start request");
        queue.add(stringRequest);

    }

    /**
     * The flag is cleared before posting, so any number of forced calls skipped during one request
     * yields a single forced retry after 5000 ms.
     */
    private void reloadDataMethod() {
        if (mReloadDataImmediately.get()) {
            showLog("requestFromServer() - other skipped request found, request again after 5 " +
                    "seconds");
            mReloadDataImmediately.set(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryRefreshData(true);
                }
            }, 5000);
        }
    }

    /**
     * 设置默认parameterString
     *
     * @param defaultJsonData string
     */
    public void setDefaultParamString(String defaultJsonData) {
        // Seeds the data only when nothing is cached; a later server response with different
        // content overwrites it.
        if (TextUtils.isEmpty(getParamString())) {
            setParamString(defaultJsonData);
        }
    }

    /**
     * dataObject is the parsed form of dataString. It stays null until a string parses, and every
     * getter then returns its default.
     */
    private JSONObject dataObject;
    private String dataString;

    public String getParamString() {
        // Loads from storage when the in-memory string is empty. A string that fails to parse
        // leaves dataObject as it was.
        if (TextUtils.isEmpty(dataString)) {
            dataString = ContentManager.getManager(mContext).getString("key_server_config_string", "");
            try {
                dataObject = new JSONObject(dataString);
            } catch (Exception e) {
            }
        }
        return dataString;
    }

    /**
     * Writes storage first, then memory; a string that does not parse is still stored, but
     * dataObject keeps its previous value.
     */
    private void setParamString(String newParamString) {
        ContentManager.getManager(mContext).put("key_server_config_string", newParamString);
        dataString = newParamString;
        try {
            dataObject = new JSONObject(dataString);
        } catch (Exception e) {
        }
    }

    /**
     * The return inside finally turns any exception into the default, including a null dataObject,
     * a missing key or a value that is not a number.
     */
    public int getInt(String key, int defaultValue) {
        int result = defaultValue;
        try {
            result = dataObject.getInt(key);
        } catch (Exception e) {
        } finally {
            return result;
        }
    }

    public long getLong(String key, long defaultValue) {
        long result = defaultValue;
        try {
            result = dataObject.getLong(key);
        } catch (Exception e) {
        } finally {
            return result;
        }
    }

    public double getDouble(String key, double defaultValue) {
        double result = defaultValue;
        try {
            result = dataObject.getDouble(key);
        } catch (Exception e) {
        } finally {
            return result;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = dataObject.getBoolean(key);
        } catch (Exception e) {
        } finally {
            return result;
        }
    }

    /**
     * Only an integer value of 1 gives true. For example, 0 or 2 give false, and a non-numeric
     * value gives defaultValue.
     */
    public boolean getNumbericBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = dataObject.getInt(key) == 1;
        } catch (Exception e) {
        } finally {
            return result;
        }
    }

    public String getString(String key, String defaultValue) {
        String result = defaultValue;
        try {
            result = dataObject.getString(key);
        } catch (Exception e) {
        } finally {
            return result;
        }
    }

    public JSONObject getJSONObject(String key, JSONObject defaultValue) {
        JSONObject result = defaultValue;
        try {
            result = dataObject.getJSONObject(key);
        } catch (Exception e) {
        } finally {
            return result;
        }
    }

    public JSONArray getJSONArray(String key, JSONArray defaultValue) {
        JSONArray result = defaultValue;
        try {
            result = dataObject.getJSONArray(key);
        } catch (Exception e) {
        } finally {
            return result;
        }
    }

    private static final String LOG_TAG = "CommonSDK";
    private static final String CLASS_NAME = "ServerParamManager";

    /**
     * Every message, including routine ones, is logged at error level under the shared tag.
     */
    private static void showLog(String desc) {
        Log.e(LOG_TAG, CLASS_NAME + ": " + desc);
    }
}
