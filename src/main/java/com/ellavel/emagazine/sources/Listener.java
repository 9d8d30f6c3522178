/*
 * Declares the callbacks the managers use to drive the UI: unzip and download progress, showing
 * and hiding indicators, loading a URL in a webview, clearing its cache, picture details and
 * upload results.
 */
package com.ellavel.emagazine.sources;

public interface Listener {

    void onProcessUnzippingStatus(int current, int total);

    void onProcessDownloadingProgress(long bytesDownloaded, long bytesTotal);

    void onShowUnzipping();

    void onHideUnzipping();

    void onShowDownloadProgress();

    void onHideDownloadProgress();

    void onLoadUrl(String url, boolean forceReloadWebview);

    void webviewClearCache();

    void setPictureDetails(String filePath, Integer askedWidth, Integer askedHeight);

    void onUploadDone(String result);

}
