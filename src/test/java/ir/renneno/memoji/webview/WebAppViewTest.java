/*
 * Tests WebAppView through Host. Each test mounts one with inline html and a file base URL, and
 * installs a gallery that answers ACTION_PICK on content URIs. The page's ImageChooser interface
 * is called through a page step, and an activity result is fed back with a result step. The image
 * returned to the page is read out of the last javascript: URL the view loaded.
 */
package ir.renneno.memoji.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebAppViewTest {
    /**
     * A picked image reaches the page as a javascript: call to window.loadImageUri with a base64
     * JPEG data URI, closed by a quote and a parenthesis. The payload is what lies between this
     * prefix and those last two characters.
     */
    private static final String PICK_PREFIX = "javascript:window.loadImageUri('data:image/jpeg;base64,";
    private Host host;
    private WebView view;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.step("mount WebAppView {\"source\":{\"html\":\"<html><title>Page</title></html>\",\"baseUrl\":\"file:///app/\"}}");
        view = (WebView) host.activity().findViewById(2);
        host.install("com.example.gallery", Intent.ACTION_PICK, "content");
    }

    @Test
    public void pageStartAndFinishReachJs() throws Exception {
        // Waits for the finished-loading event, which carries the page's title. The first line JS
        // received is then the start event, which is checked for loading=true and the base URL.
        host.await("RCTEventEmitter.receiveEvent[2, topNavigationStateChange, {canGoBack=false, title=Page, loading=false");
        String started = host.bridge.received.get(0);
        assertTrue(started, started.contains("loading=true") && started.contains("url=file:///app/") && started.contains("canGoForward=false"));
    }

    private String pick(String result) throws Exception {
        host.step("page ImageChooser.open");
        // Opening the chooser must start an ACTION_CHOOSER activity before any result can be fed
        // back.
        assertEquals(Intent.ACTION_CHOOSER, host.started.get(host.started.size() - 1).getAction());
        host.step("result " + result);
        // Polls up to 300 frames of 16 ms, about 4.8 s of clock, for the image URL. A cancel or a
        // failed decode never produces one, and whatever URL was loaded last is returned either
        // way.
        for (int i = 0; i < 300 && !String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith(PICK_PREFIX); i++) {
            host.pass(16);
        }
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void pickedPhotoComesBackScaledAsDataUri() throws Exception {
        host.install("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = File.createTempFile("photo", ".jpg");
        // A 4000x3000 photo, so the scaled result can be checked against exact halved sizes.
        Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
        String url = pick(photo.getPath());
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is still up after the image is sent, because only the page's done
        // call closes it.
        assertTrue(progress.isShowing());
        byte[] jpeg = Base64.decode(url.substring(PICK_PREFIX.length(), url.length() - "')".length()), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Fresco's Java path resizes a JPEG by powers of two: 1024x1024 asks for 4000x3000 / 2
        assertTrue(sent.getWidth() + "x" + sent.getHeight(), sent.getWidth() == 2000 && sent.getHeight() == 1500);
        // The page's ImageChooser.done call is what dismisses the progress dialog.
        host.step("page ImageChooser.done");
        assertFalse(progress.isShowing());
    }

    @Test
    public void cancelSendsNothingAndUndecodableImageDismisses() throws Exception {
        // A cancelled pick sends no image and never creates a progress dialog.
        assertFalse(String.valueOf(pick("cancel")).startsWith(PICK_PREFIX));
        assertNull(ShadowDialog.getLatestDialog());
        File bad = File.createTempFile("bad", ".jpg");
        Files.write(bad.toPath(), "not an image".getBytes());
        // A file that is not an image sends nothing, but the dialog it opened must be dismissed
        // again.
        assertFalse(String.valueOf(pick(bad.getPath())).startsWith(PICK_PREFIX));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linksLoadInPlaceOnlyWhenRedirectAllowed() throws Exception {
        String page = shadowOf(view).getLastLoadedUrl();
        // With redirect off, the client returns false for a link, and the view's last loaded URL
        // stays the inline page.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/"));
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // The prop is applied the way React applies it, through the manager's updateProperties, so
        // the allowUrlRedirect setter runs.
        host.bridge.viewManagers.get("WebAppView").updateProperties(view,
                new com.facebook.react.uimanager.ReactStylesDiffMap(com.facebook.react.bridge.JavaOnlyMap.of("allowUrlRedirect", true)));
        // With redirect allowed, the client handles the link itself, returns true, and loads it
        // into the same view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/"));
        assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
    }
}
