/*
 * Saves compose spans through the DAO and keeps the session metadata cache in step. A span is
 * stored only when there is a session id and the feature is enabled. After a successful insert, it
 * records a count, trims the session to the request limit and the whole table to the store limit,
 * and records how many of the session's spans were dropped.
 */
package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationProvider
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.InternalLogger

internal class ComposeSpansHandlerImpl(
    private val composeSpansDao: ComposeSpansDao,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurations: ComposeConfigurationProvider,
    private val logger: InternalLogger
) : ComposeSpansHandler {
    override fun getSpans(sessionId: String): List<ComposeSpansCacheModel> {
        // The DAO gives null on a database error, which callers see here as an empty list.
        return composeSpansDao.getSpans(sessionId) ?: emptyList()
    }

    override fun clearSpans() {
        composeSpansDao.clearSpans()
        metaDataCacheHandler.clear()
    }

    override fun saveSpans(spans: ComposeSpansCacheModel, sessionId: String?) {
        sessionId?.let { id ->
            val spanId = if (configurations.enabled) {
                composeSpansDao.insertSpan(spans, id)
            } else {
                null
            }
            // -1 is the value the DAO returns when insertSpan fails.
            if (spanId != null && spanId != -1L) {
                metaDataCacheHandler.setComposeSpansCount(id, 1)

                // With a request limit of 200 and 201 spans in the session, one is deleted and
                // recorded; rows removed by the global trim below are not counted as dropped.
                val droppedCount = composeSpansDao.deleteOldSpans(id, configurations.requestLimit)
                composeSpansDao.trimSpans(configurations.storeLimit)
                if (droppedCount > 0) {
                    metaDataCacheHandler.setDroppedComposeSpansCount(id, droppedCount)
                    logger.i("Composable spans dropped count: $droppedCount")
                }
            }
        } ?: logger.w("No sessions found, skipping saving compose spans")
    }
}
