package com.instabug.library.internal.filestore

/** A directory made of span directories, with its own root [directory]. */
interface Spannable {
    val spans: List<Directory>
    /**
     * Nullable, so a Spannable may have spans but no root directory.
     */
    val directory: Directory?
}
