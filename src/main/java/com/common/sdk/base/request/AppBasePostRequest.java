/*
 * A Volley string request whose form parameters are built when Volley asks for them. Device,
 * channel, referrer and advertising-ID fields go into one JSON object. Its text is sent as "data",
 * and "sig" is the MD5 of a fixed prefix followed by that same text. putNewUser sets the new-user
 * flag from the recorded first-launch time.
 */
package com.common.sdk.base.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.common.sdk.base.data.ContentManager;
import com.common.sdk.base.manager.AnalyticsManager;
import com.common.sdk.base.util.AdvertisingIdClient;
import com.common.sdk.base.util.DeviceUtils;
import com.common.sdk.base.util.EncryptUtils;
import com.common.sdk.base.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBasePostRequest extends StringRequest {
    private Context mContext;

    public AppBasePostRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.mContext = context;
    }

    /**
     * Any exception skips the rest. Depending on where it happens, the map is sent empty, or with
     * "data" but no "sig".
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();

        JSONObject object = new JSONObject();
        try {
            object.put("aid", DeviceUtils.getAndroidID(mContext));
            // channel
            String ch = AnalyticsManager.getCh();
            object.put("ch", ch);
            // sub_ch
            String subCh = AnalyticsManager.getSubCh();
            object.put("sub_ch", subCh);
            // from
            String from = ContentManager.getManager(mContext).getString("key_from", "");
            // "from" is fixed on the first request as the channel, or "empty" when there is none.
            // After that the stored value is always reused, even if the channel changes.
            if (TextUtils.isEmpty(from)) {
                if (TextUtils.isEmpty(ch)) {
                    from = "empty";
                } else {
                    from = ch;
                }
                ContentManager.getManager(mContext).put("key_from", from);
            }
            object.put("from", from);
            // referrer
            String refer = ContentManager.getManager(mContext).getString("key_referrer", "");
            // The referrer is added only when a non-empty one has been stored.
            if (!"".equals(refer)) {
                object.put("referrer", refer);
            }
            // gaid
            try {
                // With limit-ad-tracking on, the ID is sent empty and ad_tracking is false. Any
                // failure of the lookup sends the same two values.
                String gaid = "";
                boolean isLAT;
                AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                isLAT = adInfo.isLimitAdTrackingEnabled();
                if (!isLAT) {
                    gaid = adInfo.getId();
                }
                object.put("gaid", gaid);
                object.put("ad_tracking", !isLAT);
            } catch (Exception e) {
                object.put("gaid", "");
                object.put("ad_tracking", false);
            }
            // type
            object.put("type", "aid_sig_base");
            // client id
            object.put("cid", DeviceUtils.getClientId(mContext.getApplicationContext()));
            // version
            object.put("ver", DeviceUtils.pkgVersion(mContext));
            // model
            object.put("model", DeviceUtils.getDeviceModel());
            // cpu
            object.put("cpu", DeviceUtils.getCpuName());
            // osver
            object.put("osver", DeviceUtils.getOSVersion());
            // return ch
            object.put("return_ch", 1);
            // new_user
            putNewUser(object);
            // put
            params.put("data", object.toString());
            showLog("onUserActive() - posted data=" + object.toString());
            // The signature is taken over the same JSON text that was put under "data".
            String sig = EncryptUtils.MD5Encode("<SIGNATURE_SALT>" + object.toString());
            params.put("sig", sig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * new_user is 1 only when a first-launch time is recorded and TimeUtil.isSendToday accepts it.
     * A time of 0, meaning none recorded, always gives 0.
     */
    private void putNewUser(JSONObject object) throws JSONException {
        if (AnalyticsManager.getFirstLaunchTime() != 0 && TimeUtil.isSendToday(AnalyticsManager.getFirstLaunchTime())) {
            object.put("new_user", 1);
        } else {
            object.put("new_user", 0);
        }
    }

    private static final String LOG_TAG = "CommonSDK";
    private static final String CLASS_NAME = "AnalyticsManager";

    private static void showLog(String desc) {
        Log.e(LOG_TAG, CLASS_NAME + ": " + desc);
    }
}
