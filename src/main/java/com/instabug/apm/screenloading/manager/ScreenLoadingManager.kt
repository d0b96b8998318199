/*
 * Declares the native screen-loading manager type and an implementation of it. The implementation
 * is built from the APM configuration, an executor, settings, screen-loading settings and data
 * providers, the composite lifecycle callbacks, the repository, a UI-loading cache handler, a
 * logger and a main-thread handler provider.
 */
package com.instabug.apm.screenloading.manager

import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.ApmMainThreadHandlerProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.screenloading.di.ScreenLoadingDataProvider
import com.instabug.apm.screenloading.di.ScreenLoadingManagerDependency
import com.instabug.apm.screenloading.di.ScreenLoadingSettingsProvider
import com.instabug.apm.screenloading.repo.ScreenLoadingRepositoryImpl
import com.instabug.apm.uitrace.activitycallbacks.CompositeUiTraceActivityCallbacks
import com.instabug.library.settings.SettingsManager
import java.util.concurrent.Executor

/** Native screen loading. */
internal interface ScreenLoadingManager

/**
 * The interface has no members, so this class overrides nothing. The constructor parameters are
 * not properties, so they can be read only in this class's initializers.
 */
@Suppress("UNUSED_PARAMETER")
internal class ScreenLoadingManagerImpl(
    configurationProvider: ApmConfigurationProvider,
    executor: Executor,
    settingsManager: SettingsManager,
    settingsProvider: ScreenLoadingSettingsProvider,
    dataProvider: ScreenLoadingDataProvider,
    activityCallbacks: CompositeUiTraceActivityCallbacks,
    repository: ScreenLoadingRepositoryImpl,
    cacheHandler: UiLoadingMetricCacheHandler,
    logger: InternalLogger,
    mainThreadHandlerProvider: ApmMainThreadHandlerProvider,
    dependency: ScreenLoadingManagerDependency
) : ScreenLoadingManager
