/*
 * Builds one POST upload for a session part, with metadata fields as parameters and a single
 * chosen file.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.networkv2.request.Request
import com.instabug.library.networkv2.request.RequestParameter
import java.io.File

/** Builds the multipart upload of one file of a session, or null when the file is missing. */
internal object SessionRequestBuilder {
    fun build(
        session: Pair<SRSessionMetadata, SessionDirectory>,
        fileSelector: (SessionDirectory) -> File,
        endpoint: String,
    ): Request? {
        val (metadata, directory) = session
        // fileSelector decides which file of the directory goes up, so one builder serves
        // different uploads. A file that does not exist gives null, and no request is built.
        val file = fileSelector(directory).takeIf(File::exists) ?: return null
        return Request.Builder()
            .endpoint(endpoint)
            .method("POST")
            .addParameter(RequestParameter("session_id", metadata.id))
            .addParameter(RequestParameter("start_time", metadata.startTime))
            .addParameter(RequestParameter("partial_id", metadata.partialId.toLong()))
            .fileToUpload("file", file)
            .build()
    }
}
