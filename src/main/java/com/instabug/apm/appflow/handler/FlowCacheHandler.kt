package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.model.AppFlowLaunchSpan
import com.instabug.apm.appflow.model.AppFlowTrace

/**
 * The app-flow tables. A running flow is one with neither an end time nor an end reason; the
 * name and launch id arguments pick the running flow of that name in that app launch.
 */
internal interface FlowCacheHandler {
    /** Inserts the flow; its row id, or -1. */
    fun insertFlow(span: AppFlowLaunchSpan): Long

    /** Ends the running flow with the end reason. */
    fun setFlowEndReason(name: String, endReason: Int, appLaunchId: String): Int

    /** Sets the running flow's end time. */
    fun setFlowEndTime(name: String, endTimeMicro: Long, appLaunchId: String): Int

    /** Updates the value of the running flow's attribute. */
    fun updateAttribute(name: String, key: String, value: String, appLaunchId: String): Int

    /** Adds an attribute to the running flow; its row id, or -1 without such a flow. */
    fun insertAttribute(name: String, key: String, value: String, appLaunchId: String): Long

    /** Deletes the running flow's attribute. */
    fun deleteAttribute(name: String, key: String, appLaunchId: String): Int

    /** The running flow's attribute count. */
    fun getAttributeCount(name: String, appLaunchId: String): Int

    /** Ends every running flow of the launch with the end reason. */
    fun endRunningFlows(appLaunchId: String, endReason: Int): Int

    /** Sets the app state of the launch's running flows and, when given, their background flag. */
    fun setAppState(state: Int, isBackground: Boolean?, appLaunchId: String): Int

    /**
     * Only the launch's running flows change; ended flows keep the flag they ended with.
     */
    fun setBackground(isBackground: Boolean, appLaunchId: String): Int

    /** Ends the flows other launches left running: abandoned if in background, else force-abandoned. */
    fun endFlowsOfOtherLaunches(appLaunchId: String)

    /**
     * Deletes every flow and every attribute, of all launches and sessions.
     */
    fun clear()

    /** Sets the core session id of the launch's running flows that have none. */
    fun setCoreSessionId(coreSessionId: String, appLaunchId: String)

    /** Links the launch's running flows to the APM session. */
    fun setSessionId(sessionId: String, appLaunchId: String): Int

    /** The session's ended flows. */
    fun getEndedFlows(sessionId: String): List<AppFlowTrace>

    /** The ids among these that have flows other than the launch's running ones. */
    fun getSessionIdsWithFlows(sessionIds: List<String>, appLaunchId: String): List<String>?

    /** The session's flow count. */
    fun getFlowsCount(sessionId: String): Int

    /** Keeps the newest flows of the session up to the limit; the count deleted. */
    fun trimFlows(sessionId: String, limit: Int): Int

    /** Keeps each of the session's flows to the limit of attributes; the count deleted. */
    fun trimAttributes(sessionId: String, limit: Int): Int

    /**
     * These values are stored in the state and end_reason columns and compared with them in SQL.
     */
    companion object {
        /**
         * The app state stored per flow; endFlowsOfOtherLaunches picks the end reason by it.
         */
        const val STATE_FOREGROUND = 0
        const val STATE_BACKGROUND = 1
        /**
         * A flow another launch left running in the background is abandoned; one left in the
         * foreground is force-abandoned.
         */
        const val END_REASON_ABANDONED = 1
        const val END_REASON_FORCE_ABANDONED = 2
    }
}
