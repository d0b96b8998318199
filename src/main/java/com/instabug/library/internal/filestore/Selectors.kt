/*
 * Selection shapes over FileOperation, each taking a SpanDirectory or Directory and giving one
 * directory, a list of directories, or a file, possibly null.
 */
package com.instabug.library.internal.filestore

import java.io.File

internal fun interface SpanSelector : FileOperation<SpanDirectory, Directory?>

internal fun interface SpansSelector : FileOperation<SpanDirectory, List<Directory>>

internal fun interface DirectorySelector : FileOperation<Directory, Directory?>

internal fun interface FileSelector : FileOperation<Directory, File?>
