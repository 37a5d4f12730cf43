/*
 * Tests the updater service against Server, which serves a temp directory laid out as
 * stable/cafebazaar. apk builds manifest-only APKs into that directory with aapt, and a
 * connectivity broadcast starts each check. The first test covers a full offer: the availability
 * listener, a notification with release notes, an install intent on tap, and no second
 * notification for a newer build right after. The others cover builds that must not be fetched: an
 * older or equal version code of this app, a newer one of another package, and a served file that
 * no longer matches its MD5.
 */
package ir.renneno.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import host.Host;
import host.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private Host host;
    private File updates;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        updates = Files.createTempDirectory("updates").toFile();
        new File(updates, "stable/cafebazaar").mkdirs();
    }

    /** An APK with only a manifest, made with aapt. */
    private void apk(String name, String packageName, int versionCode) throws Exception {
        File manifest = new File(updates, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        // -f overwrites, -M gives the manifest, -I supplies framework resources so android:
        // attributes resolve, and -F names the output APK. aapt must be on the PATH, and the
        // framework file must exist at that location.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", new File(updates, "stable/cafebazaar/" + name).getPath())
                .inheritIO().start();
        // A failed build stops the test here, before any server or broadcast.
        assertEquals(0, aapt.waitFor());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void connectivityChecksDownloadsNotifiesAndInstallsOncePer19Hours() throws Exception {
        apk("memoji-31.apk", "ir.renneno.memoji", 31);
        // Release notes served beside the APK under the same base name become the notification's
        // big text.
        Files.write(new File(updates, "stable/cafebazaar/memoji-31.txt").toPath(), "تازه".getBytes(StandardCharsets.UTF_8));
        Server.start(updates);
        final List<Boolean> availability = new ArrayList<>();
        UpdateService.setUpdateAvailabilityListener(new UpdateService.UpdateAvailabilityListener() {
            @Override
            public void onLocalUpdateAvailable(boolean available) {
                availability.add(available);
            }
        });
        host.step("broadcast android.net.conn.CONNECTIVITY_CHANGE");
        // One broadcast makes the listener hear false and then true, in that order.
        assertEquals(Arrays.asList(false, true), availability);
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("نسخه‌ی تازه‌ی میموجی آماده است", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("تازه", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        host.step("tap-notification");
        Intent install = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent opens the downloaded copy, update.apk in the cache directory, as an
        // APK.
        assertEquals(Uri.fromFile(new File(host.app.getCacheDir(), "update.apk")), install.getData());

        apk("memoji-32.apk", "ir.renneno.memoji", 32);
        Server.start(updates);
        host.step("broadcast android.net.conn.CONNECTIVITY_CHANGE");
        // A newer build served right after the first offer brings no second notification, which
        // matches the once-per-19-hours rule the test name states.
        assertEquals(1, notifications().size());
    }

    @Test
    public void noNewerBuildOfThisAppIsNotDownloaded() throws Exception {
        apk("other-99.apk", "com.example.other", 99);
        // Version code 30 equals the running build's code, so it is not newer, and the other
        // package's 99 does not count for this app.
        apk("memoji-30.apk", "ir.renneno.memoji", 30);
        Server.start(updates);
        host.step("broadcast android.net.conn.CONNECTIVITY_CHANGE");
        assertEquals(0, notifications().size());
        assertFalse(new File(host.app.getCacheDir(), "update.apk").exists());
    }

    @Test
    public void downloadWithWrongMd5IsDeletedAndNotOffered() throws Exception {
        apk("memoji-31.apk", "ir.renneno.memoji", 31);
        Server.start(updates);
        // The file is rebuilt with version code 32 after Server.start, so the served bytes differ
        // from those the server started with. The test expects the MD5 check to fail, the download
        // to be deleted, and no offer to be made.
        apk("memoji-31.apk", "ir.renneno.memoji", 32);
        host.step("broadcast android.net.conn.CONNECTIVITY_CHANGE");
        assertEquals(0, notifications().size());
        assertFalse(new File(host.app.getCacheDir(), "update.apk").exists());
    }
}
