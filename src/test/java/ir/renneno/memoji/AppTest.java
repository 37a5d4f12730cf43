/*
 * Robolectric tests of app start-up, driven through Host. The first test checks which native
 * modules and view managers the bridge holds, checks that React's current activity is the launched
 * one, and checks that the app's and the updater's Persian string resources both resolve. The
 * NoScreenshot test clears FLAG_SECURE itself and expects a pause-and-resume cycle to set it
 * again. The crash test hands an exception to the default uncaught handler, then checks the toast
 * and the last report the test Server received.
 */
package ir.renneno.memoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.facebook.react.bridge.NativeModule;

import host.Host;
import host.Server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startHoldsEveryPackageAndReadsBothR() throws Exception {
        Host host = new Host();
        List<String> names = new ArrayList<>();
        for (NativeModule module : host.app.getReactContext().getCatalystInstance().getNativeModules()) {
            names.add(module.getName());
        }
        assertTrue(names.containsAll(java.util.Arrays.asList("Downloader", "NoScreenshot", "Pif", "Rating", "WebAppViewModule")));
        assertTrue(host.bridge.viewManagers.keySet().containsAll(java.util.Arrays.asList("Pif", "WebAppView")));
        assertEquals(host.activity(), host.app.getReactContext().getCurrentActivity());
        assertEquals("میموجی", host.app.getString(R.string.app_name));
        assertEquals("برای نصب لمس کنید", host.app.getString(ir.renneno.updater.R.string.notification_text));
    }

    @Test
    public void noScreenshotSecuresTheWindowOnEveryResume() throws Exception {
        Host host = new Host();
        assertTrue(secure(host));
        // Clearing the flag first proves that the later resume sets it again, not just the launch.
        host.activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        host.step("away");
        assertTrue(secure(host));
    }

    private static boolean secure(Host host) {
        return (host.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void crashShowsToastAndPostsReport() throws Exception {
        Host host = new Host();
        Server.start(new File("target"));
        host.step("crash boom in test");
        assertEquals(host.app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
        Map<String, String> report = Server.reports.get(Server.reports.size() - 1);
        // Version code 30 is the running build's code. UpdaterTest likewise treats a served build
        // 30 as not newer and build 31 as newer.
        assertEquals("30", report.get("APP_VERSION_CODE"));
        assertTrue(report.get("STACK_TRACE").startsWith("java.lang.RuntimeException: boom in test"));
    }
}
