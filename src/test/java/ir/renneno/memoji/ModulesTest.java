/*
 * Each test gets a fresh Host. The download helper clears the bridge's received lines before
 * calling, so await matches this call's outcome and not an earlier one. Download tests serve a
 * temp directory through Server. The rating test installs handlers one at a time to show which
 * target rate prefers, and it ends with what happens once the activity is gone.
 */
package ir.renneno.memoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import host.Host;
import host.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Downloader and Rating, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private String download(String url, String target) throws Exception {
        host.bridge.received.clear();
        host.step("call Downloader.download [\"" + url + "\",\"" + target + "\"]");
        return host.await("Downloader.download");
    }

    @Test
    public void downloadSavesTheBody() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        Files.write(new File(served, "a.txt").toPath(), "body".getBytes(StandardCharsets.UTF_8));
        Server.start(served);
        File target = new File(served, "copy.txt");
        // The resolved value is the target path itself, so the line is the prefix followed by the
        // file's path.
        assertEquals("Downloader.download resolved: " + target, download("https://update-server.example/files/a.txt", target.getPath()));
        assertEquals("body", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadRejectsFailures() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        Files.write(new File(served, "a.txt").toPath(), "body".getBytes(StandardCharsets.UTF_8));
        Server.start(served);
        // A file the server lacks gives 404, which DownloadRunnable turns into the message HTTP
        // 404 for the URL.
        assertTrue(download("https://update-server.example/files/none.txt", served + "/x").contains("rejected: HTTP 404"));
        // A failed connection rejects too, without any HTTP code.
        assertTrue(download("http://127.0.0.1:9/a.txt", served + "/y").contains("rejected"));
        // The server answers, but the target's parent directories do not exist, so opening the
        // file sink fails after a successful response.
        assertTrue(download("https://update-server.example/files/a.txt", served + "/no/dir/z").contains("rejected"));
    }

    @Test
    public void rateOpensBazaarThenTheMarketThenThanks() throws Exception {
        // With no app able to take a rating link, rate falls back to the thank-you toast.
        host.step("call Rating.rate");
        assertEquals("مرسی که به میموجی علاقه دارید :)", ShadowToast.getTextOfLatestToast());
        host.install("com.example.market", Intent.ACTION_VIEW, "market");
        host.step("call Rating.rate");
        assertEquals("market://details?id=ir.renneno.memoji", last().getDataString());
        // Once the bazaar package can handle it, rate prefers it, opening its http page with
        // ACTION_EDIT.
        host.install("com.farsitel.bazaar", Intent.ACTION_EDIT, "http");
        host.step("call Rating.rate");
        assertEquals(Intent.ACTION_EDIT, last().getAction());
        assertEquals("http://cafebazaar.ir/app/ir.renneno.memoji/?l=fa", last().getDataString());
        // After the activity is destroyed, rate starts nothing and shows no toast, so the totals
        // stay at two activities and the first toast.
        host.controller.pause().stop().destroy();
        host.step("call Rating.rate");
        assertEquals(2, host.started.size());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private Intent last() {
        return host.started.get(host.started.size() - 1);
    }
}
