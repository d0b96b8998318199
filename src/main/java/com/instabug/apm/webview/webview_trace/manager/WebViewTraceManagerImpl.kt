/*
 * Controls whether web view tracing runs and which trace handlers are registered with
 * WebViewDispatch. Every public call is queued on the executor, so checks and changes happen in
 * submission order off the caller's thread. setEnabled applies an override only after a chain of
 * configuration checks passes, and it logs an error and leaves state untouched at the first check
 * that fails. Whenever tracing ends up disabled, the handler is reset and every tracked listener
 * is unregistered and forgotten.
 */
package com.instabug.apm.webview.webview_trace.manager

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.webview.dispatch.WebViewDispatch
import com.instabug.apm.webview.dispatch.WebViewDispatchListener
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventHandler
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

internal class WebViewTraceManagerImpl(
    private val configurations: WebViewTraceConfigurations,
    private val apmConfigurations: ApmConfigurationProvider,
    private val handler: DependencyProvider<WebViewTraceEventHandler?>,
    private val logger: DependencyProvider<InternalLogger>,
    private val executor: Executor
) : WebViewTraceManager {

    // Listeners are held weakly so that registered handlers can still be garbage collected
    private val listeners: MutableSet<WebViewDispatchListener> = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<WebViewDispatchListener, Boolean>())
    )

    /**
     * Handlers added while tracing is disabled are neither registered nor tracked, so they are not
     * picked up if tracing is enabled later.
     */
    override fun addListener(listener: WebViewTraceHandler) {
        executor.execute {
            if (configurations.enabled) {
                WebViewDispatch.register(listener)
                listeners.add(listener)
            }
        }
    }

    /**
     * Clears only when configurations report disabled; while tracing is enabled this leaves all
     * listeners registered.
     */
    override fun clearListeners() {
        executor.execute {
            clearIfDisabled()
        }
    }

    override fun removeListener(listener: WebViewTraceHandler) {
        executor.execute {
            WebViewDispatch.unregister(listener)
            listeners.remove(listener)
        }
    }

    /**
     * For example, with the feature available, APM and auto UI traces on, screen loading available
     * and enabled, and the company flag set, the override is applied; if screen loading is not
     * available at all, the call only logs.
     */
    override fun setEnabled(isEnabled: Boolean) {
        executor.execute {
            if (!apmConfigurations.isFeatureAvailable) {
                logger().e("setWebViewsEnabled wasn\u2019t called as the feature seems to be disabled for your company on Acme. Please contact Acme\u2019s support team from your dashboard for more information.")
                return@execute
            }
            if (!apmConfigurations.isApmEnabled) {
                logger().e("setWebViewsEnabled wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.acme.example/reference#enable-or-disable-apm")
                return@execute
            }
            if (!apmConfigurations.isAutoUiTraceEnabled) {
                logger().e("setWebViewsEnabled wasn't called. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.acme.example/reference/enable-or-disable-auto-ui-trace")
                return@execute
            }
            if (apmConfigurations.isScreenLoadingAvailable) {
                if (!apmConfigurations.isScreenLoadingEnabled) {
                    logger().e("setWebViewsEnabled wasn't called. Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.acme.example/reference/enable-or-disable-screen-loading")
                    return@execute
                }
                if (!configurations.isEnabledForCompanyAccount) {
                    logger().e("setWebViewsEnabled wasn\u2019t called as the feature seems to be disabled for your Acme company account. Please contact support for more information.")
                    return@execute
                }
                updateEnabled(isEnabled)
            } else {
                logger().e("setWebViewsEnabled wasn\u2019t called as the feature seems to be disabled for your Acme company account. Please contact support for more information.")
            }
        }
    }

    private fun updateEnabled(isEnabled: Boolean) {
        // The override is written first so that clearIfDisabled reads the new enabled value.
        configurations.setEnabledOverride(isEnabled)
        clearIfDisabled()
    }

    private fun clearIfDisabled() {
        if (configurations.enabled) return
        handler()?.reset()
        // Each listener is unregistered before the set is emptied, since after clear() the manager
        // has no record of which ones to unregister.
        listeners.forEach { WebViewDispatch.unregister(it) }
        listeners.clear()
    }
}
