/*
 * Converts one input value into one output value per call.
 */
package com.instabug.library.parse

fun interface Parser<I, O> {
    fun parse(input: I): O
}
