package com.instabug.apm.uitrace.handler

import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.model.UiTraceInitModel
import com.instabug.apm.uitrace.model.UiTraceUpdateParams

/** Fills a UI trace when it starts and ends, and releases what it held. */
internal interface UiTraceUpdater {
    fun initUiTrace(wrapper: UiTraceWrapper, initModel: UiTraceInitModel)
    fun updateUiTrace(wrapper: UiTraceWrapper, params: UiTraceUpdateParams)
    /**
     * Also used on a trace replaced under its key, or dropped by clear; that trace is never ended.
     */
    fun finishUiTrace(wrapper: UiTraceWrapper)
}
