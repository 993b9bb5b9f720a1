/*
 * Builds the signed form body for a channel report, using the referrer passed to the constructor
 * instead of a stored one. The payload mirrors AppBasePostRequest: device, channel and
 * advertising-ID fields in a JSON "data" string, plus an MD5 "sig" over a fixed prefix and that
 * text. It uses type "aid_sig_ch", always sends new_user 1, and adds a "nolog" flag derived from
 * the first-launch time.
 */
package com.common.sdk.base.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.common.sdk.base.manager.AnalyticsManager;
import com.common.sdk.base.util.AdvertisingIdClient;
import com.common.sdk.base.util.DeviceUtils;
import com.common.sdk.base.util.EncryptUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChannelPostRequest extends StringRequest {
    private Context mContext;
    private String referrer;

    /**
     * The referrer is kept as given and read only when Volley calls getParams.
     */
    public ChannelPostRequest(Context context, String referrer, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.mContext = context;
        this.referrer = referrer;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();

        JSONObject object = new JSONObject();
        try {
            object.put("aid", DeviceUtils.getAndroidID(mContext.getApplicationContext()));
            // channel
            String ch = AnalyticsManager.getCh();
            object.put("ch", ch);
            // sub_ch
            String subCh = AnalyticsManager.getSubCh();
            object.put("sub_ch", subCh);
            // referrer
            object.put("referrer", referrer);
            // gaid
            try {
                String gaid = "";
                boolean isLAT;
                // Limit-ad-tracking, or any lookup failure, sends an empty ID with ad_tracking
                // false.
                AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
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
            object.put("type", "aid_sig_ch");
            // client id
            object.put("cid", DeviceUtils.getClientId(mContext.getApplicationContext()));
            // version
            object.put("ver", DeviceUtils.pkgVersion(mContext));
            // model
            object.put("model", DeviceUtils.getDeviceModel());
            // osver
            object.put("osver", DeviceUtils.getOSVersion());
            // nolog
            if (AnalyticsManager.getFirstLaunchTime() == 0) {
                object.put("nolog", "1");
            } else {
                object.put("nolog", "0");
            }
            // return ch
            object.put("return_ch", 1);
            // new user
            object.put("new_user", 1);
            // put
            params.put("data", object.toString());
            showLog("postChannelData() - posted data=" + object.toString());
            String sig = EncryptUtils.MD5Encode("<SIGNATURE_SALT>" + object.toString());
            params.put("sig", sig);
        } catch (Exception e) {
        }
        return params;
    }

    private static final String LOG_TAG = "CommonSDK";
    private static final String CLASS_NAME = "AnalyticsManager";

    private static void showLog(String desc) {
        Log.e(LOG_TAG, CLASS_NAME + ": " + desc);
    }
}
