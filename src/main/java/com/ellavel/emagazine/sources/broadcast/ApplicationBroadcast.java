/*
 * Removes the downloaded update APK when the system reports that this app's own package was
 * changed or replaced, so the installer file is not left behind after an update.
 */
package com.ellavel.emagazine.sources.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ellavel.emagazine.Utils;

import java.io.File;

public class ApplicationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry a package: URI whose scheme-specific part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();

        // Check if the app is updated
        if (context.getApplicationInfo().packageName.equals(packageName) && (intent
                .getAction().equals("android.intent.action.PACKAGE_CHANGED") || intent
                .getAction().equals("android.intent.action.PACKAGE_REPLACED"))) {

            File tmpApk = Utils.getApkFile(context);
            if (tmpApk.exists()) {
                tmpApk.delete();
            }
        }
    }
}
