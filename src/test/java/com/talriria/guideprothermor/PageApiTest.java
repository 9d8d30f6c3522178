/*
 * Robolectric tests of what the app does with links tapped in the page, driven through Host.tap.
 * They cover external links that start other activities, PDFs kept inside the files folder,
 * ordinary and unknown links, and the page API's size and picture answers. Picture tests check
 * scaling by decoding the JavaScript the app loads, and a page-load test covers the cookie
 * interface and the analytics screen view.
 */
package com.talriria.guideprothermor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ellavel.emagazine.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PageApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host and
     * activity.
     */
    private final Host host = new Host(null);

    /** Takes a picture through the page API and returns it as the camera's or the gallery's result. */
    private BufferedImage takePicture(String link, boolean gallery) throws IOException {
        File png = folder.newFile("picture.png");
        // An all-black 800x600 PNG, so the tests can check sizes after scaling.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        assertTrue(host.tap(link));
        // The tap started the chooser for a result with request code 1.
        assertEquals(1, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode);
        host.returnPicture(png, gallery);
        // The compressing toast must have been shown while the picture was handled.
        assertEquals(host.activity.getString(R.string.bitmap_compressing), ShadowToast.getTextOfLatestToast());
        return Host.picture(host.javascript());
    }

    @Test
    public void linksOpenCalendarStoreAndMail() {
        assertTrue(host.tap("https://example.com/calshow/1"));
        assertEquals(Uri.parse("content://com.android.calendar/time"), host.started().getData());
        assertTrue(host.tap("https://play.google.com/store/apps/details?id=x"));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=x"), host.started().getData());
        assertTrue(host.tap("mailto:editor@example.com"));
        Intent email = host.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:editor@example.com"), email.getData());
    }

    @Test
    public void pdfOpensOnlyInsideTheFilesFolder() throws IOException {
        File pdf = new File(host.activity.getExternalFilesDir(null), "mag/a.pdf");
        // A localhost:8080 link under mag/ maps to the same path inside the external files folder;
        // canonical paths are compared so that ".." or links in the path don't matter.
        assertTrue(host.tap("http://localhost:8080/mag/a.pdf"));
        Intent view = host.started();
        assertEquals("application/pdf", view.getType());
        assertEquals(pdf.getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());
        // A path that climbs out of the folder is handled but starts nothing.
        assertTrue(host.tap("http://localhost:8080/../secret.pdf"));
        assertNull(host.started());
    }

    @Test
    public void ordinaryLinksLoadAndUnknownApiStartsNothing() {
        // False means the WebView loads the link itself.
        assertFalse(host.tap("http://localhost:8080/page2.html"));
        // An action name the API doesn't have is still handled, but starts neither an activity nor
        // a chooser.
        assertTrue(host.tap("fi.emagazine://takPicture/200/100"));
        assertNull(host.started());
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void availableSizeIsHandedToThePage() {
        assertTrue(host.tap("fi.emagazine://computeAvailableSize"));
        // Both answers must be whole numbers.
        assertTrue(host.javascript(), host.javascript().matches("javascript:onAvailableSize\\(\\d+, \\d+\\)"));
    }

    @Test
    public void cameraPictureIsScaledToFitTheAskedBox() throws IOException {
        BufferedImage jpeg = takePicture("fi.emagazine://takePicture/200/100", false);
        // An 800x600 image in a 200x100 box scales by 1/6, giving 133.33, which rounds to 133, by
        // 100.
        assertEquals(133, jpeg.getWidth());
        assertEquals(100, jpeg.getHeight());
        // A camera may answer with an empty intent; the picture is still in its output file.
        host.tap("fi.emagazine://takePicture/100/100");
        // The camera is answered without copying a file, so the app reads the output file the
        // first capture left.
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // An 800x600 image in a 100x100 box scales by 0.125, giving 100x75.
        assertEquals(100, Host.picture(host.javascript()).getWidth());
    }

    @Test
    public void galleryImageWithoutAskedSizeIsNotScaled() throws IOException {
        // No size segments means no scaling, so the gallery image keeps 800x600.
        BufferedImage jpeg = takePicture("fi.emagazine://takePicture", true);
        assertEquals(800, jpeg.getWidth());
        assertEquals(600, jpeg.getHeight());
    }

    @Test
    public void pageLoadPatchesCookiesAndSendsScreenView() {
        // Loading with a null URL shows the index page of the app's own server.
        host.activity.onLoadUrl(null, false);
        host.settle();
        String page = "http://localhost:" + host.activity.getWebServerPort() + "/index.html";
        assertEquals(page, host.pageUrl());
        assertTrue(host.javascript().contains("AndroidWebAppVirtualCookie.setCookies(val)"));
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(log -> log.msg.endsWith("screen " + page)));

        host.cookies().setCookies("theme=dark");
        assertEquals("theme=dark", host.cookies().getCookies());
        // Deleting with null clears every cookie.
        host.cookies().deleteCookies(null);
        assertEquals("", host.cookies().getCookies());

        // Other JavaScript is loaded first, so the check below can only pass on a script injected
        // after the reload.
        host.tap("fi.emagazine://computeAvailableSize");
        host.activity.getWebView().reload();
        host.settle();
        assertTrue(host.javascript().contains("AndroidWebAppVirtualCookie.getCookies()"));
    }
}
