package com.instabug.library.util;

import android.util.Log;

import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.logging.disklogs.DiskLogManager;
import com.instabug.library.logging.disklogs.DiskLogWriter;

/**
 * The SDK's logger: every call goes to logcat under the given tag and, once the library has
 * started, to the disk logs (verbose lines as verbose ones).
 */
public final class InstabugSDKLogger {

    /**
     * Static use only; nothing creates an instance.
     */
    private InstabugSDKLogger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        toDisk(tag, msg, false);
    }

    public static void v(String tag, String msg) {
        // Only v writes verbose disk lines. Every other level, error included, writes a plain one.
        Log.v(tag, msg);
        toDisk(tag, msg, true);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        toDisk(tag, msg, false);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        toDisk(tag, msg, false);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        toDisk(tag, msg, false);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        // The throwable goes only to logcat; the disk line carries the message alone.
        toDisk(tag, msg, false);
    }

    /** The disk log writer's own failures stay in logcat, or each would queue another write. */
    private static void toDisk(String tag, String msg, boolean verbose) {
        if (Thread.currentThread() instanceof DiskLogWriter) return;
        DiskLogManager diskLogs = CoreServiceLocator.INSTANCE.getDiskLogManager();
        // Before the library has started there is no manager, and the line stays in logcat.
        if (diskLogs == null) return;
        // The caller's thread name is stored with the line.
        String thread = Thread.currentThread().getName();
        if (verbose) diskLogs.writeVerboseLog(tag, msg, thread, TimeUtils.currentTimeMillis());
        else diskLogs.writeLog(tag, msg, thread, TimeUtils.currentTimeMillis());
    }
}
