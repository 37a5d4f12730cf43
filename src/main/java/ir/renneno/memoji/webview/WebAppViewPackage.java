/*
 * Registers the web view feature with React Native: the native module comes from
 * WebAppViewModule.createInstance, not a constructor, and WebAppViewManager supplies the
 * WebAppView element.
 */
package ir.renneno.memoji.webview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class WebAppViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(WebAppViewModule.createInstance(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new WebAppViewManager());
    }
}
