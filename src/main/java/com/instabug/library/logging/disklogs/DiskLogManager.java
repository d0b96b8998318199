/*
 * Runs every disk log write, removal and writer toggle as a task on one single-threaded executor,
 * so the tasks run one at a time in the order they were submitted. Each write or removal task
 * checks at run time, not at submit time, that the SDK state is not DISABLED, that log limits
 * resolve, that their level passes and that a writer exists. toggleLogWriter is queued the same
 * way, so a level change affects only the tasks submitted after it. Tasks that fail a check are
 * dropped, not retried.
 */
package com.instabug.library.logging.disklogs;

import android.content.Context;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugState;
import com.instabug.library.InstabugStateProvider;
import com.instabug.library.internal.resolver.FeatureResolver;
import com.instabug.library.model.LogEntry;
import com.instabug.library.model.LogLimits;
import com.instabug.library.util.threading.PoolProvider;

import java.util.concurrent.Executor;

public final class DiskLogManager {
    /**
     * One worker thread for every task below, so reads and writes of logWriter inside the tasks
     * never overlap.
     */
    private Executor executor = PoolProvider.getSingleThreadExecutor("LoggingExecutor");
    private DiskLogWriter logWriter;
    private FeatureResolver resolver;


    public DiskLogManager(Context context) {
        // The first writer uses the context passed in; a writer recreated by toggleLogWriter uses
        // Instabug's application context instead.
        logWriter = new DiskLogWriter(context);
        resolver = FeatureResolver.getInstance();
    }

    public void addLogEntry(final LogEntry logEntry) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The state is read when the task runs, so an entry queued just before the SDK is
                // disabled is dropped.
                if (InstabugStateProvider.getInstance().getState() != InstabugState.DISABLED) {
                    LogLimits logLimits = resolver.getLogLimits();
                    // Level 0 turns disk logging off and any other level accepts entries; for
                    // example, level 1 writes here but drops verbose logs.
                    if (logLimits != null &&
                            logLimits.getLogLevel() != 0 && logWriter != null) {
                        logWriter.addLogEntry(logEntry);
                    }
                }
            }
        });
    }

    public void writeLog(final String tag, final String log, final String threadName, final long currentTime) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (InstabugStateProvider.getInstance().getState() != InstabugState.DISABLED) {
                    LogLimits logLimits = resolver.getLogLimits();
                    if (logLimits != null &&
                            logLimits.getLogLevel() != 0 &&
                            logWriter != null) {
                        logWriter.writeLog(tag, log, threadName, currentTime);
                    }
                }
            }
        });
    }

    /**
     * Goes through the same writer call as writeLog; only the level check differs, so at level 1
     * the call is dropped silently.
     */
    public void writeVerboseLog(final String tag,
                                final String message,
                                final String threadName,
                                final long timestamp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (InstabugStateProvider.getInstance().getState() != InstabugState.DISABLED) {
                    LogLimits logLimits = resolver.getLogLimits();
                    // written only when the log level is exactly 2
                    if (logLimits != null &&
                            logLimits.getLogLevel() == 2 &&
                            logWriter != null) {
                        logWriter.writeLog(tag, message, threadName, timestamp);
                    }
                }
            }
        });
    }



    /**
     * Gated like the writes, so a removal requested while logging is off or the SDK is disabled is
     * lost rather than deferred.
     */
    public void removeLog(final long id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (InstabugStateProvider.getInstance().getState() != InstabugState.DISABLED) {
                    LogLimits logLimits = resolver.getLogLimits();
                    if (logLimits != null &&
                            logLimits.getLogLevel() != 0 && logWriter != null) {
                        logWriter.removeLog(id);
                    }
                }
            }
        });
    }

    /**
     * Queued on the executor like every other call, so a queued task never sees the writer change
     * between its null check and its call.
     */
    public void toggleLogWriter(final int logLevel) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
            // 0 stops and drops the writer, anything else creates one if missing
            if (logLevel == 0) {
                if (logWriter == null) return;
                // Interrupted before the reference is cleared, so later queued tasks find null and
                // skip their work.
                logWriter.interrupt();
                logWriter = null;
            } else {
                // With no application context, no writer is made and every task keeps skipping
                // until another non-zero toggle call succeeds.
                if (logWriter == null && Instabug.getApplicationContext() != null) {
                    logWriter = new DiskLogWriter(Instabug.getApplicationContext());
                }
            }
            }
        });
    }


}
