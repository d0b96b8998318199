package com.instabug.library.util

import java.io.File

object FileUtils {
    /** Sorts the list in place, oldest modified first. */
    @JvmStatic
    fun sortByLastModifiedAsc(files: MutableList<File>) {
        // The sort is stable, so files with equal times keep their order. A missing file reports 0
        // and comes first.
        files.sortBy { it.lastModified() }
    }

    /** The size in bytes of a file, or of everything under a directory. */
    @JvmStatic
    fun getSize(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { getSize(it) } ?: 0L else file.length()
}
