package com.instabug.library.internal.filestore

import java.io.File

/**
 * A [SpanDirectory] is a directory that contains span directories.
 *
 * @param parent The parent path of the directory.
 * @param child String represent the child directory.
 */
internal abstract class SpanDirectory(
    parent: File,
    child: String
) : Directory(parent, child), Spannable
