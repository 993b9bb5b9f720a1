// Stand-in for Google's AdMob SDK (no registry here serves it): keeps what it was given.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static Context initializedContext;
    public static String applicationId;

    public static void initialize(Context context, String appId) {
        // Only records its arguments, unlike Google's SDK, which starts Mobile Ads with them.
        initializedContext = context;
        applicationId = appId;
    }
}
