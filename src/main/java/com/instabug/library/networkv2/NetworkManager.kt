/*
 * Sends backend requests over HttpURLConnection and reports each outcome through the request's
 * callbacks. doRequest only moves doRequestOnSameThread onto an IO task. doRequestOnSameThread
 * runs perform and maps the result: an exception goes to onFailed as it is, a 2xx code goes to
 * onSucceeded, and any other code goes to onFailed as a RequestException with the code and body.
 * perform builds the URL and parameters, writes a JSON or multipart body, then reads the response
 * as text or, for a download, into the request's file. The application token from the settings is
 * added as a default parameter unless the request turns that off.
 */
package com.instabug.library.networkv2

import com.instabug.library.networkv2.INetworkManager.Companion.TYPE_DOWNLOAD
import com.instabug.library.networkv2.INetworkManager.Companion.TYPE_MULTIPART
import com.instabug.library.networkv2.request.Request
import com.instabug.library.networkv2.request.RequestParameter
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/** Speaks HTTP to the backend through HttpURLConnection. */
open class NetworkManager : INetworkManager {

    override fun doRequest(type: Int, request: Request, callbacks: Request.Callbacks<RequestResponse, Throwable>) {
        PoolProvider.postIOTask { doRequestOnSameThread(type, request, callbacks) }
    }

    override fun doRequestOnSameThread(
        type: Int,
        request: Request,
        callbacks: Request.Callbacks<RequestResponse, Throwable>
    ) {
        // Errors from building, sending or reading the request all land here, including a missing
        // URL, a malformed URL and IO failures.
        val response = try {
            perform(type, request)
        } catch (e: Exception) {
            InstabugSDKLogger.e(TAG, "Request to ${request.requestUrl} failed: ${e.message}", e)
            callbacks.onFailed(e)
            // Returning here keeps a failed request from also reaching the status check below.
            return
        }
        // Only 200 to 299 count as success. For example, a 404 reaches onFailed as
        // RequestException(404, body).
        if (response.responseCode in 200..299) {
            callbacks.onSucceeded(response)
        } else {
            callbacks.onFailed(RequestException(response.responseCode, response.responseBody))
        }
    }

    private fun perform(type: Int, request: Request): RequestResponse {
        // getRequestUrl gives null when there is neither a full url nor a base URL with an
        // endpoint; the throw turns that into an onFailed call.
        var url = request.requestUrl ?: throw IllegalStateException("No base URL is set")
        // Defaults come after the request's own parameters. With a token stored, parameters a and
        // b become a, b, application_token.
        val parameters = request.parameters + defaultParameters(request)
        val isGet = request.requestMethod == "GET"
        if (isGet && parameters.isNotEmpty()) {
            // For GET, each key and each value (taken through toString) is URL-encoded in UTF-8
            // and joined with &. The separator is & if the URL already has a query; for example,
            // path x with key=a b gives x?key=a+b.
            url += (if ('?' in url) "&" else "?") + parameters.joinToString("&") {
                "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value.toString(), "UTF-8")}"
            }
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.requestMethod
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // The uuid header is sent only when the request asks for it and the settings hold a
            // uuid.
            if (request.hasUuid()) SettingsManager.getInstance().uuid?.let { connection.setRequestProperty("uuid", it) }
            when {
                // The type is checked first, so a multipart request always writes a form.
                // Otherwise a non-GET request with parameters sends them as one JSON object, and
                // any other request sends no body.
                type == TYPE_MULTIPART -> writeMultipart(connection, parameters, request)
                !isGet && parameters.isNotEmpty() -> {
                    // Each parameter becomes one key; a later parameter with the same key replaces
                    // the earlier value, because JSONObject.put overwrites.
                    val body = JSONObject().apply { parameters.forEach { put(it.key, it.value) } }
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val code = connection.responseCode
            // Codes of 400 and above are read from errorStream, since inputStream throws for them.
            // errorStream can be null, which is why the text read below is null-safe.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val file = request.fileToDownload
            // Only a successful download with a target file streams into that file, and the body
            // then holds the file path instead of content. A failed download reads the error text
            // as usual.
            val body = if (type == TYPE_DOWNLOAD && code in 200..299 && file != null) {
                stream.use { input -> file.outputStream().use { input.copyTo(it) } }
                file.path
            } else {
                stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            }
            return RequestResponse(code, body)
        } finally {
            // Runs after success and after any exception, releasing the connection either way.
            connection.disconnect()
        }
    }

    /**
     * Empty when the request opts out or no app token is stored.
     */
    private fun defaultParameters(request: Request): List<RequestParameter<*>> {
        val token = SettingsManager.getInstance().appToken
        return if (request.isDefaultParametersDisabled || token == null) emptyList()
        else listOf(RequestParameter("application_token", token))
    }

    private fun writeMultipart(connection: HttpURLConnection, parameters: List<RequestParameter<*>>, request: Request) {
        // A random UUID serves as the boundary, so it is unlikely to occur inside part data.
        val boundary = UUID.randomUUID().toString()
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Writes one text part per parameter, then the upload file as an octet-stream part if
        // there is one, then the closing boundary. Closing the stream ends the request body.
        DataOutputStream(connection.outputStream).use { out ->
            parameters.forEach {
                out.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"${it.key}\"\r\n\r\n")
                out.write(it.value.toString().toByteArray())
                out.writeBytes("\r\n")
            }
            request.fileToUpload?.let { file ->
                out.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"${request.fileToUploadPartName}\"; " +
                    "filename=\"${file.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                file.inputStream().use { it.copyTo(out) }
                out.writeBytes("\r\n")
            }
            out.writeBytes("--$boundary--\r\n")
        }
    }

    private companion object {
        const val TAG = "IBG-Core"
        /**
         * Used for both the connect and the read timeout, 30 seconds each.
         */
        const val TIMEOUT_MILLIS = 30_000
    }
}
