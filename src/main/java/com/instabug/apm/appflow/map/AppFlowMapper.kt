package com.instabug.apm.appflow.map

import android.content.ContentValues
import com.instabug.apm.appflow.model.AppFlowLaunchSpan
import com.instabug.library.map.Mapper

/**
 * A mapper to convert [AppFlowLaunchSpan] into [ContentValues] which can be used to insert
 * [AppFlowLaunchSpan] into the database.
 */
internal class AppFlowMapper : Mapper<AppFlowLaunchSpan, ContentValues> {

    /**
     * Keys differ from the field names: start_time_mu takes endTime, first_core_session_id takes
     * appVersion and is_background takes completed.
     */
    fun toContentValues(from: AppFlowLaunchSpan) = ContentValues().apply {
        put("name", from.name)
        put("start_time_stamp_mu", from.startTime)
        put("start_time_mu", from.endTime)
        put("app_launch_id", from.appLaunchId)
        put("apm_session_id", from.sessionId)
        put("first_core_session_id", from.appVersion)
        put("is_background", from.completed)
    }

    override fun map(from: AppFlowLaunchSpan): ContentValues =
        toContentValues(from)
}
