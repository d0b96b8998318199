/*
 * Declares the settings that network interception reads for W3C external trace ids: enabled flags
 * for attaching captured and for attaching generated ids, separate availability flags with setters
 * for each, an overall enabled flag set through an availability percentage, and a reset.
 */
package com.instabug.library.networkinterception.config;

/**
 * Provides the W3C external trace id configuration used by network interception.
 */
public interface IBGNetworkInterceptionConfigurationProvider {

    boolean isAttachingCapturedW3CExternalTraceIdEnabled();

    boolean isAttachingGeneratedW3CExternalTraceIdEnabled();

    void setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(boolean isEnabled);

    void setAttachingCapturedW3CExternalTraceIdFeatureAvailable(boolean isEnabled);

    boolean isW3CNetworkExternalTraceIdEnabled();

    void setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(double percentage);

    boolean isAttachingCapturedW3CExternalTraceIdFeatureAvailable();

    boolean isAttachingGeneratedW3CExternalTraceIdFeatureAvailable();

    void reset();
}
