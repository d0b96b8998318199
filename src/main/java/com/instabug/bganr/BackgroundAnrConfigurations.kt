package com.instabug.bganr

import com.instabug.library.internal.sharedpreferences.corePref
import org.json.JSONObject

/**
 * The background-ANR configs the backend sends under [CONFIG_KEY] of the features response, kept
 * in the core preferences. Prominent incidents migrate unless the backend turns it off;
 * non-prominent (background) ones only once it turns them on.
 */
internal object BackgroundAnrConfigurations : ConfigurationsProvider {
    const val CONFIG_KEY = "bg_anr"
    /**
     * The first value is the preference name. The second is also the default used when the backend
     * omits the field.
     */
    private val enabledPair = "bg_anr_enabled" to false
    private val migrationEnabledPair = "bg_anr_migration_enabled" to true

    private var enabled by corePref(enabledPair)
    private var migrationEnabled by corePref(migrationEnabledPair)

    override fun isEnabled(): Boolean = enabled

    override fun isMigrationEnabled(): Boolean = migrationEnabled

    /** A null config changes nothing; a missing key gives its default. */
    fun handle(json: JSONObject?) {
        json ?: return
        // A response missing a key resets it to the default, not to the last stored value.
        enabled = json.optBoolean("enabled", enabledPair.second)
        migrationEnabled = json.optBoolean("migration_enabled", migrationEnabledPair.second)
    }
}
