/*
 * Produces a TypedScreenLoadingHandler for a given ScreenLoadingType. Every handler it makes
 * receives the same executor, main-thread handler provider, configuration provider and logger;
 * only the type differs.
 */
package com.instabug.apm.screenloading.handler

import android.os.Handler
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.screenloading.repo.ScreenLoadingType
import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class ScreenLoadingHandlerFactory(
    private val executor: Executor,
    private val mainThreadHandlerProvider: DependencyProvider<Handler>,
    private val configurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger
) : ParameterizedFactory<TypedScreenLoadingHandler, ScreenLoadingType> {
    /**
     * Builds a new handler on every call, so two calls with the same type yield separate handlers
     * that share one executor.
     */
    override fun create(type: ScreenLoadingType): TypedScreenLoadingHandler =
        TypedScreenLoadingHandler(
            executor = executor,
            mainThreadHandlerProvider = mainThreadHandlerProvider,
            configurationProvider = configurationProvider,
            screenLoadingType = type,
            logger = logger
        )
}
