/*
 * Stand-in for react-native-navigation v1's NavigationApplication, which cannot be built here. It
 * does the host's part only: sets up Fresco as React Native's core package would, creates the React
 * context on the bridge stand-in (JsBridge) and registers every package's native modules and view
 * managers there.
 */
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JsBridge;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.ReactChoreographer;

import java.util.List;

public abstract class NavigationApplication extends Application {
    public static NavigationApplication instance;
    private ReactApplicationContext reactContext;
    private JsBridge bridge;

    /**
     * Unused in this stub; the real class uses it to turn on React Native dev support.
     */
    public abstract boolean isDebug();

    public abstract List<ReactPackage> createAdditionalReactPackages();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build(), null, false);
        ReactChoreographer.initialize();
        reactContext = new ReactApplicationContext(this);
        bridge = new JsBridge(reactContext, createAdditionalReactPackages());
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    public JsBridge getBridge() {
        return bridge;
    }
}
