package com.instabug.apm.cache.model

/**
 * A screen-loading span of a UI trace (microseconds), with its extra timings by name.
 */
class ScreenLoadingTrace {
    var startTime: Long = 0
    var duration: Long = 0
    val attributes: MutableMap<String, Long> = linkedMapOf()

    /**
     * A name already present gets the new timing; insertion order of new names is kept.
     */
    fun addAttributes(attributes: Map<String, Long>) {
        this.attributes.putAll(attributes)
    }
}
