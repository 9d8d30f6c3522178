package com.talriria.guideprothermor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellavel.emagazine.R;
import com.ellavel.emagazine.sources.webview.CookieJavaScriptInterface;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The host's part of running the app, which Robolectric records but does not do: it fetches the
 * DownloadManager's downloads, finishes the WebView's page loads, answers dialogs and returns
 * pictures. AsyncTasks run in line, so each step ends with a settled screen. Used by the start
 * (Start) and the tests; with an output stream it prints the screen whenever it changes.
 */
public class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final PrintStream out;
    private long nextDownloadId;
    private String pageUrl, screen = "";
    private int pageReloads;

    public Host(PrintStream out) {
        this.out = out;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // Robolectric numbers downloads from 0; those of an earlier activity are done.
        nextDownloadId = downloads().getRequestCount();
        controller.setup();
        settle();
    }

    /**
     * The device's media provider, which Robolectric lacks. Starting the camera has it scan the
     * file:// output (target SDK below 30); its answer here is the file's own Uri.
     */
    public static class MediaProvider extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return answer;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Runs the main thread's queue, finishing each page load the WebView starts. */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            while (!looper.isIdle()) {
                looper.runOneTask();
                show();
            }
            finishPageLoad();
            show();
        } while (!looper.isIdle());
    }

    private void finishPageLoad() {
        WebView webView = activity.getWebView();
        ShadowWebView shadow = shadowOf(webView);
        String url = webView.getUrl();
        boolean newPage = url != null && !url.startsWith("javascript:") && !url.equals(pageUrl);
        if (newPage || (pageUrl != null && shadow.getReloadInvocations() != pageReloads)) {
            pageUrl = newPage ? url : pageUrl;
            pageReloads = shadow.getReloadInvocations();
            shadow.getWebViewClient().onPageFinished(webView, pageUrl);
            if (out != null) {
                try {
                    print("page loaded " + pageUrl + ", body: " + fetch(pageUrl));
                } catch (IOException e) {
                    print("page loaded " + pageUrl + ", not served: " + e);
                }
            }
        }
    }

    /** The page the WebView shows, or null. */
    public String pageUrl() {
        return pageUrl;
    }

    /** Taps a link on the page; false when the WebView is to load it itself. */
    public boolean tap(String url) {
        print("tap " + url);
        WebView webView = activity.getWebView();
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        settle();
        return handled;
    }

    /** Answers the chooser the app started for result with a picture, as the camera's or the gallery's result. */
    public void returnPicture(File picture, boolean gallery) throws IOException {
        print("return " + picture + " as the " + (gallery ? "gallery's" : "camera's") + " result");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = null;
        if (gallery) {
            data = new Intent().setData(Uri.fromFile(picture));
        } else {
            Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(picture.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
        settle();
    }

    /** The next activity the app started, or null. */
    public Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** The cookie interface the activity registered on the WebView. */
    public CookieJavaScriptInterface cookies() {
        return (CookieJavaScriptInterface) shadowOf(activity.getWebView()).getJavascriptInterface(CookieJavaScriptInterface.globalVarName);
    }

    /** The JavaScript the app last loaded in the WebView, or null. */
    public String javascript() {
        String url = activity.getWebView().getUrl();
        return url != null && url.startsWith("javascript:") ? url : null;
    }

    /** The picture that javascript:onPicture('data:image/jpeg;base64,...') hands the page. */
    public static BufferedImage picture(String javascript) throws IOException {
        String data = javascript.substring(javascript.indexOf(',') + 1, javascript.lastIndexOf('\''));
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
    }

    /** Performs each download the app enqueued; false when there was none. */
    public boolean performDownloads() {
        ShadowDownloadManager manager = downloads();
        boolean any = false;
        for (DownloadManager.Request request; (request = manager.getRequest(nextDownloadId)) != null; nextDownloadId++) {
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            File destination = new File(shadow.getDestination().getPath());
            destination.getParentFile().mkdirs();
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            // A failed download's size stays unknown: -1.
            shadow.setTotalSize(shadow.getStatus() == DownloadManager.STATUS_FAILED ? -1 : destination.length());
            shadow.setBytesSoFar(destination.length());
            print("download " + shadow.getUri() + " -> " + destination + ": " + destination.length() + " bytes");
            activity.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + nextDownloadId), null);
            settle();
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, nextDownloadId));
            settle();
            any = true;
        }
        return any;
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Sends a broadcast to the receivers the manifest declares, as the system does: Robolectric
     * registers them by their actions alone, which a broadcast with data does not match.
     */
    public void broadcastToManifest(Intent intent) throws ReflectiveOperationException {
        for (ResolveInfo info : activity.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(activity.getApplication(), intent);
        }
        settle();
    }

    /** The message of the dialog on screen, or null. */
    public String dialog() {
        AlertDialog dialog = shownDialog();
        return dialog != null ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** The last dialog shown that is still on screen, or null. */
    private static AlertDialog shownDialog() {
        AlertDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown = dialog.isShowing() && dialog instanceof AlertDialog ? (AlertDialog) dialog : shown;
        }
        return shown;
    }

    public void answer(boolean yes) {
        print("answer " + (yes ? "yes" : "no"));
        shownDialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
    }

    /** What the download panel shows: visibility, status, details and progress. */
    public String panel() {
        View panel = activity.findViewById(R.id.relativeLayoutDownload);
        return (panel.getVisibility() == View.VISIBLE ? "shown" : "hidden") + " | "
                + ((TextView) activity.findViewById(R.id.textViewStatus)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.textViewDetails)).getText() + " | progress "
                + ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress();
    }

    /** The content server: serves a folder on localhost:8000 with Last-Modified, as url_webview and apk_url expect. */
    public static HttpServer serve(File folder) {
        HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress("localhost", 8000), folder.toPath().toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
        server.start();
        return server;
    }

    /** GETs a URL and returns its body. */
    public static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void show() {
        if (out == null) {
            return;
        }
        String script = javascript();
        if (script != null && script.startsWith("javascript:onPicture")) {
            try {
                BufferedImage picture = picture(script);
                script = "onPicture(JPEG " + picture.getWidth() + "x" + picture.getHeight() + ")";
            } catch (IOException | RuntimeException e) {
                script = "onPicture(" + e + ")";
            }
        }
        String now = "panel: " + panel() + "\ndialog: " + dialog() + "\ntoast: " + ShadowToast.getTextOfLatestToast() + "\nwebview: " + pageUrl
                + "\njavascript: " + (script == null ? null : script.replaceAll("\\s+", " "));
        if (!now.equals(screen)) {
            screen = now;
            out.println(now);
        }
        for (Intent started; (started = started()) != null; ) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            out.println("started " + started + (inner == null ? "" : " for " + inner + " " + inner.getData()) + " " + started.getData());
        }
    }

    void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
