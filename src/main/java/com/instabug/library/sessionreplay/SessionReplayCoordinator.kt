/*
 * Records session replay alongside v3 sessions: it reacts to core SDK events, fetched and runtime
 * feature configurations, and sync results by starting, ending, finalizing, syncing or deleting SR
 * sessions. Public entry points and event callbacks post their work to the executor under
 * EXECUTION_QUEUE, so fields such as sessionCompositeId, runningSessionFuture and syncSubscription
 * are read and written from those tasks. A foreground v3 start captures featureEnabled and calls
 * startNewSession, which sets the composite id, span id and log queue size, finalizes older
 * running sessions, inserts a RUNNING record and starts the network job. A v3 finish waits on the
 * pending log future before clearing that state. Sync results either advance stored sessions
 * toward upload or delete them.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent.V3Session.V3SessionFinished
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent.V3Session.V3StartedInForeground
import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.model.v3Session.IBGSessionMapper
import com.instabug.library.sessionV3.manager.V3SessionManager
import com.instabug.library.sessionV3.model.V3SessionSyncResult
import com.instabug.library.sessionreplay.configurations.FeatureConfigurations
import com.instabug.library.sessionreplay.monitoring.MonitoringErrorEvent
import com.instabug.library.sessionreplay.monitoring.MonitoringStateEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.reportIfFailure
import io.reactivex.disposables.Disposable
import java.util.concurrent.Callable
import java.util.concurrent.Future

/**
 * Subscribes to core SDK events; every collaborator is taken from the dependencies bundle once, at
 * construction.
 */
internal class SessionReplayCoordinator(dependencies: SessionReplayDependencies) : Subscriber<IBGSdkCoreEvent> {

    /**
     * Set to "<startTime>-<partialId>" when a session starts, so a start time of 12345 and a
     * partial id of 7 give "12345-7". It is null when no session is running, which makes
     * buildSessionUrl return null.
     */
    private var sessionCompositeId: String? = null

    // Feature state captured when the current session started
    private var featureEnabled: Boolean = false
    /**
     * Pending log work handed in by setPendingLog; endRunningSession blocks on it before clearing
     * session state, then resets it to null.
     */
    private var runningSessionFuture: Future<*>? = null


    private val spanManager = dependencies.spanManager
    private val networkJob = dependencies.networkJob
    private val logQueue = dependencies.logQueue
    private val executor = dependencies.executor
    private val sessionStore = dependencies.sessionStore
    private val fileOperation = dependencies.fileOperation
    private val featureConfigs = dependencies.featureConfigurations
    private val capturingProxy = dependencies.capturingProxy
    private var sessionMonitor = dependencies.sessionMonitor
    private val syncState = dependencies.syncState
    private var syncResultBus = dependencies.syncResultBus
    private val sessionPreparer = dependencies.sessionPreparer
    /**
     * Non-null while subscribed to the sync result bus; subscribeToSyncBus checks it to avoid a
     * second subscription, and unsubscribeFromSyncBus disposes of it and clears it.
     */
    private var syncSubscription: Disposable? = null

    /**
     * Subscribes only if the feature and v3 sessions are both enabled at construction; later
     * changes go through handleFeatureConfigChanges.
     */
    init {
        if (featureConfigs.isEnabled() && InstabugCore.isV3SessionEnabled()) {
            subscribeToSyncBus()
        }
    }

    /**
     * Returns null without a link prefix or without a running session; otherwise prefix P and id
     * "12345-7" give "P/12345-7?utm_source=sdk".
     */
    private fun buildSessionUrl(): String? {
        val developerUrl = featureConfigs.getSessionLinkPrefix() ?: return null
        val localSessionCompositeId = sessionCompositeId ?: return null
        return String.format("%s/%s?utm_source=sdk", developerUrl, localSessionCompositeId)
    }

    private fun createSessionRecord(started: V3StartedInForeground): SRSessionMetadata {
        return SRSessionMetadata(
            started.uuid,
            started.startTime,
            started.partialId,
            "RUNNING"
        )
    }

    /**
     * Deletes every stored session one at a time, each through deleteSession.
     */
    private fun deleteAllSessions() {
        sessionStore.queryAll().map { it.id }.forEach { deleteSession(it) }
    }

    private fun deleteSession(srSessionId: String) {
        // get() blocks until the directory deleter finishes; if it throws, the store record is
        // left in place.
        spanManager.execute(SessionDirectoryDeleter(srSessionId)).get()
        sessionStore.delete(srSessionId)
    }

    // Marks running SR sessions that don't belong to the current v3 session as offline
    private fun finalizeOldSessions() {
        // Failures are sent to the monitor as an error event and passed to reportIfFailure instead
        // of being rethrown, so callers such as startNewSession carry on.
        runCatching {
            "== Finalizing old sessions".logVerbose(TAG)
            val runningSessionIds = sessionStore.queryByStates("RUNNING")
                .map { it.id }
            val v3SessionId = V3SessionManager.currentSession?.id
            // The session whose id equals the current v3 session id stays RUNNING; with no v3
            // session the id is null, so every RUNNING session is moved.
            val srSessionsToMove = runningSessionIds.filterNot { it == v3SessionId }
            spanManager.execute(
                SessionDirectoriesOperation(
                    sessionsIds = srSessionsToMove,
                    operation = fileOperation
                )
            )
                .get()?.map { it.sessionId }
                ?.forEach {
                    sessionStore.changeState(it, "OFFLINE")
                }
        }.onFailure {
            sessionMonitor.handleEvent(
                MonitoringErrorEvent(it)
            )
        }.reportIfFailure("Error finalizing old SR sessions")
    }


    /**
     * Repro modes from settings, when present, are applied to the configs before the capturing
     * proxy re-evaluates them, so capturing reflects both.
     */
    private fun applyReproConfigurations() {
        SettingsManager.getInstance().reproConfigurations?.modesMap?.let { reproModes ->
            featureConfigs.handle(reproModes)
        }
        capturingProxy.evaluate(featureConfigs)
    }

    /**
     * Runs after a fetch or a runtime change has updated the configs. The monitor receives
     * featureEnabled as captured at the last foreground start, while the branch below uses the
     * current isEnabled value.
     */
    private fun handleFeatureConfigChanges() {
        "== Handling feature configuration changes".logVerbose(TAG)

        applyReproConfigurations()
        sessionMonitor.handleEvent(
            MonitoringStateEvent(featureConfigs, featureEnabled)
        )
        val isFeatureEnabled = featureConfigs.isEnabled()
        syncState.notifyListeners(isFeatureEnabled)
        val isV3Disabled = !InstabugCore.isV3SessionEnabled()
        // When enabled with v3 on, it subscribes and tries to start a session; otherwise it drops
        // session state, shuts the monitor down, deletes every stored session and unsubscribes.
        if (isFeatureEnabled && !isV3Disabled) {
            subscribeToSyncBus()
            startSessionIfPossible()
        } else {
            "== Feature is disabled, cleansing old files".logVerbose(TAG)
            sessionCompositeId = null
            spanManager.setCurrentSpanId(null)
            logQueue.clear()
            sessionMonitor.shutdown()
            deleteAllSessions()
            unsubscribeFromSyncBus()
        }
    }

    /**
     * Called from a queued onNewEvent task. Blocking on the pending log future first lets logs for
     * the ending session finish before the composite id, log queue and span id are cleared in a
     * further queued task.
     */
    private fun endRunningSession() {
        "Running session ended, waiting on pending logs".logVerbose(TAG)
        runningSessionFuture?.get()
        runningSessionFuture = null

        executor.execute(EXECUTION_QUEUE) {
            runCatching {
                "Ending running session".logVerbose(TAG)
                sessionCompositeId = null
                logQueue.clear()
                spanManager.setCurrentSpanId(null)
                sessionMonitor.shutdown()
                finalizeOldSessions()
            }.onFailure {
                val logMessage = constructErrorMessage("Failure while ending running session", it)
                InstabugCore.reportError(it, logMessage)
                InstabugSDKLogger.e(TAG, logMessage, it)
            }
        }
    }

    /**
     * A non-null span directory means a session is already recording, so a second start is
     * skipped.
     */
    private fun startSessionIfPossible() {
        if (spanManager.currentSpanDirectory != null) {
            "== A session already running, aborting session starting attempt".logVerbose(TAG)
            return
        }
        // A session starts only if v3 has a current session that did not start in the background;
        // it is mapped to a foreground start event and handed to startNewSession.
        V3SessionManager.currentSession
            ?.takeIf { !it.startTime.isBackground }
            ?.let { IBGSessionMapper.getAsForegroundStartEvent(it) }
            ?.let { startNewSession(it) }
            ?: "== Starting new session is not possible, v3 is not started".logVerbose(TAG)
    }

    private fun subscribeToSyncBus() {
        // Each sync result is posted back to the same queue, so handleSyncResult runs as a queued
        // task like the other state changes.
        executor.execute(EXECUTION_QUEUE) {
            runCatching {
                // Makes the call a no-op when a subscription already exists.
                syncSubscription ?: run {
                    syncSubscription = syncResultBus.subscribe {
                        executor.execute(EXECUTION_QUEUE) {
                            runCatching {
                                handleSyncResult(it)
                            }.onFailure {
                                val logMessage = constructErrorMessage(
                                    "Something went wrong while handling V3SessionSyncResult",
                                    it
                                )
                                InstabugCore.reportError(it, logMessage)
                                InstabugSDKLogger.e(TAG, logMessage, it)
                            }
                        }
                    }
                }
            }.onFailure {
                val logMessage = constructErrorMessage(
                    "Something went wrong while subscribing to V3SessionSyncEventBus",
                    it
                )
                InstabugCore.reportError(it, logMessage)
                InstabugSDKLogger.e(TAG, logMessage, it)
            }
        }
    }

    /**
     * The future's value is the session URL, or null when buildSessionUrl returns null or throws;
     * errors are reported and logged, not propagated to the caller.
     */
    fun submitRunningSessionIdQuery(): Future<*> {
        return executor.submit(
            EXECUTION_QUEUE,
            Callable {
                runCatching {
                    buildSessionUrl()
                }.onFailure {
                    val logMessage = constructErrorMessage("Error while getting running session composite id", it)
                    InstabugCore.reportError(it, logMessage)
                    InstabugSDKLogger.e(TAG, logMessage, it)
                }
                    .getOrNull()
            }
        )
    }

    /**
     * V3Session, FeaturesFetched and ReproState events are dispatched; any other event is ignored,
     * and any exception is reported and logged.
     */
    override fun onNewEvent(event: IBGSdkCoreEvent) {
        executor.execute(EXECUTION_QUEUE) {
            runCatching {
            when (event) {
                is IBGSdkCoreEvent.V3Session -> handleSessionEvent(event)

                is IBGSdkCoreEvent.FeaturesFetched -> handleFeaturesFetched(event)

                is IBGSdkCoreEvent.ReproState -> applyReproModes(event.modesMap)

                else -> {
                    // no-op
                }
            }
        }.onFailure {
            val logMessage = constructErrorMessage("Failure while handling new event", it)
            InstabugCore.reportError(it, logMessage)
            InstabugSDKLogger.e(TAG, logMessage, it)
        }
    }
    }

    private fun handleFeaturesFetched(fetched: IBGSdkCoreEvent.FeaturesFetched) {
        "Features configurations fetched, processing new configurations".logVerbose(TAG)
        // Configs are updated first, so both the monitoring event and handleFeatureConfigChanges
        // see the new values.
        featureConfigs.updateFromJson(fetched.response)
        sessionMonitor.handleEvent(featureConfigs.monitoringEvent)
        handleFeatureConfigChanges()
    }

    /**
     * Called from handleSessionEvent and startSessionIfPossible. Only the former updates
     * featureEnabled beforehand, so a start from startSessionIfPossible sends the monitor the
     * previously captured value.
     */
    private fun startNewSession(started: V3StartedInForeground) {
        "New session is starting".logVerbose(TAG)
        applyReproConfigurations()
        // The check runs after repro configurations are applied, so it sees them.
        if (!featureConfigs.isEnabled()) {
            "== Feature disabled, aborting starting process".logVerbose(TAG)
            return
        }

        this.sessionCompositeId = "${started.startTime}-${started.partialId}"
        sessionMonitor.apply {
            startSession(started.uuid)
            handleEvent(
                MonitoringStateEvent(featureConfigs, featureEnabled)
            )
        }

        // The span id is set before the size query and before finalizeOldSessions runs.
        spanManager.setCurrentSpanId(started.uuid)
        val futureQueueSize = spanManager.runQuery(SessionFilesSizeCalculator())
        this.logQueue.setQueueSize(futureQueueSize)
        // Runs before the new record is inserted, so that RUNNING record is not among the sessions
        // queried here.
        finalizeOldSessions()
        sessionPreparer.evaluateSessionReplay()
        sessionStore.insert(
            createSessionRecord(started)
        )
        networkJob.start()
    }

    private fun handleSessionEvent(session: IBGSdkCoreEvent.V3Session) {
        when (session) {
            is V3StartedInForeground -> {
                featureEnabled = featureConfigs.isEnabled()
                startNewSession(session)
            }
            V3SessionFinished -> endRunningSession()
            else -> {} // Ignore other v3 events. Only start and finish are used.
        }
    }

    /**
     * Synced: finalizeOldSessions runs first, so sessions it moves to OFFLINE already hold that
     * state when changeStates is given the synced ids with OFFLINE and READY_FOR_SYNC; then the
     * network job starts. Dropped: each listed session is deleted, directory first, then record.
     */
    private fun handleSyncResult(result: V3SessionSyncResult) {
        when (result) {
            is V3SessionSyncResult.Synced -> {
                finalizeOldSessions()
                sessionStore.changeStates(
                    result.sessionIds,
                    "OFFLINE",
                    "READY_FOR_SYNC"
                )
                networkJob.start()
            }

            is V3SessionSyncResult.Dropped -> {
                result.sessionIds.forEach {
                    deleteSession(it)
                }
            }
        }
    }

    /**
     * The assignment is posted to the same queue as endRunningSession, which reads and clears this
     * future.
     */
    fun setPendingLog(future: Future<*>) {
        executor.execute(EXECUTION_QUEUE) {
            runCatching {
              runningSessionFuture = future
            }.onFailure {
                val logMessage = constructErrorMessage("Failure while setting pending log", it)
                InstabugCore.reportError(it, logMessage)
                InstabugSDKLogger.e(TAG, logMessage, it)
            }
        }
    }

    /**
     * Unlike applyReproConfigurations, uses the modes carried by the event rather than those in
     * settings, and also sends the monitor a state event.
     */
    private fun applyReproModes(reproModes: Map<Int, Int>) {
        "Repro configurations changed, processing new configurations".logVerbose(TAG)
        featureConfigs.handle(reproModes)
        sessionMonitor.handleEvent(
            MonitoringStateEvent(featureConfigs, featureEnabled)
        )
        capturingProxy.evaluate(featureConfigs)
    }

    /**
     * The caller's lambda changes the configs inside the queued task, then the same reaction as
     * after a fetch follows.
     */
    fun handleRuntimeConfigChange(change: ((FeatureConfigurations) -> Unit)) {
        executor.execute(EXECUTION_QUEUE) {
            runCatching {
                "Feature runtime configurations changed, processing new configurations".logVerbose(TAG)
                change(featureConfigs)
                handleFeatureConfigChanges()
            }.onFailure {
                val logMessage = constructErrorMessage("Failure while handling runtime configurations", it)
                InstabugCore.reportError(it, logMessage)
                InstabugSDKLogger.e(TAG, logMessage, it)
            }
        }
    }

    private fun unsubscribeFromSyncBus() {
        executor.execute(EXECUTION_QUEUE) {
            runCatching {
                // Clearing the field lets a later subscribeToSyncBus create a fresh subscription.
                syncSubscription?.dispose()
                syncSubscription = null
            }.onFailure {
                val logMessage = constructErrorMessage(
                    "Something went wrong while unsubscribing from V3SessionSyncEventBus",
                    it
                )
                InstabugCore.reportError(it, logMessage)
                InstabugSDKLogger.e(TAG, logMessage, it)
            }
        }
    }

    /**
     * TAG labels this class's log lines; EXECUTION_QUEUE names the executor queue that every task
     * here is posted to.
     */
    private companion object {
        private const val TAG = "IBG-SR"
        private const val EXECUTION_QUEUE = "SR-ordered-exec"
    }
}
