/*
 * Stand-in for react-native-navigation v1's SplashActivity: forwards the activity's resume, pause,
 * destroy, results and new intents to the React context, so native modules see it as the current
 * activity. JS views are shown in its content view (android.R.id.content).
 */
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.reactnativenavigation.NavigationApplication;

/**
 * Shows no splash layout and starts no navigation, unlike the real class.
 */
public class SplashActivity extends Activity {
    private ReactContext reactContext() {
        return NavigationApplication.instance.getReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactContext().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactContext().onHostDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactContext().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        reactContext().onNewIntent(this, intent);
    }
}
