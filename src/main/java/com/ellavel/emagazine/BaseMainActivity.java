/*
 * Hosts the magazine content in a full-screen WebView and drives it through the activity
 * lifecycle. onCreate configures the WebView, finds the progress views and builds a
 * ContentManagement, which reports back through the Listener and AppInterface callbacks to show
 * download, unzip and upload progress and to request URLs. In archive mode, each qualifying
 * onResume picks a port, hands a SimpleWebServer serving the content location to a background
 * task, and requests a page only once onServerIsRunning reports the server up; onPause stops that
 * server. Otherwise URLs are loaded directly. Camera and gallery results are forwarded to
 * BaseJavascriptAPI.
 */
package com.ellavel.emagazine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavel.emagazine.sources.AppInterface;
import com.ellavel.emagazine.sources.ContentManagement;
import com.ellavel.emagazine.sources.Listener;
import com.ellavel.emagazine.sources.http.AsyncHttpServerPort;
import com.ellavel.emagazine.sources.http.AsyncHttpServerTask;
import com.ellavel.emagazine.sources.webview.BaseCustomWebViewClient;
import com.ellavel.emagazine.sources.webview.BaseJavascriptAPI;
import com.ellavel.emagazine.sources.webview.CookieJavaScriptInterface;
import com.ellavel.emagazine.sources.webview.CustomWebChromeClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import fi.iki.elonen.SimpleWebServer;

import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class BaseMainActivity extends Activity implements Listener, AppInterface {
    /**
     * Request code for the picture flow; onActivityResult only handles results that carry this
     * code together with RESULT_OK.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;

    public Context mContext;
    protected WebView mWebView;
    protected ContentManagement mContentManagement;

    protected String webServerHost = "localhost";
    /**
     * Starting port only: onResume passes it to AsyncHttpServerPort and replaces it with the port
     * that task returns, and loadUrl then uses that port in the local URL.
     */
    protected int webServerPort = 8080;

    /**
     * Created on the first qualifying onResume and reused afterwards, so its host, port and root
     * stay those of that first creation.
     */
    protected SimpleWebServer mSimpleWebServer;
    /**
     * Static, so every instance shares it; set in onCreate, and null when the app has no
     * global_tracker resource.
     */
    public static Tracker tracker;
    protected AsyncHttpServerTask asyncHttpServerTask;

    /*
     * Views needed to show download progression
     */
    private ProgressBar mProgressBar;
    private RelativeLayout mRelativeLayoutDownload;
    private TextView mTextViewStatus, mTextViewDetails;

    /**
     * Set by onServerIsRunning; in archive mode loadUrl does nothing while it is false.
     */
    private Boolean mIsRunning = false;

    public static Context getActivityContext() {
        return null;
    }

    /*
     * Webview management
     */
    protected void configureWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.setWebViewClient(new BaseCustomWebViewClient(this, this, mWebView));

        WebSettings s = mWebView.getSettings();

        s.setJavaScriptEnabled(true);
        s.setDisplayZoomControls(false);
        s.setBuiltInZoomControls(true);

        // Content is fetched anew on each load instead of coming from the WebView cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        s.setAllowFileAccess(true);
        s.setDomStorageEnabled(true);

        /*
        Permits to load data with AJAX from iframes if protocol is file:///
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s.setAllowUniversalAccessFromFileURLs(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Exposes the cookie bridge to page scripts under the global name held in
        // CookieJavaScriptInterface.globalVarName.
        mWebView.addJavascriptInterface(new CookieJavaScriptInterface(this), CookieJavaScriptInterface.globalVarName);
    }

    public WebView getWebView() {
        return mWebView;
    }

    public int getWebServerPort() {
        return webServerPort;
    }

    public String getWebServerHost() {
        return webServerHost;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_main);

        mWebView = this.findViewById(R.id.webView);
        // configureWebView dereferences mWebView, so it has to run after the lookup above.
        configureWebView();

        mContext = this;

        BaseEmagazineApp application = (BaseEmagazineApp) getApplication();
        tracker = application.getDefaultTracker(this);

        mRelativeLayoutDownload = this.findViewById(R.id.relativeLayoutDownload);
        mProgressBar = this.findViewById(R.id.progressBar);
        mTextViewStatus = this.findViewById(R.id.textViewStatus);
        mTextViewDetails = this.findViewById(R.id.textViewDetails);

        // Starts with the progress panel hidden, which needs the views found just above.
        hideDownloadProgress();

        /*
        Start ContentManagement to manage download and/or display content in webview
         */
        mContentManagement = new ContentManagement(this, this);
        // These values are set here, before onResume first calls into mContentManagement.
        mContentManagement.setmDownloadUrl(getString(R.string.url_webview));
        mContentManagement.setmRequestTitle(getString(R.string.download_title));
        mContentManagement.setmRequestDescription(getString(R.string.download_description));
        mContentManagement.setmExternalCacheDir(getExternalCacheDir());
        mContentManagement.setmExternalFilesDir(getExternalFilesDir(null));

        // Offline with no index file already on disk means there is nothing to show, so the user
        // gets a dialog that can only be closed with its OK button.
        if(!Utils.isNetworkAvailable(this) && !mContentManagement.getIndexContentFile().exists()) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.no_network_title)).setMessage(getString(R.string.no_network_message)).setCancelable(false).setPositiveButton("OK", null).create().show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when there is none.
        if(mWebView.canGoBack()){
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics covers the span in which the
        // activity is started.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Local-server mode needs the is_archive flag plus either a network or an index file
        // already on disk; otherwise nothing is started and no page is requested here.
        if((Utils.isNetworkAvailable(this) || mContentManagement.getIndexContentFile().exists()) && Utils.isArchive(mContext)) {
            // A new task is made on each qualifying resume and given this activity as its
            // callback.
            asyncHttpServerTask = new AsyncHttpServerTask();
            asyncHttpServerTask.setCallback(this);

            /*
             * Get the port the web server will use.
             */
            try {
                // Blocks the calling thread until the port task ends; on interruption or failure
                // the assignment is skipped and the previous port stays, 8080 on the first run.
                webServerPort = new AsyncHttpServerPort().execute(webServerPort).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            if(mSimpleWebServer == null) {
                // Serves files from the content location on the chosen host and port; false turns
                // the server's quiet mode off.
                mSimpleWebServer = new SimpleWebServer(webServerHost, webServerPort, mContentManagement.getContentLocation(), false);
            }

            // Until the running flag is set through onServerIsRunning, loadUrl ignores requests in
            // archive mode.
            asyncHttpServerTask.execute(mSimpleWebServer);

            /*
            Process to Download (if needed) and/or display content in webview
             */
            mContentManagement.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The task only exists if an earlier onResume took the archive branch.
        if (asyncHttpServerTask != null) {
            asyncHttpServerTask.stopServer();
        }

        // Mirrors the resume check without the archive flag, so ContentManagement is paused even
        // outside archive mode.
        if(Utils.isNetworkAvailable(this) || mContentManagement.getIndexContentFile().exists()) {
            mContentManagement.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mContentManagement.onDestroy();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Toast.makeText(this, getString(R.string.bitmap_compressing), Toast.LENGTH_LONG).show();

            // No returned data, or data with neither a single URI nor clip data, is treated as a
            // camera capture and sent with sendPicture.
            if(data == null || (data.getData() == null && data.getClipData() == null)) {
                BaseJavascriptAPI.sendPicture();
            } else {
                Uri imageSelectedUri = data.getData();
                // A null single URI here means clip data is present, as checked above: the
                // multi-select case, where each item's URI is sent in order.
                if(imageSelectedUri == null) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        BaseJavascriptAPI.sendGalleryImage(uri);
                    }
                } else {
                    BaseJavascriptAPI.sendGalleryImage(imageSelectedUri);
                }
            }
        }
    }

    /*
     * Methods used to update the progress bar layout in this activity
     */
    @SuppressLint("SetTextI18n")
    public void showDownloadProgress(Activity activity) {
        // Views are looked up on the given activity if they were not found yet; getLayoutElements
        // also reassigns mWebView.
        if (mTextViewStatus == null) {
            getLayoutElements(activity);
        }

        mTextViewStatus.setText(R.string.label_downloading);
        // The details text uses the same three arguments as processDownloadingProgress, all zero
        // at the start.
        String lblDetails = String.format(activity.getString(R.string.downloadingDetails), 0, 0, 0);
        mTextViewDetails.setText(lblDetails);
        mRelativeLayoutDownload.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
    }

    public void hideDownloadProgress() {
        // INVISIBLE keeps the panel's space in the layout; there is no null check, so this relies
        // on the views found in onCreate.
        mRelativeLayoutDownload.setVisibility(View.INVISIBLE);
        mProgressBar.setProgress(0);
    }

    public void processDownloadingProgress(Activity activity, long actualZipFileSize, long expectedZipFileSize) {
        if (mTextViewDetails == null) {
            getLayoutElements(activity);
        }
        // Integer percent: 5,242,880 of 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25; the
        // product is computed as a long, so large sizes don't overflow.
        int progress = Math.round((100 * actualZipFileSize) / expectedZipFileSize);

        // Whole mebibytes, truncated by the integer division before Math.round sees the value:
        // 1,572,864 bytes becomes 1.
        int actualZipFileSizeM = Math.round(actualZipFileSize / 1024 / 1024);
        int expectedZipFileSizeM = Math.round(expectedZipFileSize / 1024 / 1024);

        String lblDetails = String.format(activity.getString(R.string.downloadingDetails), actualZipFileSizeM, expectedZipFileSizeM, progress);
        mTextViewDetails.setText(lblDetails);
        mProgressBar.setProgress(progress);
    }

    @SuppressLint("SetTextI18n")
    public void showUnzipping(Activity activity) {
        if (mTextViewStatus == null) {
            getLayoutElements(activity);
        }

        mTextViewStatus.setText(activity.getString(R.string.label_unzipping));
        String lblDetails = String.format(activity.getString(R.string.unzippingDetails), 0, 0, 0);
        mTextViewDetails.setText(lblDetails);
        mRelativeLayoutDownload.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
    }

    public void hideUnzipping(Activity activity) {
         hideDownloadProgress();
    }

    public void processUnzippingStatus(Activity activity, int currentFileIndex, int totalFile) {
        if (mTextViewDetails == null) {
            getLayoutElements(activity);
        }

        // File 3 of 12 gives 300 / 12 = 25 percent; the division is integer, so 1 of 3 gives 33.
        int progress = Math.round((currentFileIndex * 100) / totalFile);

        String lblDetails = String.format(activity.getString(R.string.unzippingDetails), currentFileIndex, totalFile, progress);
        mTextViewDetails.setText(lblDetails);
        mProgressBar.setProgress(progress);
    }

    @SuppressLint("SetTextI18n")
    public void showUploading(Activity activity) {
        if (mTextViewStatus == null) {
            getLayoutElements(activity);
        }

        mTextViewStatus.setText(activity.getString(R.string.label_uploading));
        String lblDetails = String.format(activity.getString(R.string.uploadingDetails), 0, 0, 0);
        mTextViewDetails.setText(lblDetails);
        mRelativeLayoutDownload.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
    }

    /**
     * The panel stays visible and the details text is replaced by the result; the status label and
     * the bar keep their last values.
     */
    public void uploadDone(String result) {
        mTextViewDetails.setText(result);
        mRelativeLayoutDownload.setVisibility(View.VISIBLE);
    }

    public void loadUrl(final String url, final boolean forceReloadWebview) {
        // Posted to the UI thread because a WebView may only be touched there, while callers may
        // be on other threads.
        this.runOnUiThread(new Runnable() {
            public void run() {
                boolean isArchive = Utils.isArchive(mContext);
                // In archive mode nothing loads before the local server reports running;
                // onServerIsRunning then triggers displayContent.
                if(isArchive && !mIsRunning) {
                    return;
                }
                if(isArchive) {
                    // The url argument is ignored in archive mode: the local index.html is loaded
                    // once, while the view is still empty, and later calls only reload when asked.
                    if(mWebView.getUrl() == null) {
                        mWebView.loadUrl("http://" + webServerHost + ":" + webServerPort + "/index.html");
                    }
                    if (forceReloadWebview) {
                        mWebView.reload();
                    }
                } else {
                    String previousUrl = mWebView.getUrl();
                    if (previousUrl == null || !previousUrl.equals(url)) {
                        // Only load when nothing is displayed yet or another URL is requested
                        Timber.d("Loading URL %s - previous was %s", url, mWebView.getUrl());
                        mWebView.loadUrl(url);
                    }
                }
            }
        });
    }

    /**
     * Rebinds every view field from the given activity, which must use the same view ids.
     */
    public void getLayoutElements(Activity activity) {
        mRelativeLayoutDownload = activity.findViewById(R.id.relativeLayoutDownload);
        mProgressBar = activity.findViewById(R.id.progressBar);
        mTextViewStatus = activity.findViewById(R.id.textViewStatus);
        mTextViewDetails = activity.findViewById(R.id.textViewDetails);
        mWebView = activity.findViewById(R.id.webView);
    }

    @Override
    public void setPictureDetails(String filePath, Integer askedWidth, Integer askedHeight) {

    }

    @Override
    public void webviewClearCache() {
        // post runs the cache clear on the view's UI thread, whichever thread calls this.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.clearCache(true);
            }
        });
    }

    @Override
    public void onShowDownloadProgress() {
        showDownloadProgress(this);
    }

    @Override
    public void onHideDownloadProgress() {
        hideDownloadProgress();
    }

    @Override
    public void onShowUnzipping() {
        showUnzipping(this);
    }

    @Override
    public void onHideUnzipping() {
        hideUnzipping(this);
    }

    @Override
    public void onUploadDone(String result) {
        uploadDone(result);
    }

    @Override
    public void onProcessDownloadingProgress(long actualZipFileSize, long expectedZipFileSize) {
        processDownloadingProgress(this, actualZipFileSize, expectedZipFileSize);
    }

    @Override
    public void onProcessUnzippingStatus(int currentFileIndex, int totalFile) {
        processUnzippingStatus(this, currentFileIndex, totalFile);
    }

    @Override
    public void onLoadUrl(String url, boolean forceReloadWebview) {
        loadUrl(url, forceReloadWebview);
    }

    @Override
    public void onWebviewReady() {
    }

    @Override
    public void onServerIsRunning(Boolean isRunning) {
        mIsRunning = isRunning;
        // Content is only displayed when the server reports running and there is a network or a
        // local index; a false report just closes the loadUrl gate.
        if (mIsRunning && (Utils.isNetworkAvailable(this) || mContentManagement.getIndexContentFile().exists())) {
            mContentManagement.displayContent(false);
        }
    }
}
