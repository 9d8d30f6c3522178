/*
 * Starts the given SimpleWebServer off the main thread and reports running state through the
 * AppInterface callback; stopServer stops it and reports false.
 */
package com.ellavel.emagazine.sources.http;

import android.os.AsyncTask;

import com.ellavel.emagazine.sources.AppInterface;

import fi.iki.elonen.SimpleWebServer;

import java.io.IOException;

import timber.log.Timber;

public class AsyncHttpServerTask extends AsyncTask<SimpleWebServer, Void, Void> {

  protected SimpleWebServer simpleWebServer;
  private AppInterface callback;

  @Override protected Void doInBackground(SimpleWebServer... params) {
    simpleWebServer = params[0];
    try {
      simpleWebServer.start();

      Timber.d("Started");
      // Reached only when start() did not throw, so the callback hears true only for a started
      // server; setCallback must come before execute.
      callback.onServerIsRunning(true);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public void setCallback(AppInterface callback) {
    this.callback = callback;
  }

  public void stopServer() {
    cancel(true);
    if (simpleWebServer != null) {
      simpleWebServer.stop();
      callback.onServerIsRunning(false);
      Timber.d("Stopped");
    }
  }
}
