package com.instabug.apm.screenloading.di

import com.instabug.apm.di.ApmMainThreadHandlerProvider
import com.instabug.apm.di.DependencyProvider
import android.os.Handler

/** The settings of native screen loading. */
internal class ScreenLoadingSettingsProvider

/** The data of native screen loading. */
internal class ScreenLoadingDataProvider

/** Further dependencies of the native screen-loading manager. */
internal class ScreenLoadingManagerDependency

/** The main-thread handler given to the typed screen-loading handlers. */
internal class ScreenLoadingMainThreadHandlerProvider : DependencyProvider<Handler> by ApmMainThreadHandlerProvider()
