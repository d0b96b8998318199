/*
 * Reads each remaining cursor row's composable name and spans text into a cache model, keeping the
 * cursor's row order.
 */
package com.instabug.apm.compose.compose_spans.handler

import android.database.Cursor
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.library.parse.Parser

internal class ComposeSpansCursorParser : Parser<Cursor, List<ComposeSpansCacheModel>> {
    override fun parse(input: Cursor): List<ComposeSpansCacheModel> {
        val name = input.getColumnIndex("composable_name")
        val spans = input.getColumnIndex("spans")
        return buildList {
            // moveToNext starts from the cursor's current position, so rows the cursor has already
            // passed are not read.
            while (input.moveToNext()) add(ComposeSpansCacheModel(input.getString(name), input.getString(spans)))
        }
    }
}
