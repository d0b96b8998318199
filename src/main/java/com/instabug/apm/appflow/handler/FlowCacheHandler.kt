package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.model.AppFlowLaunchSpan
import com.instabug.apm.appflow.model.AppFlowTrace

/**
 * The app-flow tables. A running flow is one with neither an end time nor an end reason; the
 * name and launch id arguments pick the running flow of that name in that app launch.
 */
internal interface FlowCacheHandler {
    /** Inserts the flow; its row id, or -1. */
    fun a(span: AppFlowLaunchSpan): Long

    /** Ends the running flow with the end reason. */
    fun a(name: String, endReason: Int, appLaunchId: String): Int

    /** Sets the running flow's end time. */
    fun a(name: String, endTimeMicro: Long, appLaunchId: String): Int

    /** Updates the value of the running flow's attribute. */
    fun a(name: String, key: String, value: String, appLaunchId: String): Int

    /** Adds an attribute to the running flow; its row id, or -1 without such a flow. */
    fun b(name: String, key: String, value: String, appLaunchId: String): Long

    /** Deletes the running flow's attribute. */
    fun a(name: String, key: String, appLaunchId: String): Int

    /** The running flow's attribute count. */
    fun c(name: String, appLaunchId: String): Int

    /** Ends every running flow of the launch with the end reason. */
    fun a(appLaunchId: String, endReason: Int): Int

    /** Sets the app state of the launch's running flows and, when given, their background flag. */
    fun a(state: Int, isBackground: Boolean?, appLaunchId: String): Int

    fun a(isBackground: Boolean, appLaunchId: String): Int

    /** Ends the flows other launches left running: abandoned if in background, else force-abandoned. */
    fun c(appLaunchId: String)

    fun clear()

    /** Sets the core session id of the launch's running flows that have none. */
    fun b(coreSessionId: String, appLaunchId: String)

    /** Links the launch's running flows to the APM session. */
    fun a(sessionId: String, appLaunchId: String): Int

    /** The session's ended flows. */
    fun a(sessionId: String): List<AppFlowTrace>

    /** The ids among these that have flows other than the launch's running ones. */
    fun a(sessionIds: List<String>, appLaunchId: String): List<String>?

    /** The session's flow count. */
    fun b(sessionId: String): Int

    /** Keeps the newest flows of the session up to the limit; the count deleted. */
    fun b(sessionId: String, limit: Int): Int

    /** Keeps each of the session's flows to the limit of attributes; the count deleted. */
    fun c(sessionId: String, limit: Int): Int
}
