// Stand-in for the CPM TestManager ad SDK (no registry here serves it): keeps what it was given.
package com.mopub.test.manager;

import android.content.Context;

public class TestManager {
    private static TestManager instance;
    public final Context context;
    public boolean initialized;
    public int clientId;
    public String channel;
    public String subChannel;
    public String testHost;
    public String paramHost;

    public static synchronized TestManager getInstance(Context context) {
        if (instance == null) {
            instance = new TestManager(context);
        }
        return instance;
    }

    private TestManager(Context context) {
        this.context = context;
    }

    public void init() {
        initialized = true;
    }

    public void updateData(int clientId, String channel, String subChannel, String testHost, String paramHost) {
        this.clientId = clientId;
        this.channel = channel;
        this.subChannel = subChannel;
        this.testHost = testHost;
        this.paramHost = paramHost;
    }
}
