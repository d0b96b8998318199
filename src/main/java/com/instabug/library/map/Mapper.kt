package com.instabug.library.map

/**
 * A fun interface, so a lambda can be passed wherever a Mapper is expected.
 */
fun interface Mapper<I, O> {
    fun map(from: I): O
}
