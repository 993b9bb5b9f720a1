/*
 * Tests ServerParamManager against the local back end. Values from the get_config answer come back
 * through each typed getter, and a default string never overrides a server value. A forced refresh
 * with unchanged data notifies no listener, and ACTION_USER_PRESENT fetches only while the cache
 * is empty or old.
 */
package com.common.sdk.base.manager;

import android.content.Intent;

import com.common.sdk.base.SdkTestCase;
import com.common.sdk.base.data.ContentManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServerParamManagerTest extends SdkTestCase {

    @Test
    public void encryptedParamsReadThroughTypedGettersAndListenerOnlyOnChange() throws Exception {
        AnalyticsManager.init(context);
        ServerParamManager params = ServerParamManager.getInstance();
        AtomicInteger changes = new AtomicInteger();
        params.addOnDataChangeListener(changes::incrementAndGet);
        // Waits for the first fetch; its single notification is the baseline checked at the end.
        waitFor(() -> changes.get() == 1);

        assertEquals(3, params.getInt("count", 0));
        assertEquals(1700000000000L, params.getLong("since", 0));
        assertEquals(0.5, params.getDouble("ratio", 0), 0);
        assertTrue(params.getBoolean("on", false));
        assertTrue(params.getNumbericBoolean("flag", false));
        assertEquals("server", params.getString("title", ""));
        assertEquals(1, params.getJSONObject("obj", null).getInt("a"));
        assertEquals(2, params.getJSONArray("list", null).length());
        assertEquals(-1, params.getInt("missing", -1));
        params.setDefaultParamString("{\"title\":\"default\"}");
        // The server value still wins over the default string just set.
        assertEquals("server", params.getString("title", ""));

        ContentManager store = ContentManager.getManager(context);
        long fetched = store.getLong("key_server_config_last_time", 0);
        params.tryRefreshData(true);
        // A new stored fetch time shows the forced refresh finished, so the unchanged count proves
        // identical data fires no listener.
        waitFor(() -> store.getLong("key_server_config_last_time", 0) != fetched);
        assertEquals(1, changes.get());
    }

    @Test
    public void userPresentRefreshesOnlyWhenTheCacheIsOld() throws Exception {
        // With the server down during init, the first fetch fails, so data arrives only through
        // the broadcasts below.
        server.stop();
        AnalyticsManager.init(context);
        server = startServer();
        waitFor(() -> {
            context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            return !ServerParamManager.getInstance().getParamString().isEmpty();
        });

        // The cache is fresh now, so this broadcast must add no get_config request.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        runLooper(10);
        assertEquals(1, requests("get_config"));
    }
}
