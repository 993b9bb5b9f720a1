/*
 * Checks the ad priority lists. They are fetched once on init and served per placement with a
 * DEFAULT fallback. After a restart they are read from the store without a new request, and they
 * are fetched again once the saved time is stale.
 */
package com.common.sdk.base;

import com.common.sdk.base.data.LocalDataManager;
import com.common.sdk.base.manager.AdPriorityManager;
import com.common.sdk.base.manager.AnalyticsManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AdPriorityManagerTest extends SdkTestCase {

    @Test
    public void listsPerPlacementWithDefaultCachedForFourHours() throws Exception {
        AnalyticsManager.init(context);
        waitFor(() -> AdPriorityManager.getInstance().getPriorityList("MAIN_NATIVE") != null);
        AdPriorityManager manager = AdPriorityManager.getInstance();
        assertEquals(Arrays.asList("facebook", "admob"), manager.getPriorityList("MAIN_NATIVE"));
        // An unknown placement falls back to the DEFAULT list; passing false turns that fallback
        // off and gives null.
        assertEquals(Collections.singletonList("admob"), manager.getPriorityList("UNLISTED"));
        assertNull(manager.getPriorityList("UNLISTED", false));

        restartProcess();
        AnalyticsManager.init(context);
        // This read comes right after init, before the looper runs, so the list must come from the
        // store.
        assertEquals(Arrays.asList("facebook", "admob"), AdPriorityManager.getInstance().getPriorityList("MAIN_NATIVE"));
        runLooper(10);
        // Ten looper steps of 50 ms pass with no second request while the saved data is fresh.
        assertEquals(1, requests("native_ads_priority"));

        // Backdates the saved fetch time by five hours so that the next init treats the stored
        // lists as stale and requests them again.
        LocalDataManager.setLong("Priority_Data_Time", System.currentTimeMillis() - 5 * 3600 * 1000L);
        restartProcess();
        AnalyticsManager.init(context);
        waitFor(() -> requests("native_ads_priority") == 2);
    }
}
