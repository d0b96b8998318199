/*
 * An exception that carries only a message, passed to Exception.
 */
package com.instabug.library.internal.utils.memory

class MemoryException(message: String) : Exception(message)
