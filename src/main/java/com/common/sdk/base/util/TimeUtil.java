/*
 * Day-of-year helpers that work in the device's default time zone.
 */
package com.common.sdk.base.util;

import java.util.Calendar;

public class TimeUtil {

    public static int getTodayDayInYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return 该时刻是否是今天
     */
    public static boolean isSendToday(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        // Both the year and the day number must match. Checking the day number alone would count a
        // time with the same day number last year as today.
        return now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
    }
}
