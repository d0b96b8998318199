/*
 * Checks the first-seen fetch against a LocalBackend. A good reply stores the timestamp and the
 * running app version, and after that an unforced fetch for the same version sends no request.
 * Replies with a negative, non-numeric or missing value, or a server error, store nothing. The
 * fetcher and settings are shared singletons, and each test starts the SDK on the Robolectric
 * application first.
 */
package com.instabug.library.firstseen

import com.instabug.library.*
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.DeviceStateProvider
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class FirstSeenFetcherTest {
    private val fetcher = FirstSeenFetcher.getInstance()
    private val settings = SettingsManager.getInstance()

    @Before
    fun start() = Instabug.start(RuntimeEnvironment.getApplication())

    @Test
    fun storesFirstSeenAndSkipsUnforcedFetchesForTheSameAppVersion() = LocalBackend(body = """{"first_seen":1700}""").use {
        fetcher.fetchFirstSeenFromApplication(false)
        assertEquals("GET /first_seen", it.nextRequest())
        // lastAppVersion is written once the reply is handled, so the test waits for it before
        // reading firstSeen.
        await { settings.lastAppVersion != null }
        assertEquals(1700L, settings.firstSeen)
        assertEquals(DeviceStateProvider.getAppVersion(RuntimeEnvironment.getApplication()), settings.lastAppVersion)
        fetcher.fetchFirstSeenFromApplication(false)
        // The argument false makes the fetch unforced, and the stored version equals the running
        // one, so no request is expected within 300 ms.
        assertNull(it.nextRequest(300))
    }

    @Test
    fun unusableOrFailedResponsesLeaveTheNextFetchFree() = LocalBackend().use {
        // Each pair is a status and a body: three 200 replies whose first_seen is unusable, then a
        // 500 with an empty body.
        for ((status, body) in listOf(200 to """{"first_seen":-1}""", 200 to """{"first_seen":"soon"}""", 200 to "{}", 500 to "")) {
            it.status = status
            it.body = body
            fetcher.fetchFirstSeenFromApplication(false)
            assertEquals("GET /first_seen", it.nextRequest())
            // Waiting for fetchInProgress to clear lets the next pass start its own fetch instead
            // of meeting the one still running.
            await { !fetcher.fetchInProgress }
        }
        // None of the four replies changed firstSeen from -1 or recorded an app version, so a
        // later unforced fetch is still free to run.
        assertEquals(-1L, settings.firstSeen)
        assertNull(settings.lastAppVersion)
    }
}
