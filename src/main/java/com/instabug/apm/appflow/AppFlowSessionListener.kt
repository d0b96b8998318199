/*
 * Forwards each new session start to the app flow new session use case, paired with the previous
 * session, which may be null. The executor and use case are obtained from their providers on every
 * event, the call runs on that executor, and a null use case means nothing happens.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.handler.session.SessionObserver
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

internal class AppFlowSessionListener(
    private val executorProvider: DependencyProvider<Executor>,
    private val appFlowNewSessionUseCaseProvider: DependencyProvider<AppFlowUseCase<Pair<Session, Session?>, Unit>?>
) : SessionObserver {

    override fun onNewSessionStarted(runningSession: Session, prevSession: Session?) {
        executorProvider.invoke().execute {
            dispatchSessionStarted(
                caller = this,
                runningSession = runningSession,
                prevSession = prevSession
            )
        }
    }

    private companion object {
        private fun dispatchSessionStarted(
            caller: AppFlowSessionListener,
            runningSession: Session,
            prevSession: Session?
        ) {
            caller.appFlowNewSessionUseCaseProvider.invoke()?.invoke(runningSession to prevSession)
        }
    }
}
