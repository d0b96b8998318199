/*
 * A single-method contract that maps any item, null included, to a sanitized item, which may also
 * be null.
 */
package com.instabug.apm.sanitization

fun interface Sanitizer {
    fun sanitize(item: Any?): Any?
}
