/*
 * Lets a page ask for a picture or for storage figures, and answers by loading JavaScript into the
 * WebView. The constructor must run before any static method, since all of them read mContext,
 * mActivity or mWebView, and each new instance replaces those three. takePicture stores the asked
 * box and the camera's output file, then starts a chooser. The activity's result handling later
 * calls sendPicture or sendGalleryImage. Both decode the image and pass it to sendBitmap, which
 * may scale it, encodes it as JPEG at quality 90 and hands it to the page as a Base64 data URL.
 */
package com.ellavel.emagazine.sources.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.ellavel.emagazine.BaseMainActivity;
import com.ellavel.emagazine.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * The functions a page calls through fi.emagazine:// links. Answers go back to the page by loading
 * javascript:onPicture(dataUrl) and javascript:onAvailableSize(freeMB, totalMB) in the WebView.
 * The state is static, since BaseMainActivity.onActivityResult hands the pictures on without an
 * instance.
 */
public class BaseJavascriptAPI {
    /**
     * Overwritten by every constructor call, so answers always go to the WebView of the newest
     * instance.
     */
    protected static Context mContext;
    protected static Activity mActivity;
    protected static WebView mWebView;

    /** The camera writes its picture here; scaled to fit mAskedWidth x mAskedHeight when both are set. */
    protected static File mPictureFile;
    /**
     * Null when the link leaves out a size segment or the segment is not an integer.
     */
    protected static Integer mAskedWidth, mAskedHeight;

    public BaseJavascriptAPI(Context context, Activity activity, WebView webView) {
        mContext = context;
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * fi.emagazine://takePicture/width/height: lets the user take a picture or choose images from
     * the gallery.
     */
    public void takePicture(String[] params) {
        // Missing or non-numeric segments give null; for example takePicture/200 leaves
        // mAskedHeight null, which turns scaling off.
        mAskedWidth = params.length > 0 ? parseSize(params[0]) : null;
        mAskedHeight = params.length > 1 ? parseSize(params[1]) : null;
        // The file name is the same on every call, so each capture overwrites the previous one.
        mPictureFile = new File(mContext.getExternalCacheDir(), "picture.jpg");

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPictureFile));

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // The gallery intent is the chooser's target and the camera is an extra initial intent, so
        // both appear in one list.
        Intent chooser = Intent.createChooser(gallery, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        mActivity.startActivityForResult(chooser, BaseMainActivity.REQUEST_IMAGE_CAPTURE);
    }

    private static Integer parseSize(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Needs mPictureFile from an earlier takePicture; if the file is missing or can't be decoded,
     * decodeFile gives null and sendBitmap sends nothing.
     */
    public static void sendPicture() {
        sendBitmap(BitmapFactory.decodeFile(mPictureFile.getAbsolutePath()));
    }

    public static void sendGalleryImage(Uri uri) {
        // The stream is closed by try-with-resources; on an IOException the page gets no answer.
        try (InputStream inputStream = mContext.getContentResolver().openInputStream(uri)) {
            sendBitmap(BitmapFactory.decodeStream(inputStream));
        } catch (IOException e) {
            Timber.e(e.getMessage());
        }
    }

    private static void sendBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (mAskedWidth != null && mAskedHeight != null) {
            // The smaller ratio keeps the aspect ratio; for example 800x600 into 200x100 gives
            // min(0.25, 0.1667), which yields 133x100. A box larger than the image enlarges it.
            float scale = Math.min((float) mAskedWidth / bitmap.getWidth(), (float) mAskedHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // NO_WRAP keeps the Base64 text free of line breaks inside the javascript: URL.
        loadJavascript("onPicture('data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP) + "')");
    }

    /** fi.emagazine://computeAvailableSize: free and total internal space, in MB. */
    public static void computeAvailableSize() {
        loadJavascript("onAvailableSize(" + Utils.availableInternalSpace(mContext) + ", " + Utils.totalInternalSpace(mContext) + ")");
    }

    private static void loadJavascript(final String script) {
        // loadUrl is posted to the UI thread because callers may run on other threads.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWebView.loadUrl("javascript:" + script);
            }
        });
    }

    /**
     * Does nothing when BaseMainActivity has no tracker.
     */
    public void sendScreenView(String url) {
        Tracker tracker = BaseMainActivity.tracker;
        if (tracker != null) {
            tracker.setScreenName(url);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
