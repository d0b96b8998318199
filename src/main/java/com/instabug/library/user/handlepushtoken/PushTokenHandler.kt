/*
 * Sends a push token to the backend as a POST request on the calling thread, using the network
 * manager from the session service locator. It logs the outcome and runs the caller's runnable
 * only when the send succeeds.
 */
package com.instabug.library.user.handlepushtoken

import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.networkv2.request.RequestParameter
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.util.InstabugSDKLogger

internal class PushTokenHandler {
    fun sendPushToken(pushToken: String, runnable: Runnable?) {
        // Nothing is sent when the builder yields no request.
        buildPushTokenRequest(pushToken)?.let { request ->
            SessionServiceLocator.networkManager.doRequestOnSameThread(
                1,
                request,
                object : Request.Callbacks<RequestResponse, Throwable> {
                    override fun onSucceeded(response: RequestResponse?) {
                        InstabugSDKLogger.v(
                            "IBG-Core",
                            "Push Notification Token Send successfully ${response!!.responseCode}"
                        )
                        // The optional runnable runs only after a successful send; a failure is
                        // only logged, so the caller gets no signal of it.
                        runnable?.run()
                    }

                    override fun onFailed(error: Throwable?) {
                        InstabugSDKLogger.e(
                            "IBG-Core",
                            "Push Notification Token failed to send ${error!!.message}"
                        )
                    }
                }
            )
        }
    }

    /**
     * Puts the token into the request as the push_token parameter.
     */
    private fun buildPushTokenRequest(pushToken: String): Request? {
        return Request.Builder()
            .method("POST")
            .endpoint("/push_token")
            .addParameter(
                RequestParameter("push_token", pushToken)
            ).build()
    }

    companion object
}
