/*
 * Finds a free local port in the background by probing upward from a start port.
 */
package com.ellavel.emagazine.sources.http;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.Socket;

public class AsyncHttpServerPort extends AsyncTask<Integer, Void, Integer> {

  /**
   * A successful connect to localhost means something listens there, so the port is taken; any
   * IOException counts it as free.
   */
  public static boolean available(int port) {
    Socket socket = null;
    boolean isAvailable = true;
    try {
      socket = new Socket("localhost", port);
      isAvailable = false;
    } catch (IOException e) {
      isAvailable = true;
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return isAvailable;
  }

  @Override protected Integer doInBackground(Integer... params) {
    int port = params[0];

    // Example: starting at 8080 with 8080 and 8081 taken returns 8082.
    while (!AsyncHttpServerPort.available(port) && port <= 65535) {
      port++;
    }
    return port;
  }
}
