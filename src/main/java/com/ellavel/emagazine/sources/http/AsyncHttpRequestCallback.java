package com.ellavel.emagazine.sources.http;

import java.net.HttpURLConnection;

/**
 * Result sink for AsyncHttpRequestTask; which method is called depends on the implementing class,
 * not on the request.
 */
public interface AsyncHttpRequestCallback {

  /**
   * Callback that returns the HttpUrlConnection for application update
   * @param urlConnection Response from http request
   */
  void processResponseUpdateHttp(HttpURLConnection urlConnection);


  /**
   * Callback that returns the HttpUrlConnection for content update
   * @param urlConnection Response from http request
   */
  void processResponseHttpUrlConnection(HttpURLConnection urlConnection);
}
