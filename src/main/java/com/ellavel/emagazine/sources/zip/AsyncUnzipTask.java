package com.ellavel.emagazine.sources.zip;

import android.os.AsyncTask;
import android.util.Log;

import com.ellavel.emagazine.sources.AppState;
import com.ellavel.emagazine.sources.ContentManagement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts the content zip into the content location on a background thread, reporting per-entry
 * progress, then shows the content on the UI thread.
 */
public class AsyncUnzipTask extends AsyncTask<Void, Integer, Boolean> {

  private static final String TAG = "AsyncUnzipTask";
  protected ContentManagement contentManagement;

  public AsyncUnzipTask(final ContentManagement contentManagement) {
    this.contentManagement = contentManagement;

  }

  @Override
  protected Boolean doInBackground(final Void... params) {
    int cnt = 0;
    InputStream is;
    ZipEntry ze;

    try {
      ZipFile zipFile = new ZipFile(contentManagement.getZipFile());
      String outputDirectory = contentManagement.getContentLocation().getAbsolutePath() + "/";
      // The trailing separator keeps a sibling such as "/data/content2/x" from passing the prefix
      // check for "/data/content/".
      String canonicalOutput = new File(outputDirectory).getCanonicalPath() + File.separator;

      byte[] buffer = new byte[1024];
      int count;
      FileOutputStream fos;
      Enumeration zipEntries = zipFile.entries();

      while (zipEntries.hasMoreElements()) {
        cnt++;
        ze = (ZipEntry) zipEntries.nextElement();
        is = zipFile.getInputStream(ze);
        String filename = ze.getName();

        // Progress is published before the path check, so skipped entries still count: entry 3 of
        // 10 reports (3, 10).
        this.publishProgress(cnt, zipFile.size());

        // Skip entries that would resolve outside the output directory
        if (!new File(outputDirectory + filename).getCanonicalPath().startsWith(canonicalOutput)) {
          is.close();
          continue;
        }

        // Need to create directories if not exists, or it will
        // generate an Exception...
        if (ze.isDirectory()) {
          File fmd = new File(outputDirectory + filename);
          fmd.mkdirs();

        } else {
          String fullPathName = outputDirectory + filename;
          try {
            new File(fullPathName).getParentFile().mkdirs();
          } catch (SecurityException ex) {
            Log.e(TAG, ex.toString());
          }
          fos = new FileOutputStream(fullPathName);

          while ((count = is.read(buffer)) != -1) {
            fos.write(buffer, 0, count);
          }

          fos.close();
        }

        is.close();
      }
      zipFile.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Runs even if extraction threw, and the archive is deleted afterwards either way.
    if (contentManagement.lastModifiedDate != null) {
      contentManagement.writeFile(contentManagement.lastModifiedDate.getTime());
    }

    contentManagement.getZipFile().delete();

    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    contentManagement.displayContent(true,AppState.PLAYING);

  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    // values[0] is the 1-based entry number and values[1] is the total entry count.
    contentManagement.getListener().onProcessUnzippingStatus(values[0], values[1]);
  }

}
