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
 * progress, then shows the content, or the download error if it failed, on the UI thread.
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

    try (ZipFile zipFile = new ZipFile(contentManagement.getZipFile())) {
      String outputDirectory = contentManagement.getContentLocation().getAbsolutePath() + "/";
      // The trailing separator keeps a sibling such as "/data/content2/x" from passing the prefix
      // check for "/data/content/".
      String canonicalOutput = new File(outputDirectory).getCanonicalPath() + File.separator;

      byte[] buffer = new byte[1024];
      int count;
      Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

      while (zipEntries.hasMoreElements()) {
        cnt++;
        ze = zipEntries.nextElement();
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
          try (FileOutputStream fos = new FileOutputStream(fullPathName)) {
            while ((count = is.read(buffer)) != -1) {
              fos.write(buffer, 0, count);
            }
          }
        }

        is.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }

    // Only a complete extraction is marked current; the archive is kept until then.
    if (contentManagement.lastModifiedDate != null) {
      contentManagement.writeFile(contentManagement.lastModifiedDate.getTime());
    }

    contentManagement.getZipFile().delete();

    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    if (result) {
      contentManagement.displayContent(true,AppState.PLAYING);
    } else {
      contentManagement.downloadError();
    }

  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    // values[0] is the 1-based entry number and values[1] is the total entry count.
    contentManagement.getListener().onProcessUnzippingStatus(values[0], values[1]);
  }

}
