package com.instabug.library.internal.storage.cache.dbv2

import android.database.Cursor

/** The library's cursor: an Android cursor over the library's database. */
class IBGCursor(cursor: Cursor) : Cursor by cursor
