/*
 * Runs the app's main activity under Robolectric through Host, with system properties as the only
 * input and standard output, including Android log lines, as the only output. It points external
 * storage at a real directory, works off downloads and dialogs, taps links, returns pictures,
 * round-trips a cookie and sends a package-replaced broadcast, then shuts the activity down.
 */
package com.talriria.guideprothermor;

import android.content.Intent;
import android.net.Uri;

import com.ellavel.emagazine.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The start example: runs MainActivity as the app joins it, with Host doing the device's part,
 * and prints what the screen shows. Options are system properties that ./start sets (see
 * README): start.storage, start.answers, start.links, start.picture, start.gallery, start.cookie.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Path storage = Files.createDirectories(Paths.get(System.getProperty("start.storage", "target/storage")).toAbsolutePath());
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Each comma-separated entry answers one dialog; only "yes", trimmed and in any case,
        // counts as true, so "yes,no" answers true then false.
        Deque<String> answers = new ArrayDeque<>(Arrays.asList(System.getProperty("start.answers", "yes").split(",")));

        ShadowLog.stream = System.out;
        Host host = new Host(System.out);
        // Stops once no download ran and either no dialog is open or the answers are used up.
        while (host.performDownloads() || (host.dialog() != null && !answers.isEmpty())) {
            if (host.dialog() != null && !answers.isEmpty()) {
                host.answer(answers.poll().trim().equalsIgnoreCase("yes"));
            }
        }
        // An unset property splits into one empty string, which the check below skips.
        for (String link : System.getProperty("start.links", "").split(",")) {
            if (!link.isEmpty()) {
                host.tap(link.trim());
            }
        }
        for (String result : new String[]{"picture", "gallery"}) {
            if (System.getProperty("start." + result) != null) {
                // Only the "gallery" result passes true.
                host.returnPicture(new File(System.getProperty("start." + result)), result.equals("gallery"));
            }
        }
        if (System.getProperty("start.cookie") != null) {
            host.cookies().setCookies(System.getProperty("start.cookie"));
            System.out.println("cookie set, read back: " + host.cookies().getCookies());
        }
        File apk = Utils.getApkFile(host.activity);
        if (apk.exists()) {
            // The system replaces the app with the APK the install intent named.
            host.broadcastToManifest(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", host.activity.getPackageName(), null)));
            // Existence is checked again to report whether handling the broadcast removed the
            // file.
            System.out.println("package replaced; " + apk + (apk.exists() ? " is still there" : " is deleted"));
        }
        // Runs the lifecycle ending in order.
        host.controller.pause().stop().destroy();
        System.out.println("stopped");
    }
}
