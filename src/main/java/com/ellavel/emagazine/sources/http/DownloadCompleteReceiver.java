/*
 * Reacts to DownloadManager completion broadcasts for the two downloads it tracks: the content
 * download of the ContentManagement and the app-update download of the AppUpdateManagement, each
 * injected through a setter and matched by its downloadId. It looks up the finished download's
 * status. A successful content download is unpacked, a successful update is installed through
 * updateApp, and a failed content download is reported through downloadError.
 */
package com.ellavel.emagazine.sources.http;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.ellavel.emagazine.sources.AppUpdateManagement;
import com.ellavel.emagazine.sources.ContentManagement;

import timber.log.Timber;

public class DownloadCompleteReceiver extends BroadcastReceiver {

  protected ContentManagement contentManagement;
  protected AppUpdateManagement mAppUpdateManagement;

  @Override public void onReceive(Context context, Intent intent) {
    //check if the broadcast message is for our Enqueued download
    long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    DownloadManager downloadManager =
        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    // Content is checked first, so if both managers held the same id the content branch wins.
    boolean isContentDownload = contentManagement != null && contentManagement.downloadId == referenceId;

    if (isContentDownload || (
        mAppUpdateManagement != null && mAppUpdateManagement.downloadId == referenceId)) {
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(referenceId);
      Cursor c = downloadManager.query(query);

      if (c.moveToFirst()) {
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int returnCode = c.getInt(columnIndex);

        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
        int returnReason = c.getInt(columnReason);

        Timber.d("Return Code :  %d", returnCode);
        Timber.d("Return Reason :  %d", returnReason);
        if (returnCode == DownloadManager.STATUS_SUCCESSFUL) {
          if (isContentDownload) {
            contentManagement.unpackZip();
          } else if (mAppUpdateManagement != null) {
            mAppUpdateManagement.updateApp();
          }
        } else {
          // A failed update download gets no callback here.
          if (isContentDownload) {
            contentManagement.downloadError();
          }
        }
      }
      c.close();
    }
  }

  public void setAppUpdateManagement(AppUpdateManagement appUpdateManagement) {
    this.mAppUpdateManagement = appUpdateManagement;
  }

  public void setContentManagement(ContentManagement contentManagement) {
    this.contentManagement = contentManagement;
  }
}
