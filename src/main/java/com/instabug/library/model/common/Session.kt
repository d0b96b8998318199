/*
 * Shared shape of a session, identified by a string id.
 */
package com.instabug.library.model.common

interface Session {
    val id: String
}
