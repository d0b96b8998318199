package com.instabug.apm.screenloading.handler

import android.os.Handler
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.screenloading.repo.ScreenLoadingType
import java.util.concurrent.Executor

/** Native screen loading of one [ScreenLoadingType]. */
@Suppress("UNUSED_PARAMETER")
internal class TypedScreenLoadingHandler(
    executor: Executor,
    mainThreadHandlerProvider: DependencyProvider<Handler>,
    configurationProvider: ApmConfigurationProvider,
    screenLoadingType: ScreenLoadingType,
    logger: InternalLogger
)
