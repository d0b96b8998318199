package com.instabug.library.networkv2

import com.instabug.library.networkv2.request.Request

interface INetworkManager {
    /**
     * Sends the request on the calling thread, then calls back with the response (2xx) or the
     * failure. Types: 1 = normal, 2 = multipart upload, 3 = download to the request's file.
     */
    fun doRequestOnSameThread(type: Int, request: Request, callbacks: Request.Callbacks<RequestResponse, Throwable>)

    /** The same, on an IO thread. */
    fun doRequest(type: Int, request: Request, callbacks: Request.Callbacks<RequestResponse, Throwable>)

    /**
     * Values for the type argument. Any other value, such as 1, sends a plain request.
     */
    companion object {
        const val TYPE_MULTIPART = 2
        const val TYPE_DOWNLOAD = 3
    }
}
