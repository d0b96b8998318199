package com.instabug.bug.model

/** A bug report, known by its internal id; the external id comes from a host's own tracker. */
internal class Bug(val id: Long, var externalId: String? = null)
