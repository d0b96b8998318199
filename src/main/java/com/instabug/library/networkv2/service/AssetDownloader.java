/*
 * Downloads a remote asset into the local file of an AssetEntity through one lazily created shared
 * instance. buildDownloadRequest turns the entity into a bare GET request that targets that file,
 * and downloadFile sends it through the instance's own NetworkManager. On success the caller's
 * callback receives the entity, and on failure it receives the error.
 */
package com.instabug.library.networkv2.service;

import com.instabug.library.model.AssetEntity;
import com.instabug.library.networkv2.INetworkManager;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;

import java.io.File;

public class AssetDownloader {
    private static AssetDownloader instance;
    /**
     * One manager, created with the single instance, serves every download.
     */
    private final NetworkManager networkManager = new NetworkManager();

    private AssetDownloader() {
    }

    /**
     * Leaves out the uuid and the default parameters, so the request carries only the asset's own
     * URL.
     */
    Request buildDownloadRequest(final AssetEntity assetEntity) {

        String url = assetEntity.getUrl();
        File file = assetEntity.getFile();

        return new Request.Builder()
                .url(url)
                .method("GET")
                .fileToDownload(file)
                .hasUuid(false)
                .disableDefaultParameters(true)
                .build();
    }

    public static AssetDownloader getInstance() {
        if (instance == null) {
            instance = new AssetDownloader();
        }
        return instance;
    }

    /**
     * Download file from url
     * @param assetEntity assetEntity
     * @param callback    callback
     */
    public void downloadFile(final AssetEntity assetEntity, final Request.Callbacks callback) {
        // Null input returns at once and never calls the callback.
        if (assetEntity == null || callback == null) {
            return;
        }
        InstabugSDKLogger.d("IBG-Core", "Downloading file request");
        Request request = buildDownloadRequest(assetEntity);
        // Sent with the download request type, using the entity's file as the target.
        networkManager.doRequestOnSameThread(INetworkManager.TYPE_DOWNLOAD, request, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse requestResponse) {
                if (requestResponse != null) {
                    InstabugSDKLogger.d("IBG-Core", "downloadFile request onNext, Response code: " + requestResponse.getResponseCode());
                    InstabugSDKLogger.v("IBG-Core", "Response body: " + requestResponse.getResponseBody());
                    // The callback gets the entity, whose file is the download target, rather than
                    // the response.
                    callback.onSucceeded(assetEntity);
                }
            }

            @Override
            public void onFailed(Throwable error) {
                InstabugSDKLogger.e("IBG-Core", "downloadFile request got error: " + error.getMessage());
                callback.onFailed(error);
            }
        });
    }
}
