package com.instabug.library.internal.storage.cache.db

/** Opens the library's database for the classes that work on Android's own types. */
class DatabaseManager private constructor() {

    /** @throws IllegalStateException before the SDK has started (no context, no database). */
    fun openDatabase(): SQLiteDatabaseWrapper {
        val helper = InstabugDbHelper.getInstance() ?: throw IllegalStateException("The SDK isn't started; no database")
        // Each call wraps the helper's writable database, and the helper is replaced when the
        // application context changes.
        return SQLiteDatabaseWrapper(helper.writableDatabase)
    }

    companion object {
        private val instance = DatabaseManager()

        @JvmStatic
        fun getInstance(): DatabaseManager = instance
    }
}
