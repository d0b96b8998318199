/*
 * Produces a value of type T when create is called, with no input.
 */
package com.instabug.library.factory

fun interface Factory<T> {
    fun create(): T
}
