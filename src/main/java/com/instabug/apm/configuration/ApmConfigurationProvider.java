package com.instabug.apm.configuration;

/**
 * APM settings read by every APM feature. A Java interface, so Kotlin callers may read the
 * boolean getters as properties as well.
 */
public interface ApmConfigurationProvider {
    /** APM is available for the company account (the backend's flag). */
    boolean isFeatureAvailable();

    /** APM is available and the SDK's APM switch is on. */
    boolean isApmEnabled();

    /** APM and screen loading are both on: the cross-platform screen-loading gate. */
    boolean isApmFeatureEnabled();

    /**
     * The SDK's own switch only; isTracingEnabled adds the APM check.
     */
    boolean isAutoUiTraceEnabled();

    boolean isCustomUiTraceEnabled();

    /** Auto UI traces run: APM is on and auto UI traces are enabled. */
    boolean isTracingEnabled();

    /** Screen loading is available for the company account. */
    boolean isScreenLoadingAvailable();

    /**
     * The SDK's switch alone doesn't turn on screen loading; see isApmFeatureEnabled.
     */
    boolean isScreenLoadingEnabled();

    boolean isWebViewTraceSupported();

    boolean shouldSkipRepositoryFlush();

    /**
     * 200 when the backend sends no value.
     */
    int uiTraceLimitPerSession();

    /**
     * 1000 when the backend sends no value.
     */
    int uiTraceStoreLimit();
}
