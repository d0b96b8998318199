/*
 * Runs NetworkManager against a JDK HttpServer on a loopback port, with the SDK's base URL and app
 * token pointed at it. Each request the server handles is recorded in received and answered with
 * the current status and reply, which a test may change before sending. send wraps
 * doRequestOnSameThread and returns whatever the callback set: a RequestResponse on success or the
 * Throwable on failure. Tests cover JSON POST bodies with the default parameter and the uuid
 * header, GET query strings, error statuses, a missing base URL, downloads and multipart uploads.
 */
package com.instabug.library.networkv2

import com.instabug.library.Instabug
import com.instabug.library.networkv2.request.Request
import com.instabug.library.networkv2.request.RequestParameter
import com.instabug.library.settings.SettingsManager
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    /**
     * One recorded exchange; the body is read as UTF-8 in the handler, before the response is
     * sent.
     */
    class Received(val method: String, val uri: String, val headers: Headers, val body: String)

    private val received = LinkedBlockingQueue<Received>()
    private var status = 200
    private var reply = "{\"ok\":true}"
    private lateinit var server: HttpServer
    private val settings = SettingsManager.getInstance()

    @Before
    fun setUp() {
        Instabug.start(RuntimeEnvironment.getApplication())
        // Port 0 lets the system pick a free port, which is then read from server.address to build
        // baseUrl.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                received += Received(
                    exchange.requestMethod, exchange.requestURI.toString(), exchange.requestHeaders,
                    exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                )
                val bytes = reply.toByteArray()
                // The content length is the byte count of reply, not its character count.
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        settings.baseUrl = "http://127.0.0.1:${server.address.port}"
        settings.appToken = "app-token"
    }

    @After
    fun tearDown() {
        server.stop(0)
        // settings is a singleton, so the token is cleared to keep it out of the next test.
        settings.appToken = null
    }

    /**
     * The type ints are passed through unchanged. result is read as soon as the call returns, so
     * send depends on the callback having run by then; otherwise it returns null.
     */
    private fun send(type: Int, request: Request): Any? {
        var result: Any? = null
        NetworkManager().doRequestOnSameThread(type, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse) { result = response }
            override fun onFailed(error: Throwable) { result = error }
        })
        return result
    }

    @Test
    fun `a POST goes to the base URL with a JSON body, the default parameter and the install uuid`() {
        val response = send(1, Request.Builder().method("POST").endpoint("/push_token")
            .addParameter(RequestParameter("push_token", "abc")).build()) as RequestResponse

        assertEquals(200, response.responseCode)
        assertEquals(reply, response.responseBody)
        // A bare poll is enough: the handler records the request before it sends the response, and
        // the response has already arrived.
        val request = received.poll()
        assertEquals("POST" to "/push_token", request.method to request.uri)
        val body = JSONObject(request.body)
        assertEquals("abc", body.getString("push_token"))
        // application_token is the default parameter and appears in the JSON body next to
        // push_token.
        assertEquals("app-token", body.getString("application_token"))
        assertEquals(settings.uuid, request.headers.getFirst("uuid"))
        assertNotNull(settings.uuid)
    }

    @Test
    fun `a GET puts its parameters in the query, and the flags drop the defaults and the uuid`() {
        send(1, Request.Builder().endpoint("/first_seen").addParameter(RequestParameter("a b", 1))
            .disableDefaultParameters(true).hasUuid(false).build())

        val request = received.poll()
        // The space in the key is encoded as "+". With default parameters disabled, the query
        // holds only that one pair.
        assertEquals("/first_seen?a+b=1", request.uri)
        assertFalse(request.headers.containsKey("uuid"))
    }

    @Test
    fun `failures reach onFailed, a status outside 2xx with its code and body, and no base URL`() {
        status = 429
        reply = "slow down"
        // A 429 reaches onFailed as a RequestException carrying the status and the raw body.
        val error = send(1, Request.Builder().endpoint("/x").build()) as RequestException
        assertEquals(429 to "slow down", error.responseCode to error.responseBody)

        settings.baseUrl = null
        received.clear()
        // With no base URL the failure is an IllegalStateException, and the empty queue shows no
        // request left the client.
        assertTrue(send(1, Request.Builder().endpoint("/x").build()) is IllegalStateException)
        assertTrue(received.isEmpty())
    }

    @Test
    fun `a download writes the body to the request's file and a multipart upload sends fields and the file`() {
        val target = File(RuntimeEnvironment.getApplication().cacheDir, "asset.bin")
        reply = "asset-bytes"
        // A full url stands in for base URL plus endpoint. Type 3 saves the body to fileToDownload
        // and reports that file's path as responseBody.
        val download = send(3, Request.Builder().url("${settings.baseUrl}/asset").fileToDownload(target)
            .disableDefaultParameters(true).build()) as RequestResponse
        assertEquals(target.path, download.responseBody)
        assertEquals("asset-bytes", target.readText())
        assertEquals("/asset", received.poll().uri)

        val upload = File(RuntimeEnvironment.getApplication().cacheDir, "logs.txt").apply { writeText("log-lines") }
        // With type 2 and fileToUpload, each parameter becomes a form field, and the file becomes
        // a part named "file" carrying its own file name.
        send(2, Request.Builder().method("POST").endpoint("/logs").addParameter(RequestParameter("id", "s1"))
            .fileToUpload("file", upload).build())
        val request = received.poll()
        assertTrue(request.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="))
        assertTrue(request.body.contains("name=\"id\"\r\n\r\ns1\r\n"))
        assertTrue(request.body.contains("name=\"file\"; filename=\"logs.txt\""))
        assertTrue(request.body.contains("log-lines"))
        // The upload made exactly one request, so nothing else is queued.
        assertNull(received.poll())
    }
}
