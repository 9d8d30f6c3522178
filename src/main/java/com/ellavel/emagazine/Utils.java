/*
 * Static helpers used across the app: a connectivity check, the path of a downloaded APK under
 * external storage, the is_archive resource flag that selects local-server mode, host extraction
 * from a URL, and internal storage sizes in megabytes.
 */
package com.ellavel.emagazine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class Utils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting already counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static Uri apkSavePath(Context context) {
        return Uri.fromFile(getApkFile(context));
    }

    public static File getApkFile(Context context) {
        // An app name of "Guide" gives <external storage>/download/guide.apk.
        return new File(Environment.getExternalStorageDirectory() + "/download/" + context.getString(R.string.app_name).toLowerCase() + ".apk");
    }

    public static boolean isArchive(Context context) {
        return context.getResources().getBoolean(R.bool.is_archive);
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    public static long availableInternalSpace(Context context) {
        File internalStorageFile = context.getFilesDir();

        // Integer division truncates, so 1.9 MB of free space reports 1.
        return internalStorageFile.getFreeSpace() / (1024 * 1024); // Expressed in megabytes
    }

    public static long totalInternalSpace(Context context) {
        File internalStorageFile = context.getFilesDir();

        return internalStorageFile.getTotalSpace() / (1024 * 1024); // Expressed in megabytes
    }
}
