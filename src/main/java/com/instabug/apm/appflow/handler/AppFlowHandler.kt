package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.model.AppFlowTrace

/**
 * App-flow storage operations for the current app launch. A null result means app flows are
 * disabled.
 */
internal interface AppFlowHandler {
    /** Inserts a new flow; false when the insert failed. */
    fun addFlow(name: String, timeStampMicro: Long, microTime: Long, isBackground: Boolean): Boolean?

    /** Ends the running flow of that name with the given end reason; true if there was one. */
    fun setFlowEndReason(name: String, endReason: Int): Boolean?

    /** Sets the end time of the running flow of that name; false if there is none. */
    fun endFlow(name: String, microTime: Long): Boolean?

    /** Updates an existing attribute; false when the flow has no attribute with that key. */
    fun updateAttribute(name: String, key: String, value: String): Boolean?

    /** Adds an attribute; false when there is no running flow of that name. */
    fun addAttribute(name: String, key: String, value: String): Boolean?

    /** Removes the attribute with that key. */
    fun removeAttribute(name: String, key: String): Boolean?

    fun getAttributeCount(name: String): Int?

    /** Ends the running flows with the end reason when the background lasted longer than the idling threshold. */
    fun isBackgroundTimeout(backgroundTimeStampMillis: Long, currentTimeMillis: Long, endReason: Int): Boolean?

    /** Sets the app state of the running flows and, when given, their background flag. */
    fun setAppState(state: Int, isBackground: Boolean? = null): Boolean?

    /** Sets the background flag of the running flows. */
    fun setBackground(isBackground: Boolean): Boolean?

    /** Ends the flows that earlier launches left running. */
    fun endFlowsOfOtherLaunches()

    /**
     * Returns nothing, unlike the other operations, so the disabled case is not visible to the
     * caller.
     */
    fun clear()

    /** Links the running flows to the APM session. */
    fun setSessionId(sessionId: String): Int?

    /** Records the previous session's flow total and trims it to the request limit. */
    fun startSession(sessionId: String, previousSessionId: String?): Boolean?

    fun getAppFlowsBySession(sessionId: String): List<AppFlowTrace>

    /** The ids among these that have flows ready to be sent. */
    fun filterSessionIds(sessionIds: List<String>): List<String>?
}
