/*
 * Null-returning existence filters and failure-tolerant wrappers over java.io.File calls. Each
 * wrapper runs its call through the private helper, so a thrown exception is logged and becomes
 * false, the same value the plain call returns when it doesn't succeed.
 */
package com.instabug.library.util.extenstions

import java.io.File
import java.io.InputStream
import java.io.OutputStream

fun <T : File> T.takeIfExists(): T? = takeIf { it.exists() }

fun <T : File> T.takeUnlessExists(): T? = takeUnless { it.exists() }

/** Runs the file [operation], logging a thrown failure and giving false for it. */
private inline fun File.defensive(name: String, operation: File.() -> Boolean): Boolean =
    runCatching { operation() }.getOrLog(false, "Couldn't $name $this")

fun File.mkdirDefensive(): Boolean = defensive("make directory") { mkdir() }

fun File.mkdirsDefensive(): Boolean = defensive("make directories") { mkdirs() }

fun File.createNewFileDefensive(): Boolean = defensive("create file") { createNewFile() }

fun File.deleteDefensive(): Boolean = defensive("delete") { delete() }

fun File.deleteRecursivelyDefensive(): Boolean = defensive("delete recursively") { deleteRecursively() }

/**
 * Returns the number of bytes copied and leaves both streams open.
 */
fun OutputStream.copyFrom(input: InputStream): Long = input.copyTo(this)
