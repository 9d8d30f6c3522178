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

    void setPictureDetails(String number, Integer factor, Integer mode);

    void onUploadDone(String anyCase);

}
