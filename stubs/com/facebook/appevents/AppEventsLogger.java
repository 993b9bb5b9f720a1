// Stand-in for Facebook's app events SDK (no registry here serves it): keeps what it was given.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static Context activatedContext;

    public static void activateApp(Context context) {
        // Only stores the context, unlike Facebook's SDK, which logs an app activation.
        activatedContext = context;
    }
}
