/*
 * Produces a value of type T from one parameter of type P.
 */
package com.instabug.library.factory

fun interface ParameterizedFactory<T, P> {
    fun create(param: P): T
}
