/*
 * Shared helpers for the library's Robolectric tests: a local backend that records requests, a
 * polling wait, a wait for an ordered IO queue, and a check on IBG-Core log messages. Making a
 * LocalBackend also repoints the SDK base URL at it.
 */
package com.instabug.library

import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.util.concurrent.*

/** The backend: an HTTP server on 127.0.0.1 that the base URL points at. */
class LocalBackend(@Volatile var status: Int = 200, @Volatile var body: String = "") : AutoCloseable {
    // Each entry is "METHOD URI body", trimmed so a request with no body reads as "METHOD URI".
    private val requests = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI} ${String(exchange.requestBody.readBytes())}".trim())
            val bytes = body.toByteArray()
            // An empty body sends a length of -1, meaning no response body; otherwise the exact
            // byte count is sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    // Initialised after the server starts, so the port is known; assigning it changes the global
    // base URL.
    val url = "http://127.0.0.1:${server.address.port}".also { SettingsManager.getInstance().baseUrl = it }

    fun nextRequest(millis: Long = 15_000): String? = requests.poll(millis, TimeUnit.MILLISECONDS)

    override fun close() = server.stop(0)
}

/**
 * Re-checks every 10 ms and fails the assertion once 15 s have passed without the condition
 * holding.
 */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        assertTrue("condition not met in 15 s", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Waits until the ordered queue [queue] has run what was queued on it. */
fun drain(queue: String) = CountDownLatch(1).let { done ->
    PoolProvider.postOrderedIOTask(queue) { done.countDown() }
    // The countdown task goes on the same ordered queue behind everything posted earlier, so its
    // running means those tasks ran first.
    assertTrue(done.await(15, TimeUnit.SECONDS))
}

/**
 * Passes if any IBG-Core log message contains the text.
 */
fun assertLogged(message: String) =
    assertTrue("not logged: $message", ShadowLog.getLogsForTag("IBG-Core").any { message in it.msg })
