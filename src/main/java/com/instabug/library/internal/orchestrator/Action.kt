/*
 * A unit of work with no input or result, run by ActionsOrchestrator.
 */
package com.instabug.library.internal.orchestrator

fun interface Action {
    fun run()
}
