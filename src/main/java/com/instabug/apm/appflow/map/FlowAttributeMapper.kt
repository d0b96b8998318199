package com.instabug.apm.appflow.map

import android.content.ContentValues
import com.instabug.apm.appflow.model.AppFlowTimedAttribute
import com.instabug.library.map.Mapper

/**
 * A mapper to convert [AppFlowTimedAttribute] into [ContentValues] which can be used to insert
 * [AppFlowTimedAttribute] into the database.
 */
internal class FlowAttributeMapper : Mapper<AppFlowTimedAttribute, ContentValues> {

    fun toContentValues(from: AppFlowTimedAttribute) = ContentValues().apply {
        put("flow_id", from.flowId)
        put("key", from.key)
        put("value", from.value)
    }

    override fun map(from: AppFlowTimedAttribute): ContentValues =
        toContentValues(from)
}
