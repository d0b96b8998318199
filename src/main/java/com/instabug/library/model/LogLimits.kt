package com.instabug.library.model

/** Disk logs limits: level 0 is off, 2 verbose; sizes in bytes. */
class LogLimits(val logLevel: Int, val fullLogSize: Long, val nearFullLogSize: Long)
