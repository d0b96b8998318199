/*
 * The events the core posts: a v3 session starting in the foreground or finishing, the features
 * response, and a map of repro modes.
 */
package com.instabug.library.core.eventbus.coreeventbus

sealed class IBGSdkCoreEvent {

    sealed class V3Session : IBGSdkCoreEvent() {
        data class V3StartedInForeground(val uuid: String, val startTime: Long, val partialId: UInt) : V3Session()

        object V3SessionFinished : V3Session()
    }

    /** The backend's features response, as received. */
    data class FeaturesFetched(val response: String) : IBGSdkCoreEvent()

    data class ReproState(val modesMap: Map<Int, Int>) : IBGSdkCoreEvent()
}
