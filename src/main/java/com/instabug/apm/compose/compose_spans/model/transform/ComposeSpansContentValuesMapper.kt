/*
 * Builds the database row for a cached span set. It writes the composable name, the spans JSON and
 * the session id taken from the pair's second element into the composable_name, spans and
 * session_id columns.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import android.content.ContentValues

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.library.map.Mapper

internal class ComposeSpansContentValuesMapper : Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues> {

    fun toContentValues(
        from: Pair<ComposeSpansCacheModel, String>
    ): ContentValues {
        val values: ContentValues = ContentValues()
        val composeSpansCacheModel: ComposeSpansCacheModel = from.first
        val sessionId: String = from.second

        values.put("composable_name", composeSpansCacheModel.name)
        values.put("spans", composeSpansCacheModel.spansJsonString)
        values.put("session_id", sessionId)

        return values
    }

    override fun map(input: Pair<ComposeSpansCacheModel, String>): ContentValues = toContentValues(input)
}
