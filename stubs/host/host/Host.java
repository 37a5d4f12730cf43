/*
 * The host: plays Android's part around the app under Robolectric (MainActivity launched from the
 * manifest, services the app starts run as Android runs them, broadcasts, results and installs
 * delivered) and the user's and JS's part, one step at a time, printing what comes of each. Start
 * and the tests drive the app through it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.facebook.react.bridge.JsBridge;
import com.facebook.react.modules.core.ChoreographerCompat;
import com.facebook.react.modules.core.ReactChoreographer;

import ir.renneno.memoji.MainActivity;
import ir.renneno.memoji.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Host {
    public final MainApplication app;
    public final JsBridge bridge;
    public final ActivityController<MainActivity> controller;
    /** Every activity intent started so far. */
    public final List<Intent> started = new ArrayList<>();
    private int toastsSeen;
    private int notificationsSeen;

    /** Launches MainActivity as the launcher would; the application was created from the manifest. */
    public Host() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app = (MainApplication) RuntimeEnvironment.getApplication();
        if (ReflectionHelpers.getStaticField(ACRA.class, "mApplication") != app) {
            // Robolectric keeps ACRA's and React Native's statics from an earlier run in this JVM, where a device
            // starts a new process
            ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
            ACRA.init(app);
            ReflectionHelpers.setField(ChoreographerCompat.getInstance(), "mChoreographer", Choreographer.getInstance());
            ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
            ReactChoreographer.initialize();
        }
        shadowOf(app).checkActivities(true);
        bridge = app.getBridge();
        install("com.android.packageinstaller", Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        install("com.android.intentresolver", Intent.ACTION_CHOOSER);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
    }

    public Activity activity() {
        return controller.get();
    }

    public void step(String step) throws Exception {
        System.out.println("> " + step);
        String[] words = step.split(" ", 3);
        String rest = words.length > 2 ? words[2] : null;
        switch (words[0]) {
            case "serve":
                Server.start(new File(words[1]));
                break;
            case "call":
                String[] name = words[1].split("\\.");
                bridge.call(name[0], name[1], new JSONArray(rest == null ? "[]" : rest));
                break;
            case "mount":
                bridge.mount(activity(), app.getReactContext(), words[1], new JSONObject(rest == null ? "{}" : rest));
                break;
            case "broadcast":
                app.sendBroadcast(new Intent(words[1]));
                pass(100);
                break;
            case "away":
                controller.pause().stop();
                settle();
                controller.restart().start().resume();
                break;
            case "result":
                ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
                boolean cancel = words[1].equals("cancel");
                shadowOf(activity()).receiveResult(request.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        cancel ? null : new Intent().setData(Uri.fromFile(new File(words[1]))));
                break;
            case "install":
                install(words[1], rest == null ? new String[0] : rest.split(" "));
                break;
            case "page":
                page(words[1]);
                break;
            case "crash":
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                        new RuntimeException(step.substring(5).trim()));
                break;
            case "wait":
                pass(Long.parseLong(words[1]));
                break;
            case "tap-notification":
                List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
                notifications.get(notifications.size() - 1).contentIntent.send();
                break;
            case "screenshot":
                screenshot(new File(words[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    /** A package installed on the device; with an action (and a data scheme or type), it has an activity that handles it. */
    public void install(String packageName, String... handles) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (handles.length > 0) {
            ComponentName component = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(handles[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (handles.length > 1 && handles[1].contains("/")) {
                filter.addDataType(handles[1]);
            } else if (handles.length > 1) {
                filter.addDataScheme(handles[1]);
            }
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /** The page calls a method of one of the web view's JavaScript interfaces, e.g. ImageChooser.open. */
    private void page(String call) throws Exception {
        String[] name = call.split("\\.");
        Object javascriptInterface = shadowOf(findWebView(activity().getWindow().getDecorView())).getJavascriptInterface(name[0]);
        Method method = javascriptInterface.getClass().getMethod(name[1]);
        method.setAccessible(true);
        method.invoke(javascriptInterface);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets time pass: the clock and the real threads move on together, and the screen is drawn each frame. */
    public void pass(long ms) throws Exception {
        for (long frame = 0; frame < ms / 16; frame++) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            draw();
        }
    }

    public Bitmap draw() {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void screenshot(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("android: screen saved to " + file);
    }

    /** Waits until a line that starts with prefix reaches JS, letting time pass meanwhile. */
    public String await(String prefix) throws Exception {
        for (int i = 0; i < 1000; i++) {
            synchronized (bridge.received) {
                for (String line : bridge.received) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            pass(16);
            settle();
        }
        throw new AssertionError("nothing reached JS starting with " + prefix + ": " + bridge.received);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs what is due on the main thread and the services started, then prints what the user would see. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("android: service started: " + intent);
            runService(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("android: activity started: " + describe(intent));
            started.add(intent);
        }
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            System.out.println("android: toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        for (; notificationsSeen < notifications.size(); notificationsSeen++) {
            Notification notification = notifications.get(notificationsSeen);
            System.out.println("android: notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
        Activity current = app.getReactContext().getCurrentActivity();
        System.out.println("android: current activity: " + (current == null || current.isFinishing() ? "none"
                : current.getClass().getSimpleName() + ", FLAG_SECURE "
                + ((current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)));
    }

    /** As Android runs a started service: create, start command, its worker thread, destroy. */
    private static void runService(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            if (looper != null) {
                shadowOf(looper).idle();
            }
            service.destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(Intent intent) {
        String text = intent.toString() + (intent.getData() == null ? "" : " data=" + intent.getData());
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Parcelable[] initial = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            text += " offering " + describe(target) + " and " + Arrays.toString(initial);
        }
        return text;
    }
}
