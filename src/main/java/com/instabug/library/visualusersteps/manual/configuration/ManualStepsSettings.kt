/*
 * A single boolean switch, read by isEnabled and written by setEnabled.
 */
package com.instabug.library.visualusersteps.manual.configuration

interface ManualStepsSettings {
    fun isEnabled(): Boolean
    fun setEnabled(enabled: Boolean)
}
