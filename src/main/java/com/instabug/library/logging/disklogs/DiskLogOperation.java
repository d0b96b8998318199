/*
 * Wraps one append of a log string to a file as a disk operation that runs either on the calling
 * thread or as a worker-thread action. Both paths go through appendLogLine, which writes nothing
 * when the context is null or memory is low, encrypts the line with the static key and appends the
 * ciphertext followed by a separator. The synchronous path always returns the file's Uri, and the
 * asynchronous one reports to an optional callback.
 */
package com.instabug.library.logging.disklogs;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.encryption.EncryptionManager;
import com.instabug.library.internal.orchestrator.Action;
import com.instabug.library.internal.orchestrator.ActionsOrchestrator;
import com.instabug.library.internal.storage.operation.DiskOperation;
import com.instabug.library.internal.storage.operation.DiskOperationCallback;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.memory.MemoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends an encrypted log line to a file without taking the current content or size of the
 * file into consideration.
 */
public class DiskLogOperation implements DiskOperation<Uri, Context> {
    private final File logFile;
    /**
     * Set once by the constructor and read by both execute paths.
     */
    private String logContent;

    /**
     * @param logFile    the file to which we want to write
     * @param logContent the content to be appended to @param logFile
     */
    DiskLogOperation(File logFile, String logContent) {
        this.logFile = logFile;
        this.logContent = logContent;
    }

    @Override
    public Uri execute(Context context) {
        try {
            appendLogLine(logContent, context);
        } catch (IOException e) {
            Log.e("IBG-Core", "Error while writing logs" + "to disk: ", e);
        }
        return Uri.fromFile(logFile);
    }

    @Override
    public void executeAsync(final Context context, final DiskOperationCallback callback) {
        // onFailure fires only for an IOException from opening or closing the file; a skipped
        // write (null context, low memory, failed encryption) still reaches onSuccess.
        ActionsOrchestrator.obtainOrchestrator()
                .addWorkerThreadAction(new Action(){
                    @Override
                    public void run() {
                        try {
                            appendLogLine(logContent, context);
                        } catch (IOException e) {
                            Log.e("IBG-Core", "Error while writing logs to disk: ", e);
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                            return;
                        }


                        // Reached only when no write error was thrown, so a failed write gets
                        // onFailure alone.
                        if (callback != null) {
                            callback.onSuccess(Uri.fromFile(logFile));
                        }
                    }
                }).orchestrate();
    }

    private void appendLogLine(String line, Context context) throws IOException {
        if (context != null) {
            if (!MemoryUtils.isLowMemory(context)) {
                // Append mode keeps earlier lines; if the file cannot be opened, the exception
                // leaves appendLogLine before the try block, so no close is needed.
                FileOutputStream fos = new FileOutputStream(logFile, true);
                try {
                    String encryptedLog = EncryptionManager.encryptWithStaticKey(line);
                    // A null ciphertext writes nothing for this line and is reported as a
                    // non-fatal instead of being thrown.
                    if (encryptedLog != null) {
                        fos.write(encryptedLog.getBytes("UTF-8"));
                        // Add new line
                        fos.write(("\n\r").getBytes("UTF-8"));
                    } else {
                        IBGDiagnostics.reportNonFatal(new Exception("Error writing logs exception"), "Couldn't write logs to file due to error in encryption");
                    }

                } catch (Throwable e) {
                    InstabugSDKLogger.e("IBG-Core", "Error while attamp to write log disk operator" + e.getMessage());
                    Log.e("IBG-Core", "Couldn't write logs to disk due to " + e.getMessage());
                } finally {
                    // Runs even after a caught error; an IOException from close propagates to the
                    // caller.
                    fos.close();
                }
            } else {
                Log.e("IBG-Core", "Couldn't write logs to disk due to low memory");
            }
        } else {
            Log.e("IBG-Core", "Couldn't write logs to disk due to null context");
        }

    }

}
