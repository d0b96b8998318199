package com.instabug.library.core

import android.content.Context
import android.os.Build
import android.util.Base64
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.encryption.EncryptionManager
import com.instabug.library.settings.SettingsManager
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Core services the features call: error reports, locale, feature states and file encryption.
 */
object InstabugCore {

    /**
     * The host app's choice per feature; a feature never set reads as disabled.
     */
    private val featuresEnabled = ConcurrentHashMap<String, Boolean>()

    @JvmStatic
    fun reportError(throwable: Throwable, message: String) {
        IBGDiagnostics.reportNonFatal(throwable, message)
    }

    @JvmStatic
    fun isV3SessionEnabled(): Boolean = SettingsManager.getInstance().isV3SessionEnabled

    @JvmStatic
    fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

    /** A feature is available unless the backend turned it off (see SettingsManager). */
    @JvmStatic
    fun isFeatureAvailable(feature: String): Boolean =
        SettingsManager.getInstance().isFeatureAvailable(feature)

    /** A feature is enabled once the host app enabled it and it is available. */
    @JvmStatic
    fun isFeatureEnabled(feature: String): Boolean =
        featuresEnabled[feature] == true && isFeatureAvailable(feature)

    @JvmStatic
    fun setFeatureEnabled(feature: String, enabled: Boolean) {
        featuresEnabled[feature] = enabled
    }

    /**
     * Below Android M the app's files are not encrypted at rest, so the file's bytes are replaced
     * by their encrypted Base64 form.
     */
    @JvmStatic
    fun encryptBeforeMarshmallow(path: String) {
        // M and up return before the file is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return
        val file = File(path)
        // The whole file is read into memory, and a missing file throws from readBytes. When
        // encryption fails (null), the file keeps its plain bytes.
        EncryptionManager.encryptWithStaticKey(Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            ?.let { file.writeText(it) }
    }
}
