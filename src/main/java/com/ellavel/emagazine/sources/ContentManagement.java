/*
 * Keeps a local copy of web content in sync with a remote zip and displays it. checkContent sends
 * a request to mDownloadUrl. processResponseHttpUrlConnection compares the server's Last-Modified
 * time with the timestamp stored in lastModifiable.txt, and when the server is newer it downloads
 * the zip into the cache directory as import.zip, asking the user first if index.html already
 * exists. A zip already present is unpacked through AsyncUnzipTask instead, and displayContent
 * loads index.html through the Listener. The appState string guards each step and drives the
 * progress UI through setAppState. The URL and directory setters must be called before
 * checkContent, and the host must forward onPause, onResume and onDestroy.
 */
package com.ellavel.emagazine.sources;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.ellavel.emagazine.R;
import com.ellavel.emagazine.sources.http.AsyncHttpRequestCallback;
import com.ellavel.emagazine.sources.http.AsyncHttpRequestTask;
import com.ellavel.emagazine.sources.http.DownloadCompleteReceiver;
import com.ellavel.emagazine.sources.http.DownloadObserver;
import com.ellavel.emagazine.sources.zip.AsyncUnzipTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import timber.log.Timber;

public class ContentManagement implements AsyncHttpRequestCallback {

    protected Activity main;
    protected String appState;
    protected DownloadManager downloadManager;
    protected DownloadCompleteReceiver downloadCompleteReceiver;
    protected DownloadObserver downloadObserver;
    /**
     * Zero means no download is tracked; it is reset when unzipping starts and when a download
     * error clears the receiver.
     */
    public long downloadId;
    public Date lastModifiedDate;
    public AlertDialog alert_dialog;
    private String mDownloadUrl;
    private String mRequestTitle;
    private String mRequestDescription;
    private Listener mListener;
    /**
     * Holds the zip and the timestamp file; getZipFolder returns it.
     */
    private File mExternalCacheDir;
    /**
     * Holds the unpacked content that includes index.html; getContentLocation returns it.
     */
    private File mExternalFilesDir;



    /**
     * Starts in PLAYING so the first checkContent can send its request; setAppState calls
     * mListener, so listener must be non-null. The notification-click receiver stays registered
     * until onDestroy.
     */
    public ContentManagement(Activity main, Listener listener) {
        this.main = main;
        mListener = listener;
        setAppState(AppState.PLAYING);
        downloadManager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        main.registerReceiver(clickDownloadNotification, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    public Activity getMain() {
        return main;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * readFile yields 0 when the file is missing, i.e. the epoch, so any real server date counts
     * as newer and the first check downloads.
     */
    protected Date getIndexModificationDate () {
        return new Date(readFile());
    }

    /**
     * Stores the milliseconds as decimal text next to the zip; failures are logged, not thrown.
     */
    public void writeFile(long datetime) {
        try {
            PrintWriter writer = new PrintWriter(getZipFolder().getAbsolutePath()+"/lastModifiable.txt", "UTF-8");
            writer.print(datetime);
            writer.close();
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Only IOException, such as a missing file, falls back to 0; text that is not a whole number
     * makes parseLong throw NumberFormatException to the caller.
     */
    public long readFile() {
        long datetime = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(getZipFolder().getAbsolutePath()+ "/lastModifiable.txt"))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append(System.lineSeparator());
                line = br.readLine();
            }
            String everything = sb.toString();

            // Strips the separators added above, e.g. "12345\n" becomes "12345" and parses to
            // 12345.
            everything = everything.replace("\n", "")
                    .replace("\r", "");

            datetime = Long.parseLong(everything);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return datetime;
    }

    public File getZipFile() {
        return new File(getZipFolder().getAbsolutePath() + "/" +getZipFileName());
    }

    protected String getZipFileName() {
        return "import.zip";
    }

    protected File getZipFolder() {
        return getmExternalCacheDir();
    }

    public File getContentLocation() {
        return getmExternalFilesDir();
    }

    public File getIndexContentFile () {
        return new File(getContentLocation().getAbsolutePath() + "/index.html");
    }

    /**
     * Besides storing the state, DOWNLOADING, UNZIPPING and PLAYING update the progress UI;
     * UNZIPPING also drops the completion receiver and the download id because the download has
     * finished.
     */
    public void setAppState(String appState) {
        this.appState = appState;
        if (appState.equals(AppState.DOWNLOADING)) {
            //show download progress bar
            mListener.onHideUnzipping();
            mListener.onShowDownloadProgress();
        }
        if (appState.equals(AppState.UNZIPPING)) {
            //update unzip progress bar
            mListener.onHideDownloadProgress();

            if (downloadCompleteReceiver != null) {
                main.unregisterReceiver(downloadCompleteReceiver);
                downloadCompleteReceiver = null;
            }
            downloadId = 0;

            mListener.onShowUnzipping();
        }
        if (appState.equals(AppState.PLAYING)){
            //hide progress bars
            mListener.onHideDownloadProgress();
            mListener.onHideUnzipping();
        }
    }

    /**
     * A request is sent only while PLAYING and with no zip waiting; a zip that already exists is
     * unpacked instead, so the two branches never both run.
     */
    public void checkContent() {
        File zipFile = getZipFile();
        if (appState.equals(AppState.PLAYING) && !zipFile.exists()) {
            Timber.d("Check content by head request");
            setAppState(AppState.CHECKING);
            AsyncHttpRequestTask mAsyncHttpRequestTask = new AsyncHttpRequestTask();
            mAsyncHttpRequestTask.setCallback(this);
            mAsyncHttpRequestTask.execute( mDownloadUrl);
        }

        if (zipFile.exists()) {
            unpackZip();
        }
    }

    @Override
    public void processResponseHttpUrlConnection(HttpURLConnection response) {

        if (response != null) {
            try {
                // Accepts 200 and 301; any other code leaves the state at CHECKING, which also
                // stops onResume from checking again.
                if (response.getResponseCode() == HttpURLConnection.HTTP_OK || response.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {

                    String resHeader = response.getHeaderField("last-modified");
                    Timber.d("HEADER last modified: %s", resHeader);

                    // getLastModified returns 0 when the header is absent, so the date is the
                    // epoch and the branch falls through to PLAYING.
                    lastModifiedDate = new Date(response.getLastModified());
                    //check for updates
                    if (lastModifiedDate.after(getIndexModificationDate()) ) {

                        // With content already installed the user is asked first; on a first
                        // install the download starts without a prompt.
                        if (getIndexContentFile().exists()) {
                            //prompt user to download file
                            showAlertDownload();
                        }
                        else {
                            downloadContent();
                        }
                    } else {
                        setAppState(AppState.PLAYING);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // A null response from the request task is treated as a download failure.
            downloadError();
        }
    }

    @Override
    public void processResponseUpdateHttp(HttpURLConnection response) {
    }

    /**
     * Runs only from CHECKING or PLAYING; switching to DOWNLOADING first turns a repeat call into
     * a no-op, and POPUP or UNZIPPING also block it.
     */
    public void downloadContent () {
        if (appState.equals(AppState.CHECKING) || appState.equals(AppState.PLAYING)) {
            setAppState(AppState.DOWNLOADING);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mDownloadUrl));
            request.setDescription(mRequestDescription);
            request.setTitle(mRequestTitle);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // Removes a previous zip before the new request targets the same path.
            if (getZipFile().exists()) {
                getZipFile().delete();
            }
            request.setDestinationUri(Uri.parse(getZipFile().toURI().toString()));

            if (downloadCompleteReceiver == null) {
                //add listeners
                downloadCompleteReceiver = new DownloadCompleteReceiver();
                downloadCompleteReceiver.setContentManagement(this);
                main.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }

            // Cancels any earlier download so downloadId tracks a single request.
            if (downloadId > 0) {
                downloadManager.remove(downloadId);
            }

            downloadId = downloadManager.enqueue(request);
            startDownloadObserver();
        }
    }

    /**
     * Unregisters the previous observer first so only one observer follows the current downloadId.
     */
    protected void startDownloadObserver(){
        Uri uri = Uri.parse("content://downloads/my_downloads/" + downloadId);
        ContentResolver contentResolver = main.getContentResolver();
        if (downloadObserver != null) {
            contentResolver.unregisterContentObserver(downloadObserver);
        }
        downloadObserver = new DownloadObserver(new Handler(), this, null);
        contentResolver.registerContentObserver(uri, true, downloadObserver);
    }

    /**
     * The given state is set first; DOWNLOADING or UNZIPPING survive the check in the overload,
     * while any other value is replaced by PLAYING.
     */
    public void displayContent(boolean forceReloadWebview, String renderTo) {
        setAppState(renderTo);
        displayContent(forceReloadWebview);
    }

    public void displayContent(boolean forceReloadWebview) {
        // Keeps the progress states while a download or unzip runs; any other state, e.g. POPUP,
        // becomes PLAYING.
        if (!appState.equals(AppState.DOWNLOADING) && !appState.equals(AppState.UNZIPPING)) {
            setAppState(AppState.PLAYING);
        }
        File indexFile = getIndexContentFile();
        if (indexFile.exists()){
            URL url = null;
            try {
                url = indexFile.toURI().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url != null) {
                Timber.d("Display content");
                // The cache is cleared before loading so the webview shows the freshly unpacked
                // files.
                mListener.webviewClearCache();
                mListener.onLoadUrl(url.toString(), forceReloadWebview);
                String apk_url = main.getBaseContext().getString(R.string.apk_url);
                // An empty apk_url turns off the app-update check; otherwise a new
                // AppUpdateManagement runs on every display.
                if (apk_url.length() > 0){
                    checkAppUpdate();
                }
            }
        }
    }

    /**
     * POPUP blocks downloadContent and the onResume re-check while the dialog is open; both
     * buttons restore PLAYING, after which the positive button's download passes its state check.
     */
    protected void showAlertDownload() {
        Timber.d("Alert dialog");
        setAppState(AppState.POPUP);
        String message = String.format(main.getString(R.string.update_available));

        AlertDialog.Builder builder1 = new AlertDialog.Builder(main);
        builder1.setMessage(message).setCancelable(false).setPositiveButton(main.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        setAppState(AppState.PLAYING);
                        downloadContent();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        setAppState(AppState.PLAYING);
                    }
                });
        alert_dialog = builder1.create();
        alert_dialog.show();
    }

    public void checkAppUpdate(){
        AppUpdateManagement mAppUpdateManagement = new AppUpdateManagement(main, mListener);
        mAppUpdateManagement.executeTask();
    }

    /**
     * UNZIPPING is set before the task runs so the download UI is hidden and the unzip indicator
     * shows.
     */
    public void unpackZip() {
        setAppState(AppState.UNZIPPING);

        AsyncUnzipTask asyncUnzipTask = new AsyncUnzipTask(this);

        asyncUnzipTask.execute();
    }

    /**
     * Only the observer is released here; onResume re-registers one if the state is still
     * DOWNLOADING.
     */
    public void onPause() {
        if (downloadObserver != null) {
            ContentResolver contentResolver = main.getContentResolver();
            contentResolver.unregisterContentObserver(downloadObserver);
        }
    }

    /**
     * PLAYING triggers a new check; CHECKING, POPUP and UNZIPPING are left alone.
     */
    public void onResume() {
        if (appState.equals(AppState.DOWNLOADING)) {
            startDownloadObserver();
        }
        if (appState.equals(AppState.PLAYING)) {
            checkContent();
        }
    }

    public void onDestroy() {
        main.unregisterReceiver(clickDownloadNotification);
        if (downloadCompleteReceiver != null) {
            main.unregisterReceiver(downloadCompleteReceiver);
        }
    }

    /**
     * The dialog opens only when the state is not already POPUP, so repeated errors do not stack
     * dialogs; its positive button retries the download.
     */
    public void downloadError() {
        Timber.d("Alert dialog download error");

        if (downloadCompleteReceiver != null) {
            main.unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
            downloadId = 0;
        }

        if (!appState.equals(AppState.POPUP)) {
            setAppState(AppState.POPUP);
            String message = String.format(main.getString(R.string.download_error));

            AlertDialog.Builder builder1 = new AlertDialog.Builder(main);
            builder1.setMessage(message).setCancelable(false).setPositiveButton(main.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setAppState(AppState.PLAYING);
                            downloadContent();
                        }
                    })
                    .setNegativeButton(main.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setAppState(AppState.PLAYING);
                        }
                    });
            alert_dialog = builder1.create();
            alert_dialog.show();
        }
    }

    /**
     * Starts the class of the context passed to onReceive with REORDER_TO_FRONT, which brings an
     * existing instance forward instead of stacking a new one.
     */
    private final BroadcastReceiver clickDownloadNotification = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, context.getClass());
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getMain().startActivity(i); } };

    /**
     * All progress and display callbacks go through whichever listener is set at the time.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    public String getmDownloadUrl() {
        return mDownloadUrl;
    }

    public void setmDownloadUrl(String mDownloadUrl) {
        this.mDownloadUrl = mDownloadUrl;
    }

    public String getmRequestTitle() {
        return mRequestTitle;
    }

    public void setmRequestTitle(String mRequestTitle) {
        this.mRequestTitle = mRequestTitle;
    }

    public String getmRequestDescription() {
        return mRequestDescription;
    }

    public void setmRequestDescription(String mRequestDescription) {
        this.mRequestDescription = mRequestDescription;
    }

    public File getmExternalCacheDir() {
        return mExternalCacheDir;
    }

    /**
     * getZipFolder returns this value directly, so it must be set before any zip or timestamp path
     * is built, or getAbsolutePath fails on null.
     */
    public void setmExternalCacheDir(File mExternalCacheDir) {
        this.mExternalCacheDir = mExternalCacheDir;
    }

    public File getmExternalFilesDir() {
        return mExternalFilesDir;
    }

    /**
     * getContentLocation returns this value, so index.html cannot be found until it is set.
     */
    public void setmExternalFilesDir(File mExternalFilesDir) {
        this.mExternalFilesDir = mExternalFilesDir;
    }
}
