/*
 * Robolectric tests that drive MainActivity through Host against a local file server rooted in a
 * fresh temporary folder. Each test publishes a content zip, and sometimes an APK, with a chosen
 * modification time, which the server reports as Last-Modified. The tests then start the activity,
 * perform its downloads and check the page body, the dialogs, the download panel and the
 * activities started. They cover first download, update prompts, failed and truncated downloads,
 * being offline, back navigation, notification clicks, APK updates and package replacement.
 */
package com.talriria.guideprothermor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.ellavel.emagazine.R;
import com.ellavel.emagazine.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new folder for each test, used as the server's root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Context context = RuntimeEnvironment.getApplication();

    /**
     * Host.serve binds the fixed port 8000, so only one server can run at a time.
     */
    @Before
    public void serveContent() {
        server = Host.serve(folder.getRoot());
    }

    @After
    public void stopServer() {
        // The zero delay frees the port at once for the next test.
        server.stop(0);
    }

    /** Puts a content zip with this index.html on the server, modified at the given time. */
    private void publish(String index, long modified) throws IOException {
        // Each call overwrites the same import.zip, so the last publish is the one the server
        // hands out.
        File zip = new File(folder.getRoot(), "import.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(index.getBytes(StandardCharsets.UTF_8));
        }
        // The modification time becomes the Last-Modified header; the app compares it with what it
        // stored to decide whether content is newer.
        Files.setLastModifiedTime(zip.toPath(), FileTime.fromMillis(modified));
    }

    private void publishApk(long modified) throws IOException {
        File apk = new File(folder.getRoot(), "guideprothermor.apk");
        // The body is just the three bytes "apk"; the install test checks that they arrive
        // unchanged.
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(apk.toPath(), FileTime.fromMillis(modified));
    }

    /** A first start that downloads and shows this content, then stops. */
    private void firstStart(String index, long modified) throws IOException {
        publish(index, modified);
        // A null stream means nothing is printed.
        Host first = new Host(null);
        first.performDownloads();
        // Destroying the activity lets the next Host build a fresh one; that Host skips this
        // start's downloads by their request count.
        first.controller.pause().stop().destroy();
    }

    private String body(Host host) throws IOException {
        // The page is served by the app's own web server on its own port, not by the content
        // server on port 8000.
        assertEquals("http://localhost:" + host.activity.getWebServerPort() + "/index.html", host.pageUrl());
        return Host.fetch(host.pageUrl());
    }

    /** First start downloads and shows the content, then a restart finds an update published an hour later. */
    private Host restartWithUpdate() throws IOException {
        long now = System.currentTimeMillis();
        // The first content is one hour older than the second, so the restart sees the second as
        // newer and asks.
        firstStart("first", now - 3_600_000);
        publish("second", now);
        Host host = new Host(null);
        assertEquals("first", body(host));
        assertEquals(context.getString(R.string.update_available), host.dialog());
        return host;
    }

    @Test
    public void firstStartDownloadsUnzipsAndShowsContent() throws IOException {
        publish("<h1>issue 1</h1>", System.currentTimeMillis());
        Host host = new Host(null);
        assertTrue(host.panel(), host.panel().startsWith("shown | Downloading"));
        assertTrue(host.performDownloads());
        assertEquals("<h1>issue 1</h1>", body(host));
        assertTrue(host.panel().startsWith("hidden"));
        // The marker file records the content as current, and the downloaded zip is removed after
        // unzipping.
        assertTrue(new File(host.activity.getExternalCacheDir(), "lastModifiable.txt").exists());
        assertFalse(new File(host.activity.getExternalCacheDir(), "import.zip").exists());
    }

    @Test
    public void newerContentAskedYesDownloadsAndReloads() throws IOException {
        Host host = restartWithUpdate();
        host.answer(true);
        assertTrue(host.performDownloads());
        // Taking the update reloads the WebView exactly once instead of loading a new page.
        assertEquals(1, shadowOf(host.activity.getWebView()).getReloadInvocations());
        assertEquals("second", body(host));
    }

    @Test
    public void newerContentAskedNoKeepsContent() throws IOException {
        Host host = restartWithUpdate();
        host.answer(false);
        // Answering no enqueues no download, so performDownloads finds none.
        assertFalse(host.performDownloads());
        assertEquals("first", body(host));
    }

    @Test
    public void contentNotNewerDownloadsNothing() throws IOException {
        // The content is one minute old and unchanged on restart, so no dialog appears and nothing
        // downloads.
        firstStart("first", System.currentTimeMillis() - 60_000);
        Host host = new Host(null);
        assertNull(host.dialog());
        assertFalse(host.performDownloads());
        assertEquals("first", body(host));
    }

    @Test
    public void failedDownloadOrUnzipAsksToRetry() throws IOException {
        publish("retried", System.currentTimeMillis());
        Host host = new Host(null);
        File zip = new File(folder.getRoot(), "import.zip");
        File away = new File(folder.getRoot(), "away.zip");
        // The check found the zip; it is gone when the download runs.
        assertTrue(zip.renameTo(away));
        host.performDownloads();
        assertEquals(context.getString(R.string.download_error), host.dialog());
        // The retry gets a truncated archive: it is not marked current.
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(away.toPath()), 40));
        host.answer(true);
        host.performDownloads();
        assertEquals(context.getString(R.string.download_error), host.dialog());
        assertFalse(new File(host.activity.getExternalCacheDir(), "lastModifiable.txt").exists());
        // The full archive is restored, so the third attempt succeeds.
        assertTrue(away.renameTo(zip));
        host.answer(true);
        assertTrue(host.performDownloads());
        assertEquals("retried", body(host));
    }

    @Test
    public void offlineWithoutContentShowsNoNetworkDialog() {
        // With no active network info the device looks offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host host = new Host(null);
        assertEquals(context.getString(R.string.no_network_message), host.dialog());
        // Being offline must not enqueue any download.
        assertEquals(0, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void backKeyGoesBackInHistoryElseLeaves() throws IOException {
        publish("page", System.currentTimeMillis());
        Host host = new Host(null);
        // With history to go back to, back goes back in the WebView and the activity stays.
        shadowOf(host.activity.getWebView()).setCanGoBack(true);
        host.activity.onBackPressed();
        assertEquals(1, shadowOf(host.activity.getWebView()).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());
        shadowOf(host.activity.getWebView()).setCanGoBack(false);
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void downloadNotificationClickBringsActivityToFront() throws IOException {
        publish("page", System.currentTimeMillis());
        Host host = new Host(null);
        Intent click = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // A device hands a receiver the context that registered it, here the activity.
        for (BroadcastReceiver receiver : shadowOf(host.activity.getApplication()).getReceiversForIntent(click)) {
            receiver.onReceive(host.activity, click);
        }
        Intent started = host.started();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The click reuses the existing activity by bringing it to the front.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    /** The content shows, then the new-version dialog for an APK newer than the install. */
    private Host appUpdateOffered() throws IOException {
        publish("page", System.currentTimeMillis());
        // The APK has the current time, so it is newer than the install's update time and the
        // dialog appears.
        publishApk(System.currentTimeMillis());
        Host host = new Host(null);
        host.performDownloads();
        assertEquals("page", body(host));
        assertEquals(context.getString(R.string.new_update_apk), host.dialog());
        return host;
    }

    @Test
    public void newerApkAskedYesDownloadsAndStartsInstall() throws IOException {
        Host host = appUpdateOffered();
        host.answer(true);
        // After a yes, the panel shows the APK download.
        assertTrue(host.panel().startsWith("shown | Downloading"));
        assertTrue(host.performDownloads());
        Intent install = host.started();
        File apk = Utils.getApkFile(context);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void newerApkAskedNoDownloadsNothing() throws IOException {
        Host host = appUpdateOffered();
        host.answer(false);
        assertFalse(host.performDownloads());
        assertNull(host.started());
    }

    @Test
    public void apkNotNewerThanInstallOffersNothing() throws IOException {
        long now = System.currentTimeMillis();
        // The install time is set to now and the APK is an hour older, so no update is offered.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).lastUpdateTime = now;
        publish("page", now);
        publishApk(now - 3_600_000);
        Host host = new Host(null);
        host.performDownloads();
        assertEquals("page", body(host));
        assertNull(host.dialog());
    }

    @Test
    public void packageReplacedDeletesDownloadedApkOfThisAppOnly() throws Exception {
        Host host = new Host(null);
        File apk = Utils.getApkFile(context);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});
        // A replaced package with another name must leave the downloaded APK in place.
        host.broadcastToManifest(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", "com.example.other", null)));
        assertTrue(apk.exists());
        host.broadcastToManifest(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", context.getPackageName(), null)));
        assertFalse(apk.exists());
    }
}
