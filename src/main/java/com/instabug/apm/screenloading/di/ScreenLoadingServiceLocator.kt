/*
 * Wires the screen loading feature together. It keeps one lazily created manager behind
 * double-checked locking on ApmServiceLocator's shared lock. The handler, handler factory and
 * validators are built fresh on each call from dependencies pulled out of ApmServiceLocator. Below
 * Jelly Bean no manager is created, and callers get null.
 */
package com.instabug.apm.screenloading.di

import android.os.Build
import com.instabug.apm.configuration.ApmFeatureChecker
import com.instabug.apm.di.ApmMainThreadHandlerProvider
import com.instabug.apm.di.ApmServiceLocator
import com.instabug.apm.screenloading.ApiCallValidator
import com.instabug.apm.screenloading.handler.ScreenLoadingHandler
import com.instabug.apm.screenloading.handler.ScreenLoadingHandlerFactory
import com.instabug.apm.screenloading.handler.TypedScreenLoadingHandler
import com.instabug.apm.screenloading.manager.ScreenLoadingManager
import com.instabug.apm.screenloading.manager.ScreenLoadingManagerImpl
import com.instabug.apm.screenloading.repo.ScreenLoadingRepositoryImpl
import com.instabug.apm.screenloading.repo.ScreenLoadingType
import com.instabug.apm.screenloading.validator.DefaultScreenLoadingValidator
import com.instabug.apm.screenloading.validator.ScreenLoadingValidator
import com.instabug.apm.sanitization.SanitizationValidator
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import java.util.concurrent.Executor

internal object ScreenLoadingServiceLocator {

    /**
     * Volatile so that a manager assigned inside the synchronized block is visible to threads that
     * read it on the unlocked fast path.
     */
    @Volatile
    private var manager: ScreenLoadingManager? = null

    @JvmStatic
    fun getManager(): ScreenLoadingManager? {
        // Reads the field once into a local, so the fast path costs a single volatile read and
        // returns a consistent value.
        var manager = manager
        if (manager == null) {
            synchronized(ApmServiceLocator.getServiceLocatorLock()) {
                // Re-reads under the lock because another thread may have created and stored a
                // manager between the unlocked check and acquiring the lock.
                manager = this.manager
                if (manager == null) {
                    manager = if (isApiLevelUnsupported()) null else createManager()
                    // Only a non-null manager is stored. On unsupported API levels nothing is
                    // cached, so every call takes the lock again and returns null.
                    manager?.let { this.manager = it }
                }
            }
        }
        return manager
    }

    /**
     * True when the build version reported by BuildFieldsProvider is below JELLY_BEAN (API 16).
     */
    private fun isApiLevelUnsupported() = BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN

    private fun createManager() = ScreenLoadingManagerImpl(
        ApmServiceLocator.getApmConfigurationProvider(),
        getExecutor(),
        SettingsManager.getInstance(),
        ScreenLoadingSettingsProvider(),
        ScreenLoadingDataProvider(),
        UiTraceServiceLocator.getActivityCallbacks(),
        ScreenLoadingRepositoryImpl(),
        ApmServiceLocator.getUiLoadingMetricCacheHandler(),
        ApmServiceLocator.getApmLogger(),
        ApmMainThreadHandlerProvider(),
        ScreenLoadingManagerDependency(),
    )

    /**
     * The manager, the handler and the handler factory all request the executor under this same
     * name.
     */
    private fun getExecutor(): Executor = ApmServiceLocator.getSingleThreadExecutor("screen-loading-executor")

    /**
     * Unlike the manager, a new ScreenLoadingHandler is built on every call, so callers that need
     * shared trace state must keep the instance themselves.
     */
    fun createHandler(): ScreenLoadingHandler = ScreenLoadingHandler(
        ApmServiceLocator.getApmConfigurationProvider(),
        ApmServiceLocator.getUiLoadingMetricCacheHandler(),
        getExecutor(),
        ApmServiceLocator.getApmLogger()
    )

    fun createHandlerFactory(): ParameterizedFactory<TypedScreenLoadingHandler, ScreenLoadingType> = ScreenLoadingHandlerFactory(
        getExecutor(),
        ScreenLoadingMainThreadHandlerProvider(),
        ApmServiceLocator.getApmConfigurationProvider(),
        ApmServiceLocator.getApmLogger()
    )

    fun createValidator(): SanitizationValidator = ScreenLoadingValidator(
        ApmServiceLocator.getApmConfigurationProvider(),
        ApmServiceLocator.getApmLogger()
    )

    fun createDefaultValidator(): SanitizationValidator = DefaultScreenLoadingValidator()

    fun createApiValidator(): ApmFeatureChecker = ApiCallValidator(
        ApmServiceLocator.getApmConfigurationProvider(),
        ApmServiceLocator.getApmLogger()
    )
}
