/*
 * Host stand-in: React Native's bridge library is native (libreactnativejni) and cannot load on the
 * JVM, so loading it does nothing here.
 */
package host;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    public static void staticInit() {
    }
}
