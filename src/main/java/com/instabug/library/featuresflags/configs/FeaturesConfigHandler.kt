package com.instabug.library.featuresflags.configs

import org.json.JSONObject

/** Takes the features response that the backend sends. */
interface FeaturesConfigHandler {
    /**
     * Gets the whole response, not only the handler's own part.
     */
    fun onFeaturesResponse(featuresResponse: JSONObject)
}
