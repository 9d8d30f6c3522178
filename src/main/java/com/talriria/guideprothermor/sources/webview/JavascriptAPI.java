/*
 * Concrete JavaScript bridge for this app package; it only passes its context, activity and web
 * view to BaseJavascriptAPI's constructor and adds nothing else.
 */
package com.talriria.guideprothermor.sources.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.ellavel.emagazine.sources.webview.BaseJavascriptAPI;

public class JavascriptAPI extends BaseJavascriptAPI {
    public JavascriptAPI(Context baseContext, Activity activity, WebView webView) {
        super(baseContext, activity, webView);
    }
}
