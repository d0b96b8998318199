/*
 * Runtime exception that carries a message and wraps the causing throwable.
 */
package com.instabug.library.networkv2.execptions

class RequestWrapperException(throwable: Throwable, message: String?) : RuntimeException(message, throwable)
