package com.instabug.library.internal.crossplatform

import androidx.annotation.IntDef

/** The cross-platform features whose state can be asked: 1 trace id, 2 generated header, 3 captured header. */
@IntDef(1, 2, 3)
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class FeatureStateId

/**
 * The three W3C external trace id settings, read together.
 */
data class CoreFeaturesState(
    val isW3CExternalTraceIdEnabled: Boolean,
    val isAttachingGeneratedW3CExternalTraceIdEnabled: Boolean,
    val isAttachingCapturedW3CExternalTraceIdEnabled: Boolean
)

/**
 * Gets one feature's enabled state.
 */
fun interface FeatureStateCallback {
    fun invoke(isEnabled: Boolean)
}

/**
 * Gets all three states at once.
 */
fun interface FeaturesStateListener {
    fun invoke(state: CoreFeaturesState)
}

interface FeaturesStateNotifier {
    fun dispatchState()
}
