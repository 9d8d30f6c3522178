package com.ellavel.emagazine.sources.webview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * The CookieJavaScriptInterface class extends on the {@link Object} superclass and provides a easy to implement solution
 * for setting cookies through the javascript window object on the device webview. It implements a set of simple
 * functions that allow to save the variables set through the window object, in order to make them persistent. This is
 * strongly needed for allowing certain functionalities to be preserved once the page/webview is refreshed and/or the
 * user navigates through the app (such as the widget configuration options).
 * <p>
 * WARNING: in order to get this working it needs to be remembered that {@link #globalVarName} <u>must</u> match the
 * name passed to the WebView's addJavascriptInterface(Object, String) method. Failure to do so will result in a
 * 'Uncaught ReferenceError'.
 */
public class CookieJavaScriptInterface {
    /**
     * Global javascript variable name (in the current context) used for setting and retrieving cookies.
     */
    public static String globalVarName = "AndroidWebAppVirtualCookie"; //WARNING: needs to match the javascript
    // interface name in order to be properly included

    /**
     * Namespace for the virtual cookie.
     */
    protected String cookieNamespace = "virtual_cookie";

    /**
     * The {@link android.app.Activity} instance hosting the webview.
     */
    protected final Activity activity;

    /**
     * The {@link SharedPreferences} file where the cookie is stored
     */
    protected SharedPreferences preferences;


    /**
     * Constructor for the Javascript Interface which allows to store the context of the {@link Activity} which
     * currently hosts it, so that the developer does not need to specify it every time.
     *
     * @param activity the {@link Activity} to be stored
     */
    public CookieJavaScriptInterface(Activity activity) {
        this.activity = activity;
        // Activity-level preferences are keyed to this activity's class, so other activities do
        // not see these cookies.
        this.preferences = this.activity.getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Fetches the current cookie namespace
     *
     * @return cookie namespace
     */
    public String getCookieNamespace() {
        return cookieNamespace;
    }

    /**
     * Set the cookie namespace - this allows to have multiple cookies in the same webview, by variating the namespace's
     * name
     *
     * @param paramName name of/for the namespace
     */
    public void setCookieNamespace(final String paramName) {
        // Switching the namespace changes which key later reads and writes use; values stored
        // under the old key remain.
        cookieNamespace = paramName;
    }

    /**
     * Sets the cookie by editing the activity's private {@link SharedPreferences} under the cookie namespace.
     *
     * @param val the value of the cookie
     */
    @JavascriptInterface
    public void setCookies(final String val) {
        // The whole document.cookie string is stored as one value, so each assignment replaces
        // everything stored before, unlike a browser, where an assignment adds one cookie.
        // commit() writes synchronously, so an immediately following read sees the new value.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(cookieNamespace, val);
        editor.commit();
    }

    /**
     * Returns the value of the cookie stored in the activity's private {@link SharedPreferences}.
     *
     * @return the value of the cookie
     */
    @JavascriptInterface
    public String getCookies() {
        // Returns an empty string when nothing is stored, matching document.cookie on a page with
        // no cookies.
        return preferences.getString(cookieNamespace, "");
    }


    /**
     * Deletes the cookie value stored under the current cookie namespace.
     *
     * @param value unused
     */
    @JavascriptInterface
    public void deleteCookies(final String value) {
        // The argument is ignored; the entry under the current namespace is always removed.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(cookieNamespace);
        editor.commit();
    }

}
