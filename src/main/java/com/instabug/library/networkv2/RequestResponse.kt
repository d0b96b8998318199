package com.instabug.library.networkv2

import java.io.IOException

/**
 * The status code and the body text. For a successful download, the body is the file's path.
 */
class RequestResponse(var responseCode: Int = 0, var responseBody: String? = null)

/** The backend answered, with a status outside 2xx. */
class RequestException(val responseCode: Int, val responseBody: String?) :
    IOException("Request failed with response code $responseCode")
