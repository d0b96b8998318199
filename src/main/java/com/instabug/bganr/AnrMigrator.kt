/*
 * Shared types of ANR migration: the migrator contract and its report, the outcome of validating
 * one session directory, the two config switches, and the lookup of a session's trace files.
 */
package com.instabug.bganr

import android.content.Context
import com.instabug.anr.model.AnrIncident
import java.io.File

internal interface AnrMigrator {
    fun migrate(ctx: Context): MigrationReport
}

internal data class MigrationReport(
    val incidents: List<AnrIncident>,
    val migratedSessions: List<String>,
    val anrExitInfoTimestamps: List<Long>
)

/**
 * Both outcomes carry the session's start time and an optional timestamp; only a candidate names
 * its session directory and whether it was non-prominent.
 */
internal sealed class ValidationResult {
    abstract val startTime: Long
    abstract val timestamp: Long?

    data class IncidentCandidate(
        val sessionDirectory: File,
        override val startTime: Long,
        val isNonProminent: Boolean,
        override val timestamp: Long?
    ) : ValidationResult()

    /**
     * The session was validated, but it produced no incident to migrate.
     */
    class NoIncidentResult(override val startTime: Long, override val timestamp: Long?) : ValidationResult()
}

internal interface ConfigurationsProvider {
    /** Governs non-prominent (background) incidents. */
    fun isEnabled(): Boolean

    /** Governs prominent (foreground or visible) incidents. */
    fun isMigrationEnabled(): Boolean
}

internal object AnrTraceFinder {
    private const val BASELINE_TRACE = "trace-bl.txt"
    private const val VALIDATED_TRACE = "trace-vld.txt"

    /**
     * Returns the file only when it exists on disk; otherwise the result is null.
     */
    fun findBaselineTrace(dir: File): File? = File(dir, BASELINE_TRACE).takeIf(File::exists)

    fun findValidatedTrace(dir: File): File? = File(dir, VALIDATED_TRACE).takeIf(File::exists)
}
