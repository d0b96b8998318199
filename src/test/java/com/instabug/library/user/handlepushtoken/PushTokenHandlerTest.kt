/*
 * Checks that the push token handler posts the token to a local backend and then runs the given
 * runnable, and that a failed post skips the runnable and logs the failure instead.
 */
package com.instabug.library.user.handlepushtoken

import com.instabug.library.*
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class PushTokenHandlerTest {
    @Test
    fun postsTheTokenThenRunsTheRunnableAndLogsAFailure() = LocalBackend().use {
        Instabug.start(RuntimeEnvironment.getApplication())
        var runs = 0
        CoreServiceLocator.pushTokenHandler.sendPushToken("token-1") { runs++ }
        // The raw request text is checked for the POST path and the JSON token field.
        val request = it.nextRequest()!!
        assertTrue(request, request.startsWith("POST /push_token {") && "\"push_token\":\"token-1\"" in request)
        assertEquals(1, runs)

        // With a 500 response the second send fails, so runs stays at 1 and only the log line
        // records it.
        it.status = 500
        CoreServiceLocator.pushTokenHandler.sendPushToken("token-2") { runs++ }
        assertEquals(1, runs)
        assertLogged("Push Notification Token failed to send Request failed with response code 500")
    }
}
