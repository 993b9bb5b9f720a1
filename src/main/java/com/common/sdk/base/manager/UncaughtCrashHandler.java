/*
 * Logs every uncaught exception, with its thread name and stack trace, under the CommonSDK tag. It
 * then passes the exception on to the default handler that was installed before it, so the usual
 * crash behaviour still follows.
 */
package com.common.sdk.base.manager;

import android.util.Log;

/**
 * Crash日志收集: 记录未捕获的异常，再交给之前的处理器
 */
public class UncaughtCrashHandler implements Thread.UncaughtExceptionHandler {
    private final static String LOG_TAG = "CommonSDK";
    private final static String CLASS_NAME = "UncaughtCrashHandler";
    private static volatile UncaughtCrashHandler instance;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * The first call installs the handler for the whole process; later calls return the same
     * instance and install nothing.
     */
    public static UncaughtCrashHandler getInstance() {
        if (instance == null) {
            synchronized (UncaughtCrashHandler.class) {
                if (instance == null) {
                    instance = new UncaughtCrashHandler();
                }
            }
        }
        return instance;
    }

    private UncaughtCrashHandler() {
        // The previous default must be read before it is replaced. Read afterwards, it would be
        // this object, and the handler would forward each crash to itself.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        showLog("uncaughtException() - thread=" + thread.getName() + "\n" + Log.getStackTraceString(ex));
        // With no earlier handler, the exception ends here after logging.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private static void showLog(String desc) {
        Log.e(LOG_TAG, CLASS_NAME + ": " + desc);
    }
}
