package com.instabug.library.sessionV3.sync

import com.instabug.apm.di.ApmServiceLocator
import com.instabug.library.InstabugNetworkJob
import com.instabug.library.networkv2.INetworkManager
import com.instabug.library.networkv2.RequestException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Endpoints
import com.instabug.library.networkv2.request.Request
import com.instabug.library.networkv2.request.RequestParameter
import com.instabug.library.sessionV3.cache.SessionCacheManager
import com.instabug.library.sessionV3.model.V3SessionSyncResult
import com.instabug.library.util.extenstions.logError
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the finished core sessions that session replay has decided on to the backend, each with
 * its APM data; one whose APM data is not ready waits for a later run. A sent batch is removed
 * and announced as Synced; one the backend refuses (4xx) is removed and announced as Dropped;
 * any other failure keeps it for the next run.
 */
class V3SessionSyncJob(
    private val networkManager: INetworkManager,
    private val cacheManager: SessionCacheManager
) : InstabugNetworkJob() {

    override fun start() {
        // The sync runs inside the job queue under the name "v3-sessions".
        enqueueJob("v3-sessions") { syncSessions() }
    }

    private fun syncSessions() {
        // An empty batch sends nothing.
        val sessions = cacheManager.querySessionsReadyToSync().filter(ApmServiceLocator::addSessionData)
            .takeIf { it.isNotEmpty() } ?: return
        // The ids are taken before sending, so the callbacks act on exactly this batch.
        val ids = sessions.map { it.getString("id") }
        val request = Request.Builder()
            .method("POST")
            .endpoint(Endpoints.V3_SESSIONS)
            .addParameter(RequestParameter("sessions", JSONArray(sessions)))
            .build()
        // Type 1 is a plain POST with the sessions as a JSON body. Running on this thread keeps
        // the callbacks within the job.
        networkManager.doRequestOnSameThread(1, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                cacheManager.delete(ids)
                V3SessionSyncResultEventBus.post(V3SessionSyncResult.Synced(ids))
            }

            override fun onFailed(error: Throwable?) {
                "Failed to sync ${ids.size} sessions".logError(error)
                // 5xx answers, timeouts and missing-URL failures leave the rows for the next run.
                if (error is RequestException && error.responseCode in 400..499) {
                    cacheManager.delete(ids)
                    V3SessionSyncResultEventBus.post(V3SessionSyncResult.Dropped(ids))
                }
            }
        })
    }
}

/**
 * Puts each row as a nested JSON object, keeping the rows in order.
 */
private fun JSONArray(objects: List<JSONObject>) = JSONArray().apply { objects.forEach { put(it) } }
