/*
 * Checks how the network_config block of a features response is handled. The block is sent through
 * FeaturesResponseDispatcher and stored in the core preferences. It is then read back through
 * InternalCore and the configuration provider, and reported to a features-state listener. The
 * listener set in start collects every CoreFeaturesState, and it is removed after each test. A
 * response without network_config sets all three settings back to false and removes the stored
 * percentage feature.
 */
package com.instabug.library.networkinterception

import com.instabug.library.*
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.internal.crossplatform.CoreFeaturesState
import com.instabug.library.internal.crossplatform.InternalCore
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.percentagefeatures.PercentageFeature
import com.instabug.library.percentagefeatures.isEnabled
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class NetworkInterceptionConfigTest {
    // Filled by the listener in the order in which states are reported.
    private val states = mutableListOf<CoreFeaturesState>()
    private val enabledConfig =
        """{"network_config":{"w3c_external_trace_id_enabled":0.5,"w3c_generated_header":true,"w3c_caught_header":false}}"""

    @Before
    fun start() {
        Instabug.start(RuntimeEnvironment.getApplication())
        InternalCore._setFeaturesStateListener { states.add(it) }
    }

    @After
    fun removeListener() = InternalCore._setFeaturesStateListener(null)

    @Test
    fun networkConfigIsStoredReadBackAndDispatched() {
        FeaturesResponseDispatcher.dispatch(JSONObject(enabledConfig))
        // One dispatch reports exactly one state, with the three flags in the order the config
        // gives them.
        assertEquals(listOf(CoreFeaturesState(true, true, false)), states)
        val stored = CoreServiceLocator.getCoreSharedPreferences()!!
        assertTrue(stored.getBoolean("GENERATED_W3C_ATTACHING_AVAILABLE", false))
        // The percentage is stored as a serialized PercentageFeature string and restored with
        // deserialize; isEnabled holds for this 0.5 feature.
        val feature = PercentageFeature().apply { deserialize(stored.getString("W3C_EXTERNAL_TRACE_ID_AVAILABLE", null)!!) }
        assertTrue(feature.percentage == 0.5 && feature.isEnabled())
        // Feature ids 1 to 4 are asked synchronously: 1 and 2 read true, 3 and 4 false.
        assertEquals(listOf(true, true, false, false), (1..4).map { InternalCore._isFeatureEnabled(it) })
        val answer = LinkedBlockingQueue<Boolean>()
        // The callback form of the same query is read through a queue with a 5 s limit, so it
        // passes whichever thread answers.
        InternalCore._isFeatureEnabled(1) { answer.add(it) }
        assertEquals(true, answer.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun withoutNetworkConfigEverySettingGoesBackToItsDefault() {
        FeaturesResponseDispatcher.dispatch(JSONObject(enabledConfig))
        FeaturesResponseDispatcher.dispatch(JSONObject("{}"))
        // last() is taken because the first dispatch also reported a state.
        assertEquals(CoreFeaturesState(false, false, false), states.last())
        assertFalse(NetworkInterceptionServiceLocator.configurationProvider.isW3CNetworkExternalTraceIdEnabled)
        assertFalse(CoreServiceLocator.getCoreSharedPreferences()!!.contains("W3C_EXTERNAL_TRACE_ID_AVAILABLE"))
    }
}
