/*
 * Tells whether the calling process is the app's main process, the one named after the package.
 */
package com.common.sdk.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class AppUtils {

    /**
     * @return 当前进程是否是以包名命名的主进程
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The loop finds this process's entry by pid and compares its name with the package
            // name. A secondary process with a name like "package:worker" therefore gives false,
            // as does a pid with no entry or a null process list.
            if (info.pid == Process.myPid()) {
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
