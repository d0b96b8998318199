/*
 * Declares an empty UI-loading metric handler type and its empty implementation.
 */
package com.instabug.apm.handler.uitrace.uiloading

/** Native UI-loading metrics. */
internal interface UiLoadingMetricHandler

internal class UiLoadingMetricHandlerImpl : UiLoadingMetricHandler
