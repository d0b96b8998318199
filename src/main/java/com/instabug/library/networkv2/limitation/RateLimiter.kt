package com.instabug.library.networkv2.limitation

import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.networkv2.RequestException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Keeps a feature from sending while the backend limits it (HTTP 429). Data that meets the limit
 * is handed to [onLimited], which drops it.
 */
class RateLimiter<T>(
    feature: RateLimitedFeature,
    private val onLimited: (T) -> Unit,
) {
    /**
     * Epoch milliseconds until which sending is held back, kept through corePref under one key per
     * feature. 0 means no limit.
     */
    private var limitedUntil: Long by corePref("rate_limited_until_${feature.key}", 0L)

    /** While limited, hands [data] to onLimited and gives true. */
    fun applyIfPossible(data: T): Boolean {
        // Once the end time is reached, the limit is over and nothing is dropped.
        if (System.currentTimeMillis() >= limitedUntil) return false
        onLimited(data)
        return true
    }

    /**
     * If [throwable] is the backend's limit answer, starts the limit for the period its body names
     * in seconds ("period"), hands [data] to onLimited and gives true.
     */
    fun inspect(throwable: Throwable, data: T): Boolean {
        if (throwable !is RequestException || throwable.responseCode != 429) return false
        // A missing, non-JSON or period-less body falls back to 3600 s. Example: {"period": 60}
        // limits for 60 000 ms.
        val period = throwable.responseBody
            ?.let { runCatching { JSONObject(it).optLong("period", DEFAULT_PERIOD_S) }.getOrNull() }
            ?: DEFAULT_PERIOD_S
        limitedUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(period)
        onLimited(data)
        return true
    }

    fun reset() {
        // Zero lifts the limit at once, since the current time is always past it.
        limitedUntil = 0L
    }

    object Factory {
        fun <T> create(feature: RateLimitedFeature, onLimited: (T) -> Unit) = RateLimiter(feature, onLimited)
    }

    private companion object {
        const val DEFAULT_PERIOD_S = 3600L
    }
}
