/*
 * Wraps another SessionPreparer so that on a cold launch its evaluation is posted through
 * poolProvider after delayMillis (2000 ms by default), and otherwise runs at once on the calling
 * thread.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.configurations.ColdLaunchProvider
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.util.threading.postDelayed

/**
 * Evaluator for Session Replay on Cold-Launch
 */
internal class SessionReplayUserEvaluatorImpl(
    private val sessionReplayUserEvaluator: SessionPreparer,
    private val coldLaunchProvider: ColdLaunchProvider,
    private val poolProvider: PoolProvider,
    private val delayMillis: Long = 2000L
) : SessionPreparer {
    override fun evaluateSessionReplay() {
        if (coldLaunchProvider.isColdLaunch()) {
            poolProvider.postDelayed(
                delayInMillis = delayMillis
            ) {
                sessionReplayUserEvaluator.evaluateSessionReplay()
            }
            // The flag is cleared right after posting, so only the first call after a cold launch
            // is delayed and later calls evaluate immediately.
            coldLaunchProvider.setColdLaunch(false)
        } else {
            sessionReplayUserEvaluator.evaluateSessionReplay()
        }
    }
}
