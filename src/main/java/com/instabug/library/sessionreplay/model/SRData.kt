package com.instabug.library.sessionreplay.model

/** A feature's own data for a session, added to the metadata handed to the host. */
fun interface SRData {
    /**
     * Only adds to the builder; building is left to the caller.
     */
    fun customize(builder: SessionMetadata.Builder)
}
