/*
 * Tests the disk log manager. Lines go through the manager's queue, are encrypted one by one and
 * are appended to a file under files/logs whose name carries a timestamp. The test reads them back
 * by decrypting with the EncryptionManager static key. Log level and file sizes come from a
 * features response given straight to the FeatureResolver, and each test sets them before writing.
 * Writes are asynchronous, so assertions either await a condition or drain the LoggingExecutor
 * queue. The last test calls DiskLogOperation directly to check that a failed write reports only
 * onFailure.
 */
package com.instabug.library.logging.disklogs

import android.net.Uri
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.Base64
import com.instabug.library.*
import com.instabug.library.encryption.EncryptionManager
import com.instabug.library.internal.resolver.FeatureResolver
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.storage.operation.DiskOperationCallback
import com.instabug.library.model.LogEntry
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.io.File
import java.util.concurrent.*
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

@RunWith(RobolectricTestRunner::class)
class DiskLogManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logsDirectory = File(app.filesDir, "logs")
    /**
     * Read from the service locator in start, after the SDK has started, so each test gets the
     * manager of its own start.
     */
    private lateinit var manager: DiskLogManager

    @Before
    fun start() {
        // The day of a log file is read through Android's clock, which Robolectric keeps apart.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        Instabug.start(app)
        manager = CoreServiceLocator.diskLogManager!!
    }

    // Straight to the resolver: the other features' handlers would log lines of their own.
    private fun limits(level: Int, full: Int = 20000, nearFull: Int = 5000) = FeatureResolver.getInstance().onFeaturesResponse(
        JSONObject("""{"log_limits":{"log_level":$level,"full_log_size":$full,"near_full_log_size":$nearFull}}""")
    )

    /**
     * Each line is Base64 of the IV followed by the ciphertext. The first IV_SIZE bytes seed the
     * IvParameterSpec, and the remaining bytes are decrypted with TRANSFORMATION and staticKey.
     */
    private fun decrypt(line: String) = with(EncryptionManager) {
        val bytes = Base64.decode(line, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, staticKey, IvParameterSpec(bytes, 0, IV_SIZE)) }
        String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    // The writer may delete a file between the listing and its read; the SDK's own log lines are left out.
    private fun lines(tag: String = "T") = logsDirectory.listFiles().orEmpty().sortedBy { it.name }
        .flatMap { runCatching { it.readText() }.getOrDefault("").split("\n\r").filter(String::isNotEmpty) }.map(::decrypt)
        .filter { "$tag: " in it }

    @Test
    fun writesEncryptedLinesToTheDaysFile() {
        // At level 1, writeLog and addLogEntry reach the disk but writeVerboseLog does not, which
        // is why two lines are awaited.
        limits(level = 1)
        manager.writeLog("T", "first", "main", 1)
        manager.writeVerboseLog("T", "verbose", "main", 2)
        manager.addLogEntry(LogEntry("T", "entry", "worker", 3))
        await { lines().size == 2 }
        // Each decrypted line is the number argument, the thread, then "tag: message", so
        // writeLog("T", "first", "main", 1) reads "1 main T: first".
        assertEquals(listOf("1 main T: first", "3 worker T: entry"), lines())
        // The one file's name parses to a timestamp that falls on today.
        assertTrue(DateUtils.isToday(DiskLogHelper.getTimestampFromFileName(logsDirectory.listFiles()!!.single())))
    }

    @Test
    fun fullFileIsFollowedByANewOneAndNearFullDropsTheOlder() {
        limits(level = 2, full = 80, nearFull = 40)
        for (i in 1..4) {
            manager.writeVerboseLog("T", "$i", "t", 0)
            // Each line must be the last one on disk before the next is written, so the four
            // writes reach the files in order.
            await { lines().lastOrNull() == "0 t T: $i" }
            Thread.sleep(20)
        }
        assertEquals(listOf("0 t T: 3", "0 t T: 4"), lines())
        // removeLog takes the timestamp parsed from the remaining file's name, after which the
        // directory empties.
        manager.removeLog(DiskLogHelper.getTimestampFromFileName(logsDirectory.listFiles()!!.single()))
        await { logsDirectory.listFiles()!!.isEmpty() }
    }

    /** Writes, then waits until the manager's queue has run the write. */
    private fun write(message: String) {
        manager.writeLog("T", message, "t", 0)
        drain("LoggingExecutor")
    }

    @Test
    fun theSdkLogLinesReachTheDiskLogsAtTheLevelTheFeaturesResponseSets() {
        limits(level = 1)
        // InstabugSDKLogger lines reach the disk logs as well. At level 1, the error is kept and
        // the verbose line is left out.
        InstabugSDKLogger.e("IBG-X", "error")
        InstabugSDKLogger.v("IBG-X", "verbose")
        // Draining first makes the level-1 verbose line be handled before level 2 is set, so it
        // cannot slip in under the new level.
        drain("LoggingExecutor")
        limits(level = 2)
        InstabugSDKLogger.v("IBG-X", "verbose")
        // Only the verbose line logged after level 2 is added, giving "error" then "verbose".
        await { lines("IBG-X").size == 2 }
        assertEquals(listOf("error", "verbose"), lines("IBG-X").map { it.substringAfter("IBG-X: ") })
    }

    @Test
    fun nothingIsWrittenDisabledAtLevelZeroOrStopped() {
        limits(level = 1)
        // Each of the next three writes is blocked by a different switch: SDK state DISABLED, log
        // level 0, and the writer toggled to 0. write drains the queue, so each one is handled
        // before its switch is turned back.
        InstabugStateProvider.getInstance().state = InstabugState.DISABLED
        write("disabled")
        InstabugStateProvider.getInstance().state = InstabugState.ENABLED
        limits(level = 0)
        write("off")
        limits(level = 1)
        manager.toggleLogWriter(0)
        write("stopped")
        manager.toggleLogWriter(1)
        write("on")
        await { lines().isNotEmpty() }
        // Only the line written with every switch back on reaches the file.
        assertEquals(listOf("0 t T: on"), lines())
    }

    @Test
    fun aFailedAsyncWriteGetsOnlyOnFailure() {
        val results = LinkedBlockingQueue<String>()
        // The target sits in a subdirectory named missing that the test never creates, and the
        // write is expected to fail.
        DiskLogOperation(File(logsDirectory, "missing/1.txt"), "line").executeAsync(app, object : DiskOperationCallback<Uri> {
            override fun onSuccess(result: Uri) { results.add("success") }
            override fun onFailure(throwable: Throwable) { results.add("failure") }
        })
        assertEquals("failure", results.poll(5, TimeUnit.SECONDS))
        // No second callback may follow within 300 ms, so onSuccess is not called after onFailure.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS))
    }
}
