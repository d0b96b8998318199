/*
 * One named request parameter whose value keeps its own type until sent.
 */
package com.instabug.library.networkv2.request

data class RequestParameter<T>(val key: String, val value: T)
