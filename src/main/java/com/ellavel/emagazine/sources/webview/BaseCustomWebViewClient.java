package com.ellavel.emagazine.sources.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellavel.emagazine.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The BaseCustomWebViewClient class is a general implementation of the {@link WebViewClient} object (which is a class
 * specified by the WebKit team as a basis for implementing your own behavior after page loading, user input, etc). This
 * ensures a common behavior for the Javascript interaction on the widgets we develop.
 */
public class BaseCustomWebViewClient extends WebViewClient {
  /**
   * Any URL containing this string is treated as a call into the javascript API, not as a page to
   * load.
   */
  protected static final String NAMESPACE = "fi.emagazine";
    protected Context mContext;
    protected BaseJavascriptAPI mJsAPI;

    /**
     * Constructor for the class accepting three parameters as the {@link Context}, {@link android.app.Activity} and the
     * parental {@link WebView} object for the current view.
     *
     * @param context  the {@link Context} of the current activity
     * @param activity the {@link android.app.Activity} itself
     * @param webView  the parental {@link WebView} object
     */
    public BaseCustomWebViewClient(Context context, Activity activity, final WebView webView) {
        mContext = context;
        mJsAPI = new BaseJavascriptAPI(context, activity, webView);
    }

    /**
     * This method is triggered after the page parsing is finished. It redirects the page's cookies to the virtual
     * cookie interface and reports the screen view.
     *
     * @param view the {@link WebView} object containing our current page
     * @param url  the string representing the url's loaded address
     */
    @Override
    public void onPageFinished(final WebView view, final String url) {
        /** Route document.cookie reads and writes through the virtual cookie javascript interface */
        String virtualCookiePatch = "javascript: " +
                "document.__defineGetter__('cookie', function() {\n" +
                "        return AndroidWebAppVirtualCookie.getCookies();\n" +
                "    });\n" +
                "    document.__defineSetter__('cookie', function(val) {\n" +
                "        AndroidWebAppVirtualCookie.setCookies(val);\n" +
                "    });";
        // A new document gets the native cookie property back, so the patch is reinstalled after
        // every page load. Its object name must match CookieJavaScriptInterface.globalVarName.
        view.loadUrl(virtualCookiePatch);
        mJsAPI.sendScreenView(url);
    }

    /**
     * This method is triggered when a new url is about to be loaded in the view. Calendar links open the calendar app,
     * store links and mailto: links are passed to external apps, pdf links open the local file in a pdf viewer and urls
     * in the app's namespace call the matching javascript API function.
     *
     * @param view the {@link WebView} object containing our current page
     * @param url  the string representing the url's loaded address
     *
     * @return true if we are having additional actions/behavior implemented besides the link tap, and false otherwise
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // True stops the WebView loading the URL itself. Every handled branch keeps it true,
        // including a pdf outside the files folder and unknown API function names.
        boolean valToRet = true;
        // Checks are substring matches in this order, so a URL containing several markers goes to
        // the first matching branch.
        if (url.contains("calshow")) {
          launchExternalUrl("content://com.android.calendar/time");
        }
        else if (url.contains("play.google")) {
          launchExternalUrl(url);
        }
        else if(url.contains(NAMESPACE)){
            String[] params = url.split("://")[1].split("/");
            String functionName = params[0];
            String[] functionParams = Arrays.copyOfRange(params, 1, params.length);
            if(functionName.toLowerCase().equals("takepicture")){
                this.mJsAPI.takePicture(functionParams);
            }
            else if (functionName.toLowerCase().equals("computeavailablesize")) {
                BaseJavascriptAPI.computeAvailableSize();
            }
        }
        else if (url.contains("mailto")) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.email_intent_title)));
        } else if (url.contains(".pdf")) {
          // The URL's path is appended to the external files dir, e.g. "/files" + "/mag/a.pdf"
          // gives "/files/mag/a.pdf".
          String baseDir = String.valueOf(mContext.getExternalFilesDir(null));
          String path = baseDir + Uri.parse(url).getPath();
          File file = new File(path);
          // Opens the file only if its resolved path stays within the files dir, so ".." segments
          // cannot reach other locations.
          if (isInsideFolder(new File(baseDir), file)) {
            Uri uri = Uri.fromFile(file);
            Intent intentPDF = new Intent(Intent.ACTION_VIEW);
            intentPDF.setDataAndType(uri, "application/pdf");
            mContext.startActivity(intentPDF);
          }
        }
        else {
            valToRet = super.shouldOverrideUrlLoading(view, url);
        }
        return valToRet;
    }

  /**
   * Canonical paths resolve ".." and symlinks. The separator suffix stops a sibling such as
   * "files2" from matching "files". Paths that cannot be resolved count as outside.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      String folderPath = folder.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  public void launchExternalUrl(String url) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    mContext.startActivity(i);
  }
}
