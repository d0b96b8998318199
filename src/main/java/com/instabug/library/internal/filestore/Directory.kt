package com.instabug.library.internal.filestore

import java.io.File

/** A directory on disk, named by its parent and its own name. */
open class Directory(parent: File, child: String) : File(parent, child)
