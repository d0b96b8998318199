/*
 * Checks AssetDownloader against a LocalBackend. A 200 reply is written to the asset's file, and
 * the AssetEntity itself goes to onSucceeded. A 404 passes a RequestException with that code to
 * onFailed and leaves no file behind. Both callbacks append to results, so the second case reads
 * the last entry.
 */
package com.instabug.library.networkv2.service

import com.instabug.library.*
import com.instabug.library.model.AssetEntity
import com.instabug.library.networkv2.RequestException
import com.instabug.library.networkv2.request.Request
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AssetDownloaderTest {
    private val results = mutableListOf<Any?>()
    /**
     * Typed Any? on both sides, so one list can hold either a success value or an error in the
     * order they arrive.
     */
    private val callbacks = object : Request.Callbacks<Any?, Any?> {
        override fun onSucceeded(response: Any?) { results.add(response) }
        override fun onFailed(error: Any?) { results.add(error) }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun downloadsTheAssetToItsFileOrReportsTheFailure() = LocalBackend(body = "image-bytes").use {
        Instabug.start(app)
        val asset = AssetEntity("${it.url}/assets/a.png", File(app.cacheDir, "a.png"))
        AssetDownloader.getInstance().downloadFile(asset, callbacks)
        assertEquals("GET /assets/a.png", it.nextRequest())
        assertEquals("image-bytes", asset.file.readText())
        // The list holds only the asset, so the first download did not also call onFailed.
        assertEquals(listOf<Any?>(asset), results)

        it.status = 404
        val missing = AssetEntity("${it.url}/b.png", File(app.cacheDir, "b.png"))
        AssetDownloader.getInstance().downloadFile(missing, callbacks)
        // The result is read right after downloadFile with no wait, so the failure has been
        // reported by the time the call returns.
        assertEquals(404, (results.last() as RequestException).responseCode)
        assertFalse(missing.file.exists())
    }
}
