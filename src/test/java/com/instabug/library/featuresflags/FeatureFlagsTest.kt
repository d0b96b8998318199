/*
 * Checks the feature flags service: trimming of keys and values, key validation, the store limit,
 * and the backend mode that turns the service off. The setup starts the library, sets mode 1 with
 * a limit of 3 and clears any stored flags. Mode and limit are changed only through features
 * responses passed to the dispatcher.
 */
package com.instabug.library.featuresflags

import com.instabug.library.*
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.featuresflags.mappers.asJsonObject
import com.instabug.library.featuresflags.mappers.featuresFlagsAsExperiments
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {
    private val service = CoreServiceLocator.featureFlagsService

    private fun configure(config: String) = FeaturesResponseDispatcher.dispatch(JSONObject("""{"feature_flags":$config}"""))

    @Before
    fun start() {
        Instabug.start(RuntimeEnvironment.getApplication())
        configure("""{"mode":1,"limit":3}""")
        service.clearFeatureFlags()
    }

    @Test
    fun savesTrimmedFlagsAndKeysAndTrimsToTheStoreLimit() {
        // Keys and values are trimmed, and saveFeatureFlagKeys stores a key with a null value.
        // Saving "old" again replaces its value and places it after the others, giving the order
        // dark, exp, old.
        service.saveFeatureFlags(IBGFeatureFlag(" old ", "x"), IBGFeatureFlag(" dark ", " on "))
        service.saveFeatureFlagKeys(" exp ")
        service.saveFeatureFlags(IBGFeatureFlag("old", "y"))
        assertEquals(
            listOf(IBGFeatureFlag("dark", "on"), IBGFeatureFlag("exp", null), IBGFeatureFlag("old", "y")),
            service.fetchCachedFlags(0f)
        )
        // With the limit lowered to 2, "dark" is dropped and exp and old remain. As experiments, a
        // null-valued flag shows as its key and the others as "key -> value".
        configure("""{"mode":1,"limit":2}""")
        val flags = JSONArray(service.fetchCachedFlags(0f)!!.map { it.asJsonObject() })
        assertEquals(listOf("exp", "old -> y"), featuresFlagsAsExperiments(flags))
    }

    @Test
    fun rejectsLongAndEmptyKeysAndModeZeroMakesEveryCallALoggedNoOp() {
        val longKey = "k".repeat(71)
        // A 71-character key and a blank key are rejected with log messages, while a 70-character
        // value is kept.
        service.saveFeatureFlags(IBGFeatureFlag(longKey, "v"), IBGFeatureFlag("  ", "v"), IBGFeatureFlag("ok", "v".repeat(70)))
        assertEquals(listOf("ok"), service.fetchCachedFlags(0f)!!.map { it.key })
        assertLogged("Feature Flag $longKey wasn’t added. Max allowed")
        assertLogged("Feature Flag with empty key wasn’t added.")

        // In mode 0, saving and clearing do nothing and fetching returns null.
        configure("""{"mode":0}""")
        service.saveFeatureFlags(IBGFeatureFlag("new", null))
        service.clearFeatureFlags()
        assertNull(service.fetchCachedFlags(0f))
        assertLogged("Feature flags mode is disabled from BE")
        configure("""{"mode":1}""")
        // Back in mode 1, "ok" is still there, which shows the clear in mode 0 never ran.
        assertEquals(listOf("ok"), service.fetchCachedFlags(0f)!!.map { it.key })
    }
}
