/*
 * A single shared instance builds a GET to the first-seen endpoint. It turns the network manager's
 * raw response callbacks into JSON callbacks for the caller.
 */
package com.instabug.library.firstseen

import android.content.Context
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Endpoints
import com.instabug.library.networkv2.request.Request
import com.instabug.library.sessionV3.di.SessionServiceLocator
import org.json.JSONObject

/** Sends the first-seen request to the backend on an IO thread and hands its body on as JSON. */
class FirstSeenRequest private constructor() {

    fun sendFirstSeenRequest(context: Context, callbacks: Request.Callbacks<JSONObject, Throwable>) {
        val request = Request.Builder().endpoint(Endpoints.FIRST_SEEN).method("GET").build()
        SessionServiceLocator.networkManager.doRequest(1, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                // A missing response or body reaches onSucceeded as null, while a body that isn't
                // valid JSON throws and reaches onFailed instead.
                runCatching { response?.responseBody?.let(::JSONObject) }
                    .onSuccess(callbacks::onSucceeded)
                    .onFailure(callbacks::onFailed)
            }

            // Network errors pass through unchanged.
            override fun onFailed(error: Throwable) = callbacks.onFailed(error)
        })
    }

    companion object {
        private val instance = FirstSeenRequest()

        @JvmStatic
        fun getInstance(): FirstSeenRequest = instance
    }
}
