/*
 * Immutable description of one backend request, built through the nested Builder and read by the
 * network layer. The Builder collects a full url or an endpoint, the method (GET unless set),
 * parameters in insertion order, optional files to download or upload, and two flags. build copies
 * the parameter list into an unmodifiable list, so later Builder changes do not reach a built
 * Request. The URL is resolved on each getRequestUrl call, so an endpoint request follows whatever
 * base URL the settings hold at that moment.
 */
package com.instabug.library.networkv2.request;

import androidx.annotation.Nullable;

import com.instabug.library.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One backend request: either a full url, or an endpoint under the base URL from the settings.
 */
public class Request {

    private final String url;
    private final String endpoint;
    private final String method;
    private final List<RequestParameter<?>> parameters;
    private final File fileToDownload;
    private final File fileToUpload;
    private final String fileToUploadPartName;
    private final boolean hasUuid;
    private final boolean defaultParametersDisabled;

    private Request(Builder builder) {
        url = builder.url;
        endpoint = builder.endpoint;
        method = builder.method;
        // Copying before wrapping detaches the list from the Builder, so the Builder can keep
        // adding parameters without changing this Request.
        parameters = Collections.unmodifiableList(new ArrayList<>(builder.parameters));
        fileToDownload = builder.fileToDownload;
        fileToUpload = builder.fileToUpload;
        fileToUploadPartName = builder.fileToUploadPartName;
        hasUuid = builder.hasUuid;
        defaultParametersDisabled = builder.defaultParametersDisabled;
    }

    /** The url, or the base URL followed by the endpoint; null when neither can be had. */
    @Nullable
    public String getRequestUrl() {
        // A full url takes precedence over an endpoint when both are set.
        if (url != null) return url;
        String baseUrl = SettingsManager.getInstance().getBaseUrl();
        if (baseUrl == null || endpoint == null) return null;
        // Plain concatenation: base B with endpoint /bugs gives B/bugs, so the endpoint carries
        // its own leading slash.
        return baseUrl + endpoint;
    }

    public String getRequestMethod() {
        return method;
    }

    public List<RequestParameter<?>> getParameters() {
        return parameters;
    }

    @Nullable
    public File getFileToDownload() {
        return fileToDownload;
    }

    @Nullable
    public File getFileToUpload() {
        return fileToUpload;
    }

    @Nullable
    public String getFileToUploadPartName() {
        return fileToUploadPartName;
    }

    public boolean hasUuid() {
        return hasUuid;
    }

    public boolean isDefaultParametersDisabled() {
        return defaultParametersDisabled;
    }

    /**
     * Result callbacks, where T is the success value and K is the error.
     */
    public interface Callbacks<T, K> {
        void onSucceeded(T response);

        void onFailed(K error);
    }

    public static class Builder {
        private String url;
        private String endpoint;
        /**
         * Defaults: GET, uuid header requested, and default parameters enabled.
         */
        private String method = "GET";
        private final List<RequestParameter<?>> parameters = new ArrayList<>();
        private File fileToDownload;
        private File fileToUpload;
        private String fileToUploadPartName;
        private boolean hasUuid = true;
        private boolean defaultParametersDisabled;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        /**
         * Parameters keep insertion order, and repeated keys are all kept.
         */
        public Builder addParameter(RequestParameter<?> parameter) {
            parameters.add(parameter);
            return this;
        }

        public Builder fileToDownload(File file) {
            fileToDownload = file;
            return this;
        }

        /**
         * The part name and the file are set together; NetworkManager sends the file only for a
         * multipart request.
         */
        public Builder fileToUpload(String partName, File file) {
            fileToUploadPartName = partName;
            fileToUpload = file;
            return this;
        }

        public Builder hasUuid(boolean hasUuid) {
            this.hasUuid = hasUuid;
            return this;
        }

        public Builder disableDefaultParameters(boolean disabled) {
            defaultParametersDisabled = disabled;
            return this;
        }

        /**
         * Each call makes a new Request from the Builder's current state.
         */
        public Request build() {
            return new Request(this);
        }
    }
}
