/*
 * Lists the directories that hold the files of earlier sessions.
 */
package com.instabug.commons.caching

import java.io.File

internal interface SessionCacheDirectory {
    val oldSessionsDirectories: List<File>
}
