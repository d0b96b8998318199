/*
 * Holds a settable flag for whether this launch counts as cold.
 */
package com.instabug.library.sessionreplay.configurations

interface ColdLaunchProvider {
    fun isColdLaunch(): Boolean
    fun setColdLaunch(coldLaunch: Boolean)
}
