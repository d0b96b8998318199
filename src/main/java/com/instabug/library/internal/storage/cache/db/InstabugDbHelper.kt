/*
 * Opens the library's single SQLite file through SQLiteOpenHelper and creates its tables from
 * CREATE_STATEMENTS. getInstance keeps one helper per application context: it rebuilds the helper
 * only when the context object changes, and returns null before the SDK has a context. onCreate
 * and onUpgrade share the same statement list, so a table is created either when the file is first
 * opened or at the next version bump.
 */
package com.instabug.library.internal.storage.cache.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.instabug.library.Instabug

/**
 * The library's one database. Each area adds its table's DDL to [CREATE_STATEMENTS].
 */
class InstabugDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Runs every statement in list order; each one uses IF NOT EXISTS, so running them again
     * leaves existing tables untouched.
     */
    override fun onCreate(db: SQLiteDatabase) {
        CREATE_STATEMENTS.forEach(db::execSQL)
    }

    /**
     * Reruns the create statements: tables missing from the older file are added, while tables
     * already there keep their old columns and rows.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    companion object {
        const val DB_NAME = "instabug.db"
        /**
         * Raising this number makes the platform call onUpgrade on files that were opened at a
         * lower version.
         */
        private const val DB_VERSION = 1

        @JvmField
        val CREATE_STATEMENTS = listOf(
            "CREATE TABLE IF NOT EXISTS core_sessions (id TEXT PRIMARY KEY, start_time INTEGER, partial_id INTEGER, " +
                "background INTEGER, duration_micros INTEGER DEFAULT 0, metadata TEXT, app_token TEXT, os TEXT, " +
                "user_id TEXT, sr_enabled INTEGER DEFAULT 1, sr_evaluated INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS session_replay_metadata (suuid TEXT PRIMARY KEY, start_time INTEGER, partial_id INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_ui_traces (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, name TEXT, title TEXT, start_time INTEGER, duration INTEGER, hangs_duration INTEGER, create_duration INTEGER, battery_level INTEGER, power_save_mode INTEGER, orientation TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_ui_loading (id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, start_time INTEGER, duration INTEGER, attributes TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_compose_spans (span_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, composable_name TEXT, spans TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_app_flows (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, start_time_stamp_mu INTEGER, start_time_mu INTEGER, end_time_mu INTEGER, end_reason INTEGER, is_background INTEGER, state INTEGER NOT NULL DEFAULT 0, first_core_session_id TEXT, app_launch_id TEXT, apm_session_id TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_app_flow_attributes (flow_id INTEGER NOT NULL, key TEXT NOT NULL, value TEXT)",
            "CREATE TABLE IF NOT EXISTS bugs (id INTEGER PRIMARY KEY, external_id TEXT)",
            "CREATE TABLE IF NOT EXISTS feature_flags (key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE IF NOT EXISTS anr_incidents (id TEXT PRIMARY KEY, session_id TEXT, main_thread_data TEXT, threads_data TEXT, state BLOB, screenshots_dir TEXT, non_prominent INTEGER, status INTEGER, version TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_session_meta_data (session_id TEXT PRIMARY KEY, ui_traces_count INTEGER DEFAULT 0, ui_traces_dropped_count INTEGER DEFAULT 0, app_flows_count INTEGER DEFAULT 0, app_flows_dropped_count INTEGER DEFAULT 0, compose_spans_count INTEGER DEFAULT 0, compose_spans_dropped_count INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS apm_webview_traces (id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, url TEXT, position INTEGER, start_time INTEGER, duration INTEGER, partial INTEGER, vitals TEXT)",
        )

        private var helper: InstabugDbHelper? = null
        private var helperContext: Context? = null

        /** The helper over the started app's context, or null before the start. */
        @JvmStatic
        @Synchronized
        fun getInstance(): InstabugDbHelper? {
            // No context means no database, and callers such as DatabaseManager and IBGDbManager
            // treat null as "not started".
            val context = Instabug.getApplicationContext() ?: return null
            // Contexts are compared by identity, so the same context reuses the helper while a new
            // one replaces it.
            if (helperContext !== context) {
                helper = InstabugDbHelper(context)
                helperContext = context
            }
            return helper
        }
    }
}
