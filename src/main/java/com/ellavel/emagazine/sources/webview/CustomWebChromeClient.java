package com.ellavel.emagazine.sources.webview;

import android.webkit.WebChromeClient;

/**
 * The CustomWebChromeClient class is a general implementation of the {@link WebChromeClient} object, which handles UI
 * changes of the webview. It currently keeps the default behavior.
 */
public class CustomWebChromeClient extends WebChromeClient {
}
