/*
 * Runs one request of type T, in a way each implementer decides.
 */
package com.instabug.library.screenshot.instacapture

internal interface RequestExecutor<T> {

    fun execute(request: T)
}
