/*
 * Frustrating-experience events are handed on through this single callback.
 */
package com.instabug.bug.proactivereporting

import com.instabug.library.frustratingexperience.FrustratingExperienceEvent

internal interface FrustratingExperienceHandler {
    fun onEvent(event: FrustratingExperienceEvent)
}
