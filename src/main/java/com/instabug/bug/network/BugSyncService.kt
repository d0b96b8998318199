/*
 * start reads every stored bug and sends each one as a POST to the bugs endpoint. Each request
 * carries the bug's id and, when one is set, its external id. The request runs on the calling
 * thread, so start does not return until every bug has been tried. A success deletes the bug's
 * row.
 */
package com.instabug.bug.network

import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Endpoints
import com.instabug.library.networkv2.request.Request
import com.instabug.library.networkv2.request.RequestParameter
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.util.InstabugSDKLogger

/**
 * Sends the stored bugs to the backend, each in one request on the calling thread; a sent bug
 * leaves the store, a failed one stays for the next start.
 */
internal class BugSyncService private constructor() {

    /**
     * Without the lock, two concurrent starts could read the same rows and send each bug twice.
     * With it, a second start runs after the first and reads only the rows that remain.
     */
    @Synchronized
    fun start() {
        val store = BugServiceLocator.getBugStore()
        // retrieve returns a list taken before the loop, so bugs stored during the loop wait for
        // the next start.
        store.retrieve().forEach { bug ->
            SessionServiceLocator.networkManager.doRequestOnSameThread(
                REQUEST_TYPE_NORMAL,
                buildRequest(bug),
                object : Request.Callbacks<RequestResponse, Throwable> {
                    override fun onSucceeded(response: RequestResponse?) {
                        store.delete(bug.id)
                    }

                    // The row stays in the store, so this bug is sent again on the next start.
                    override fun onFailed(error: Throwable?) {
                        InstabugSDKLogger.e(TAG, "Failed to sync bug ${bug.id}", error)
                    }
                })
        }
    }

    /**
     * When the external id is null, the parameter is left out entirely rather than sent as null.
     */
    private fun buildRequest(bug: Bug): Request =
        Request.Builder()
            .method("POST")
            .endpoint(Endpoints.BUGS)
            .addParameter(RequestParameter("id", bug.id))
            .apply { bug.externalId?.let { addParameter(RequestParameter("external_id", it)) } }
            .build()

    companion object {
        private const val TAG = "IBG-BR"
        private const val REQUEST_TYPE_NORMAL = 1

        // Created on first use; the constructor is private, so this is the only instance.
        val instance: BugSyncService by lazy { BugSyncService() }
    }
}
