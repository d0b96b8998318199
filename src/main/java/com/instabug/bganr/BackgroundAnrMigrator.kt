/*
 * Turns leftover session cache directories into cached ANR incidents by matching each session with
 * exit info from the platform. migrate reads each old session's start time from its session file
 * name. Sessions without one get their baseline trace renamed to trace-mig.txt and are dropped,
 * and the rest are walked from newest to oldest. validateSession picks an exit info, writes its
 * trace over the baseline file and renames that file, and migrateSession builds and caches an
 * AnrIncident from the validated trace and the session's serialized State. The shared
 * lastProcessedAnrTimestamp limits each session's search to exit infos older than the newer
 * session handled before it.
 */
package com.instabug.bganr

import android.content.Context
import com.instabug.anr.cache.AnrCache
import com.instabug.anr.model.AnrIncident
import com.instabug.bganr.ValidationResult.IncidentCandidate
import com.instabug.bganr.ValidationResult.NoIncidentResult
import com.instabug.commons.ExitInfoExtractor
import com.instabug.commons.ReasonableInfo
import com.instabug.commons.hasValidTrace
import com.instabug.commons.isProminent
import com.instabug.commons.isValid
import com.instabug.commons.caching.CrashesCacheDir
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.commons.snapshot.rename
import com.instabug.commons.utils.dropReproStepsIfNeeded
import com.instabug.commons.utils.getScreenshotsDir
import com.instabug.commons.utils.modifyWithHubData
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.model.State
import java.io.File
import java.io.ObjectInputStream

/**
 * Migrates background ANR incidents from the cache directories of old sessions.
 */
internal class BackgroundAnrMigrator(
    private val crashesCacheDir: SessionCacheDirectory,
    private val exitInfoExtractor: ExitInfoExtractor,
    private val reproScreenshotsDir: SpansCacheDirectory,
    private val configurationsProvider: ConfigurationsProvider
) : AnrMigrator {
    /**
     * The report always lists the names of all old session directories, and on any failure it
     * carries no incidents and no timestamps.
     */
    override fun migrate(ctx: Context): MigrationReport {
        val sessionsDirs = crashesCacheDir.oldSessionsDirectories

        return runCatching {
            // Starts at Long.MAX_VALUE so the newest session accepts any exit info. With sessions
            // that started at 300 and 100, the first session accepts any info, and the second then
            // only accepts infos older than 300.
            var lastProcessedAnrTimestamp = Long.MAX_VALUE
            val anrExitInfoTimestamps = mutableListOf<Long>()
            // sortedByDescending collects every session before emitting any. After that, the later
            // stages run one session at a time, so each validateSession call sees the start time
            // stored by the previous session.
            val incidents = sessionsDirs.asSequence()
                .map(::toDirAndStartTime)
                .onEach(::markAsMigratedIfNoStartTime)
                // Filter out sessions that have no start time, so we can't read exit info for them
                .filterNot { (_, startTime) -> startTime == null }
                // Order from the new to the older
                .sortedByDescending { (_, startTime) -> startTime }
                .onEach { (sessionDirectory, _) -> logVerbose("ANRs-V2 -> Processing session ${sessionDirectory.name}") }
                .map { dirAndStartTime -> validateSession(ctx, dirAndStartTime, lastProcessedAnrTimestamp) }
                .onEach { result -> lastProcessedAnrTimestamp = result.startTime }
                .onEach {
                    // Timestamps come from every validation result, including a NoIncidentResult
                    // that kept a timestamp after validation failed.
                    it.timestamp?.let(anrExitInfoTimestamps::add)
                }
                .filterIsInstance<IncidentCandidate>()
                .mapNotNull { result -> migrateSession(ctx, result) }
                // Consume the sequence
                .toList()

            MigrationReport(incidents, sessionsDirs.map(File::getName), anrExitInfoTimestamps)
        }.getOrReportError(
            MigrationReport(
                emptyList(),
                sessionsDirs.map(File::getName),
                emptyList()
            ),
            "Failed to migrate Background ANRs",
            false
        )
    }

    private fun migrateSession(
        ctx: Context,
        result: IncidentCandidate
    ): AnrIncident? {
        val (sessionDirectory, _, isNonProminent) = result
        // A missing validated trace, or an error while looking for it, skips the session without
        // building an incident.
        val tracePath = runCatching { AnrTraceFinder.findValidatedTrace(sessionDirectory) }
            .getOrReportError(null, "ANRs-V2 -> Error while searching for validated trace file")
            ?: return null
        // A non-prominent incident needs isEnabled(), and a prominent one needs
        // isMigrationEnabled(). Otherwise null is returned and the trace keeps its name.
        return if (isEnabledFor(isNonProminent) || isMigrationAllowed(isNonProminent)) {
            runCatching {
                val state = readState(sessionDirectory)
                state.modifyWithHubData()
                state.dropReproStepsIfNeeded(16)
                // state is null when no snapshot could be read, and then no screenshots directory
                // is looked up.
                val screenshotsDir = state?.getScreenshotsDir(reproScreenshotsDir, 16)
                val anrIncident =
                    AnrIncident.Builder().build(ctx, tracePath.inputStream(), state, IncidentMetadata.Factory.create(), sessionDirectory.name, screenshotsDir, isNonProminent)
                anrIncident?.let {
                    it.status = 1
                    // The trace is renamed only when the builder returned an incident. A thrown
                    // error renames it in onFailure below.
                    tracePath.rename("trace-mig.txt")
                    it.version = "v2"
                    AnrCache.cache(it)
                    logVerbose("ANRs-V2 -> Session ${sessionDirectory.name} migrated")
                }
                anrIncident
            }.onFailure {
                tracePath.rename("trace-mig.txt")
            }.getOrReportError(null, "ANRs-V2 -> Error while creating Anr incident.")
        } else null
    }

    /**
     * Prefers the current snapshot file over the old one, and returns null when neither exists.
     */
    private fun findStateSnapshot(sessionDirectory: File): File? {
        val actualSnapshotFile = StateSnapshotCaptor.getSnapshotFile(sessionDirectory)
        if (actualSnapshotFile.exists()) return actualSnapshotFile

        val oldSnapshotFile = StateSnapshotCaptor.getOldSnapshotFile(sessionDirectory)
        if (oldSnapshotFile.exists()) return oldSnapshotFile

        // No snapshot files found
        return null
    }

    /**
     * The start time is the number after "-sst" in the session file name. A name ending in
     * "-sst12345" gives 12345, and a missing file or a suffix that isn't a plain number gives
     * null.
     */
    private fun toDirAndStartTime(sessionDirectory: File): Pair<File, Long?> {
        return runCatching {
            sessionDirectory to CrashesCacheDir.findSessionFile(sessionDirectory)
                ?.name
                ?.substringAfter("-sst")
                ?.toLongOrNull()
        }.getOrReportError(sessionDirectory to null, "ANRs-V2 -> Couldn't extract session start time")
    }

    private fun validateSession(
        ctx: Context,
        dirAndStartTime: Pair<File, Long?>,
        lastAnrSourceTimestamp: Long
    ): ValidationResult {
        val (sessionDirectory, startTime) = dirAndStartTime
        // Without a baseline trace the session yields no incident. requireNotNull holds here
        // because sessions without a start time were filtered out before this call.
        val baselineTracePath = runCatching { AnrTraceFinder.findBaselineTrace(sessionDirectory) }
            .getOrReportError(null, "ANRs-V2 -> Error while searching for baseline file")
            ?: return NoIncidentResult(requireNotNull(startTime), null)

        var recentTimestamp: Long? = null
        return runCatching<ValidationResult> {
            val recentReasonableInfo =
                exitInfoExtractor.extract(ctx, requireNotNull(startTime)).infos.let { infos ->
                    logVerbose("ANRs-V2 -> Reasonable Info for session ${sessionDirectory.name} $infos")
                    // Takes the last info, in the extractor's order, whose timestamp is older than
                    // the window. It is kept only if it is valid and its trace passes the check
                    // while being copied.
                    infos.lastOrNull { info ->
                        info.timestamp < lastAnrSourceTimestamp
                    }.also { info ->
                        logVerbose("ANRs-V2 -> Prominent info for session ${sessionDirectory.name} $info")
                    }?.takeIf { info ->
                        // Validate if it should be an incident or not
                        info.isValid() &&
                            copyTraceAndValidate(baselineTracePath, info)
                    }
                }
            // Stored outside runCatching so that if a later step throws, the fallback
            // NoIncidentResult still carries this timestamp to migrate.
            recentTimestamp = recentReasonableInfo?.timestamp

            if (recentReasonableInfo != null) {
                logVerbose("ANRs-V2 -> An incident detected for session ${sessionDirectory.name}")
                // A validated session keeps its baseline trace under trace-vld.txt, and
                // migrateSession later renames it to trace-mig.txt.
                baselineTracePath.rename("trace-vld.txt")
                IncidentCandidate(
                    sessionDirectory,
                    startTime,
                    isNonProminent = !recentReasonableInfo.isProminent(),
                    timestamp = recentTimestamp
                )
            } else {
                logVerbose("ANRs-V2 -> No incidents detected for session ${sessionDirectory.name}")
                // Without a matching info the trace is marked as migrated, and the result carries
                // no timestamp.
                baselineTracePath.rename("trace-mig.txt")
                NoIncidentResult(startTime, null)
            }
        }.runOrReportError("ANRs-V2 -> Couldn't validate session")
            .onFailure { baselineTracePath.rename("trace-mig.txt") }
            .getOrDefault(NoIncidentResult(requireNotNull(startTime), recentTimestamp))
    }

    // Writes the trace provided by the exit info into the given file while validating it
    private fun copyTraceAndValidate(traceFile: File, info: ReasonableInfo): Boolean {
        // The exit info's trace stream is copied over traceFile, replacing its contents. The
        // Boolean from hasValidTrace decides whether the info counts.
        return info.hasValidTrace { traceInput ->
            traceFile.outputStream().use { traceInput.copyTo(it) }
        }
    }

    /**
     * Returns null when no snapshot exists, when deserialization throws, or when the stored object
     * is not a State.
     */
    private fun readState(sessionDirectory: File): State? {
        return findStateSnapshot(sessionDirectory)?.let { snapshotFile ->
            runCatching {
                ObjectInputStream(snapshotFile.inputStream()).use {
                    it.readObject() as? State
                }
            }.getOrReportError(null, "Error while reading serialized file.")
        }
    }

    private fun markAsMigratedIfNoStartTime(dirAndStartTime: Pair<File, Long?>) {
        runCatching {
            val (sessionDirectory, startTime) = dirAndStartTime
            // Sessions that have a start time are left alone. This return leaves the whole
            // function, because runCatching is inline.
            if (startTime != null) return
            AnrTraceFinder.findBaselineTrace(sessionDirectory)?.rename("trace-mig.txt")
            logVerbose("ANRs-V2 -> Session ${sessionDirectory.name} marked as migrated (no start time available)")
        }.runOrReportError("ANRs-V2 -> Couldn't mark timeless session as migrated")
    }
    /**
     * Used only for non-prominent incidents.
     */
    private fun isEnabledFor(isNonProminent: Boolean): Boolean {
        return isNonProminent && configurationsProvider.isEnabled()
    }
    /**
     * Used only for prominent incidents.
     */
    private fun isMigrationAllowed(isNonProminent: Boolean): Boolean {
        return !isNonProminent && configurationsProvider.isMigrationEnabled()
    }
}
