/*
 * Checks that the manual_screenshot feature flag gates the manual steps captor, and that a second
 * capture right after the first is throttled. A built activity gives a current screen, and the
 * shared steps list is cleared first.
 */
package com.instabug.library.visualusersteps.manual

import android.app.Activity
import com.instabug.library.*
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ManualStepsCaptorTest {
    @Test
    fun theFlagGatesTheCaptorAndTheThrottleDropsASecondCall() {
        Instabug.start(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(Activity::class.java).setup()
        val steps = CoreServiceLocator.visualUserStepsCaptor.steps.apply { clear() }

        // With the flag off, the call records nothing and only logs.
        FeaturesResponseDispatcher.dispatch(JSONObject("""{"manual_screenshot":false}"""))
        CoreServiceLocator.manualStepsCaptor.duplicateCurrentParent()
        assertEquals(emptyList<String>(), steps)
        assertLogged("captured as the feature seems to be disabled")

        FeaturesResponseDispatcher.dispatch(JSONObject("""{"manual_screenshot":true}"""))
        CoreServiceLocator.manualStepsCaptor.duplicateCurrentParent()
        // This second call within one second is dropped, leaving one step named for the activity
        // class.
        CoreServiceLocator.manualStepsCaptor.duplicateCurrentParent()
        assertEquals(listOf(Activity::class.java.name), steps)
        assertLogged("multiple times within 1 sec interval")
    }
}
