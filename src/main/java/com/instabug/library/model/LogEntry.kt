package com.instabug.library.model

/** One SDK log line to be kept on disk. */
class LogEntry(val tag: String, val message: String, val threadName: String, val time: Long)
