package com.instabug.apm.appflow.map

import android.content.ContentValues
import com.instabug.apm.appflow.model.AppFlowLaunchSpan
import com.instabug.library.map.Mapper

/**
 * A mapper to convert [AppFlowLaunchSpan] into [ContentValues] which can be used to insert
 * [AppFlowLaunchSpan] into the database.
 */
internal class AppFlowMapper : Mapper<AppFlowLaunchSpan, ContentValues> {

    fun toContentValues(from: AppFlowLaunchSpan) = ContentValues().apply {
        put("name", from.name)
        put("start_time_stamp_mu", from.timeStamp)
        put("start_time_mu", from.startTime)
        put("app_launch_id", from.appLaunchId)
        put("apm_session_id", from.sessionId)
        put("first_core_session_id", from.firstCoreSessionId)
        put("is_background", from.isBackground)
    }

    override fun map(from: AppFlowLaunchSpan): ContentValues =
        toContentValues(from)
}
