package com.instabug.apm.webview.webview_trace.configuration;

/**
 * Settings of WebView traces: the backend's values, stored, and the SDK switch.
 */
public interface WebViewTraceConfigurations {
    int getRequestLimit();

    void setRequestLimit(int value);

    /**
     * The stored-traces handler keeps only this many rows with the highest ids.
     */
    int getStoreLimit();

    void setStoreLimit(int value);

    /**
     * A fraction. TraceState compares progress with it times 100, so 0.5 means 50 percent.
     */
    float getPartialViewPercentage();

    void setPartialViewPercentage(float value);

    int getMaxCallbackThresholdMs();

    void setMaxCallbackThresholdMs(int value);

    boolean isFeatureEnabled();

    void setFeatureEnabled(boolean enabled);

    void setEnabledOverride(boolean enabled);

    boolean isPartialViewEnabled();

    void setPartialViewEnabled(boolean enabled);

    boolean getEnabled();

    void reset();

    /** The backend flag is what the company account has. */
    default boolean isEnabledForCompanyAccount() {
        return isFeatureEnabled();
    }

    /** No setting keeps a trace that its model does not mark for recording. */
    default boolean getAlwaysCapture() {
        return false;
    }
}
