/*
 * Registers a React Native module named NoScreenshot that exposes no methods. Its only effect is a
 * lifecycle listener that sets FLAG_SECURE on the current activity's window each time the host
 * resumes, which keeps the window out of screenshots. Pause and destroy are ignored, so the flag
 * is never cleared here.
 */
package ir.renneno.memoji.noscreenshot;

import android.view.WindowManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NoScreenshotModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NoScreenshot";

    public NoScreenshotModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                if (getCurrentActivity() != null) {
                    getCurrentActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            }

            @Override
            public void onHostPause() {
            }

            @Override
            public void onHostDestroy() {
            }
        });
    }

    @Override
    public String getName() {
        return TAG;
    }
}
