package com.instabug.commons.caching

import com.instabug.library.Instabug
import java.io.File

/**
 * The crashes cache: one directory per session, each holding a `<session>-sst<start ms>` session
 * file beside the session's traces and state snapshots.
 */
internal object CrashesCacheDir : SessionCacheDirectory {
    private const val SESSION_FILE_MARK = "-sst"

    /**
     * Null before an application context exists, which yields no old sessions.
     */
    private val crashesDir: File?
        get() = Instabug.getApplicationContext()?.let { File(it.filesDir, "instabug/crashes") }

    override val oldSessionsDirectories: List<File>
        get() = crashesDir?.listFiles(File::isDirectory)?.toList().orEmpty()

    /**
     * The first match is taken. The listing order of files is not fixed.
     */
    fun findSessionFile(dir: File): File? =
        dir.listFiles { file -> file.isFile && file.name.contains(SESSION_FILE_MARK) }?.firstOrNull()
}
