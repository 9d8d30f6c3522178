/*
 * Turns content-change notifications into download progress reports: on each change it queries
 * DownloadManager for the tracked download and passes bytes downloaded so far and the total size
 * to the owner's listener. It follows the ContentManagement download when one was given, otherwise
 * the AppUpdateManagement one, using that manager's own DownloadManager and listener.
 */
package com.ellavel.emagazine.sources.http;

import android.app.DownloadManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.ellavel.emagazine.sources.AppUpdateManagement;
import com.ellavel.emagazine.sources.ContentManagement;

import timber.log.Timber;

public class DownloadObserver extends ContentObserver {

  protected ContentManagement contentManagement;
  protected AppUpdateManagement mAppUpdateManagement;

  public DownloadObserver(Handler handler, ContentManagement contentManagement,
      AppUpdateManagement appUpdateManagement) {
    super(handler);
    this.contentManagement = contentManagement;
    this.mAppUpdateManagement = appUpdateManagement;
  }

  @Override public void onChange(boolean selfChange, Uri uri) {
    Timber.d("onChange : %b | %s", selfChange, uri.toString());
    DownloadManager.Query query = new DownloadManager.Query();
    Cursor c = null;
    if (contentManagement != null) {
      query.setFilterById(contentManagement.downloadId);
      c = contentManagement.getDownloadManager().query(query);
    } else if (mAppUpdateManagement != null) {
      query.setFilterById(mAppUpdateManagement.downloadId);
      c = mAppUpdateManagement.getmDownloadManager().query(query);
    }
    if (c.moveToFirst()) {
      int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
      int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

      long expectedZipFileSize = c.getLong(sizeIndex);
      long actualZipFileSize = c.getLong(downloadedIndex);

      // The listener receives downloaded bytes first, then the total; for example 2500000 and
      // 10000000 for a download a quarter done.
      if (contentManagement != null) {
        contentManagement.getListener()
            .onProcessDownloadingProgress(actualZipFileSize, expectedZipFileSize);
      } else if (mAppUpdateManagement != null) {
        mAppUpdateManagement.getListener()
            .onProcessDownloadingProgress(actualZipFileSize, expectedZipFileSize);
      }
    }
    // Closes the cursor whether or not it had a row.
    c.close();
  }
}
