/*
 * Builds the signed POST body for the configuration fetch that ServerParamManager sends. The JSON
 * "data" holds device and channel identifiers, the action "get_config", the package name, a
 * normalized model string and the short time-zone name. "sig" is the MD5 of a fixed prefix
 * followed by the same text.
 */
package com.common.sdk.base.request;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.common.sdk.base.manager.AnalyticsManager;
import com.common.sdk.base.util.DeviceUtils;
import com.common.sdk.base.util.EncryptUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ServerParamRequest extends StringRequest {
    private Context mContext;

    public ServerParamRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.mContext = context;
    }

    /**
     * If anything throws, the exception is dropped, and the map holds whatever was put before the
     * failure.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();

        JSONObject object = new JSONObject();
        try {
            object.put("aid", DeviceUtils.getAndroidID(mContext.getApplicationContext()));
            // channel
            object.put("ch", AnalyticsManager.getCh());
            // sub_ch
            object.put("sub_ch", AnalyticsManager.getSubCh());
            // client id
            object.put("cid", DeviceUtils.getClientId(mContext.getApplicationContext()));
            // version
            object.put("ver", DeviceUtils.pkgVersion(mContext));
            // model
            object.put("model", DeviceUtils.getDeviceModel());
            // osver
            object.put("osver", DeviceUtils.getOSVersion());
            // action
            object.put("action", "get_config");
            // package
            object.put("pkg_name", mContext.getPackageName());
            // model code
            object.put("model_code", getDeviceModel());
            // timezone
            object.put("timezone", getCurrentTimeZone());
            // put
            params.put("data", object.toString());
            showLog("requestFromServer() - posted data=" + object.toString());
            String sig = EncryptUtils.MD5Encode("<SIGNATURE_SALT>" + object.toString());
            params.put("sig", sig);
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Removes the manufacturer from the front of the model, ignoring case. For "Samsung" and
     * "samsung SM-G960F", the separator is dropped and the result is "SAMSUNG SM-G960F". For
     * "Xiaomi" and "Redmi Note 8", there is no match and the result is "XIAOMI Redmi Note 8".
     */
    public static String getDeviceModel() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // An empty manufacturer falls back to the brand, and an empty brand falls back to
        // "UNKNOWN".
        if ((manufacturer != null) && (manufacturer.isEmpty())) {
            manufacturer = Build.BRAND;
            if ((manufacturer != null) && (manufacturer.isEmpty())) {
                manufacturer = "UNKNOWN";
            }
        }
        // Space, underscore and hyphen separators are tried first, so the separator is removed
        // along with the prefix. The last branch handles a bare prefix such as "SamsungX1", which
        // gives "X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase() + " ")) {
            model = model.substring(manufacturer.length() + 1);
        } else if (model.toLowerCase().startsWith(manufacturer.toLowerCase() + "_")) {
            model = model.substring(manufacturer.length() + 1);
        } else if (model.toLowerCase().startsWith(manufacturer.toLowerCase() + "-")) {
            model = model.substring(manufacturer.length() + 1);
        } else if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            model = model.substring(manufacturer.length());
        }
        return manufacturer.toUpperCase() + " " + model;
    }

    /**
     * Returns the short standard-time name of the default zone in the default locale. The daylight
     * flag is false, so the standard name is used even during daylight saving time.
     */
    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getDisplayName(false, TimeZone.SHORT);
    }

    private static final String LOG_TAG = "CommonSDK";
    private static final String CLASS_NAME = "ServerParamManager";

    private static void showLog(String desc) {
        Log.e(LOG_TAG, CLASS_NAME + ": " + desc);
    }
}
