package com.instabug.commons.utils

import com.instabug.library.SpansCacheDirectory
import com.instabug.library.featuresflags.mappers.asJsonObject
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.model.State
import com.instabug.library.settings.SettingsManager
import org.json.JSONArray
import java.io.File

/**
 * Repro modes per report type: 0 turns repro off, 1 keeps the steps only, and anything higher also
 * captures screenshots.
 */
private const val REPRO_MODE_OFF = 0
private const val REPRO_MODE_STEPS_ONLY = 1

/**
 * Null when there is no repro configuration yet or it has no entry for the report type.
 */
private fun reproModeOf(reportType: Int): Int? =
    SettingsManager.getInstance().reproConfigurations?.modesMap?.get(reportType)

/** Adds to the state the data the SDK holds beside it: the saved feature flags. */
internal fun State?.modifyWithHubData() {
    this ?: return
    // Left null when the cache returns no flags, so an earlier value is overwritten.
    featureFlags = CoreServiceLocator.featureFlagsService.fetchCachedFlags(0f)
        ?.let { flags -> JSONArray(flags.map(IBGFeatureFlag::asJsonObject)).toString() }
}

/** Drops the repro steps when the repro mode of [reportType] is off. */
internal fun State?.dropReproStepsIfNeeded(reportType: Int) {
    // A missing mode (null) keeps the steps; only an explicit off removes them.
    if (this != null && reproModeOf(reportType) == REPRO_MODE_OFF) visualUserSteps = null
}

/** The session's repro screenshots, when the repro mode of [reportType] captures them. */
internal fun State.getScreenshotsDir(spansDir: SpansCacheDirectory, reportType: Int): File? {
    val mode = reproModeOf(reportType) ?: return null
    // Null, 0 and 1 give no directory; for 2 and up the directory must also already exist on disk.
    if (mode <= REPRO_MODE_STEPS_ONLY) return null
    return sessionId?.let(spansDir::getSpanDirectory)?.takeIf(File::exists)
}
