/*
 * A handler for inputs of type T that is called like a function.
 */
package com.instabug.library.sessionreplay

fun interface LogHandler<in T> {
    operator fun invoke(input: T)
}
