/*
 * Turns an ANR incident into one row of the anr_incidents table and inserts it through the shared
 * database manager, with no result handed back to the caller.
 */
package com.instabug.anr.cache

import android.content.ContentValues
import com.instabug.anr.model.AnrIncident
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

/** The ANR incidents waiting to be synced, one row each in the `anr_incidents` table. */
internal object AnrCache {
    fun cache(incident: AnrIncident) {
        val values = ContentValues().apply {
            // The incident's metadata UUID becomes the row id.
            put("id", incident.metadata.uuid)
            put("session_id", incident.sessionId)
            put("main_thread_data", incident.mainThreadData)
            put("threads_data", incident.threadsData)
            // The state is Java-serialized into bytes, so it must be Serializable or writeObject
            // throws out of cache; a null state leaves the column unset.
            incident.state?.let { state ->
                val bytes = ByteArrayOutputStream()
                ObjectOutputStream(bytes).use { it.writeObject(state) }
                put("state", bytes.toByteArray())
            }
            // Only the directory path is stored, or null when there is none.
            put("screenshots_dir", incident.screenshotsDir?.absolutePath)
            put("non_prominent", incident.isNonProminent)
            put("status", incident.status)
            put("version", incident.version)
        }
        DatabaseManager.getInstance().openDatabase().insert("anr_incidents", null, values)
    }
}
