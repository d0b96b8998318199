package com.instabug.library.settings

/** The repro steps modes the host app chose, by repro type. */
data class ReproConfigurations(val modesMap: Map<Int, Int>)
