/*
 * Sends a HEAD request to the URL passed as the first execute argument off the main thread, then
 * hands the connection to the callback on the main thread. The callback's runtime type picks the
 * method: an AppUpdateManagement gets processResponseUpdateHttp, a ContentManagement gets
 * processResponseHttpUrlConnection, and any other callback gets nothing.
 */
package com.ellavel.emagazine.sources.http;

import android.os.AsyncTask;

import com.ellavel.emagazine.sources.AppUpdateManagement;
import com.ellavel.emagazine.sources.ContentManagement;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;

public class AsyncHttpRequestTask extends AsyncTask<String, Void, HttpURLConnection> {

  protected AsyncHttpRequestCallback callback;

  @Override protected HttpURLConnection doInBackground(String... params) {
    HttpURLConnection urlConnection = null;
    // Process-wide property: it disables connection reuse for later connections as well.
    System.setProperty("http.keepAlive", "false");
    try {
      URL url = new URL(params[0]);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestMethod("HEAD");
      urlConnection.getInputStream().close();
      urlConnection.getResponseCode();

    } catch (MalformedURLException e) {
      Timber.e(e.getMessage());
    } catch (IOException e) {
      Timber.e(e.getMessage());
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    // After a malformed URL the callback receives null; after an I/O error it still receives the
    // opened connection, with the error only logged.
    return urlConnection;
  }

  @Override protected void onPostExecute(HttpURLConnection httpURLConnection) {
    super.onPostExecute(httpURLConnection);

    if (callback instanceof AppUpdateManagement) {
      callback.processResponseUpdateHttp(httpURLConnection);
    } else if (callback instanceof ContentManagement) {
      callback.processResponseHttpUrlConnection(httpURLConnection);
    }
  }

  public AsyncHttpRequestCallback getCallback() {
    return callback;
  }

  public void setCallback(AsyncHttpRequestCallback callback) {
    this.callback = callback;
  }
}
