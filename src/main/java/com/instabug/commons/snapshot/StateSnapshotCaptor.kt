package com.instabug.commons.snapshot

import java.io.File

/** Where a session's serialized state snapshot lies in its directory. */
internal object StateSnapshotCaptor {
    private const val SNAPSHOT_FILE = "snapshot"
    /**
     * Sits beside the current snapshot in the same directory.
     */
    private const val OLD_SNAPSHOT_FILE = "snapshot.old"

    fun getSnapshotFile(dir: File): File = File(dir, SNAPSHOT_FILE)

    fun getOldSnapshotFile(dir: File): File = File(dir, OLD_SNAPSHOT_FILE)
}

/**
 * Renames within the same parent directory. The result is renameTo's, false when the file was not
 * renamed.
 */
internal fun File.rename(newName: String): Boolean = renameTo(File(parentFile, newName))
