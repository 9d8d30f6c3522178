/*
 * Checks whether a newer APK is published at the apk_url resource and, with the user's consent,
 * downloads it through the system DownloadManager. executeTask starts an AsyncHttpRequestTask with
 * this object as callback. processResponseUpdateHttp compares the server's Last-Modified time with
 * the installed package's lastUpdateTime; when the server is newer, it shows a dialog whose
 * positive button calls downloadContent. That method enqueues the download to Utils.apkSavePath
 * and attaches a DownloadCompleteReceiver and a DownloadObserver that both receive this instance.
 * updateApp then hands the saved file to the package installer.
 */
package com.ellavel.emagazine.sources;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.ellavel.emagazine.R;
import com.ellavel.emagazine.Utils;
import com.ellavel.emagazine.sources.http.AsyncHttpRequestCallback;
import com.ellavel.emagazine.sources.http.AsyncHttpRequestTask;
import com.ellavel.emagazine.sources.http.DownloadCompleteReceiver;
import com.ellavel.emagazine.sources.http.DownloadObserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import timber.log.Timber;

public class AppUpdateManagement implements AsyncHttpRequestCallback {
    private DownloadManager mDownloadManager;
    private Context mContext;
    private Date lastModifiedDate;
    /**
     * Zero means nothing has been enqueued yet; a positive id from an earlier request is removed
     * before the next enqueue.
     */
    public long downloadId;
    private AlertDialog mAlertDialog;
    /**
     * Null until a newer version is detected; downloadContent calls equals on it, so it must be
     * set before that method runs.
     */
    private String mAppState;
    private Listener mListener;
    /**
     * Created lazily on the first download and reused by later ones in the same instance.
     */
    private DownloadCompleteReceiver downloadCompleteReceiver;
    private DownloadObserver downloadObserver;

    public AppUpdateManagement(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        // The DownloadManager system service is looked up once here and shared by every download
        // this instance starts.
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Only processResponseUpdateHttp acts on the result; processResponseHttpUrlConnection is left
     * empty in this class.
     */
    public void executeTask(){
        AsyncHttpRequestTask mAsyncHttpRequestTask = new AsyncHttpRequestTask();
        mAsyncHttpRequestTask.setCallback(this);
        mAsyncHttpRequestTask.execute(
                mContext.getString(R.string.apk_url)
        );
    }

    public DownloadManager getmDownloadManager() {
        return mDownloadManager;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * ACTION_VIEW with the package-archive MIME type lets the system installer open the file;
     * FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity.
     */
    public void updateApp(){
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Utils.apkSavePath(mContext), "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(install);
    }

    /**
     * Only DOWNLOADING and PLAYING change the progress UI; any other state is just stored.
     */
    private void setAppState(String appState){
        mAppState = appState;
        if (appState.equals(AppState.DOWNLOADING)){
            //update apk progress bar
            mListener.onHideUnzipping();
            mListener.onShowDownloadProgress();
        }
        if (appState.equals(AppState.PLAYING)){
            //hide progress bars
            mListener.onHideDownloadProgress();
            mListener.onHideUnzipping();
        }
    }

    /**
     * The URI is keyed by downloadId, so this must run after enqueue has assigned the id; the
     * observer gets null for the content manager and this object for the APK path.
     */
    private void startDownloadObserver(){
        Uri uri = Uri.parse("content://downloads/my_downloads/" + downloadId);
        downloadObserver = new DownloadObserver(new Handler(), null, this);
        ContentResolver contentResolver = mContext.getContentResolver();
        contentResolver.registerContentObserver(uri, true, downloadObserver);
    }

    private void downloadContent() {
        // Setting DOWNLOADING first makes a repeated call a no-op while a download is in progress.
        if (mAppState.equals(AppState.CHECKING) || mAppState.equals(AppState.PLAYING)) {
            setAppState(AppState.DOWNLOADING);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mContext.getString(R.string.apk_url)));
            request.setTitle(mContext.getString(R.string.download_title));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            request.setDestinationUri(Utils.apkSavePath(mContext));

            if (downloadCompleteReceiver == null) {
                //add listeners
                downloadCompleteReceiver = new DownloadCompleteReceiver();
                downloadCompleteReceiver.setAppUpdateManagement(this);
                mContext.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }

            // Cancels an earlier APK download so only one request is tracked through downloadId.
            if (downloadId > 0) {
                mDownloadManager.remove(downloadId);
            }

            downloadId = mDownloadManager.enqueue(request);
            startDownloadObserver();
        }
    }

    /**
     * Returns null when the package lookup throws NameNotFoundException; otherwise the time the
     * app was last installed or updated.
     */
    @Nullable
    private Date getLastUpdateTime(){
        Date lastUpdateTimeDate = null;
        try {
            long lastUpdateTime = mContext.getPackageManager().getPackageInfo(mContext.getApplicationContext().getPackageName(), 0).lastUpdateTime;
            lastUpdateTimeDate = new Date(lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lastUpdateTimeDate;
    }

    @Override
    public void processResponseHttpUrlConnection(HttpURLConnection response) {
        
    }

    @Override
    public void processResponseUpdateHttp(HttpURLConnection response) {

        try {
            // Only HTTP 200 continues; a null response or any other code does nothing, and an
            // IOException from reading the status is caught below.
            if (response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK) {

                String resHeader = response.getHeaderField("last-modified");
                Timber.d("HEADER last modified: %s", resHeader);

                // getLastModified returns 0 when the header is missing, which gives the epoch and
                // so never counts as newer than a real install time.
                lastModifiedDate = new Date(response.getLastModified());

                //check for updates
                if (lastModifiedDate.after( getLastUpdateTime() )) {

                    // Setting PLAYING here is what lets downloadContent's state check pass when
                    // the user accepts.
                    setAppState(AppState.PLAYING);
                    String message = mContext.getString(R.string.new_update_apk);
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                    // Non-cancelable, so the dialog closes only through one of its two buttons.
                    builder1.setMessage(message).setCancelable(false).setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    downloadContent();
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    mAlertDialog = builder1.create();
                    mAlertDialog.show();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}
