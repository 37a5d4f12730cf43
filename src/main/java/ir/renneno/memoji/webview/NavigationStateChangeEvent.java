/*
 * Carries one load-state snapshot of a web view from native code to JS: title, url, loading flag
 * and whether back or forward navigation is possible. The values are fixed when the event is
 * built. dispatch copies them into a map under the keys url, title, loading, canGoBack and
 * canGoForward, adds the view tag as target, and sends it to that view under EVENT_NAME.
 */
package ir.renneno.memoji.webview;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Tells JS that the page of a WebAppView started or finished loading.
 */
class NavigationStateChangeEvent extends Event<NavigationStateChangeEvent> {
    /**
     * Must equal the key that WebAppViewManager exports, which ties it to the
     * onNavigationStateChange prop in JS.
     */
    static final String EVENT_NAME = "topNavigationStateChange";

    private final String title;
    private final boolean loading;
    private final String url;
    private final boolean canGoBack;
    private final boolean canGoForward;

    NavigationStateChangeEvent(int viewId, String title, boolean loading, String url, boolean canGoBack, boolean canGoForward) {
        super(viewId);
        this.title = title;
        this.loading = loading;
        this.url = url;
        this.canGoBack = canGoBack;
        this.canGoForward = canGoForward;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    /**
     * A start and the finish that follows it are both delivered, never merged into one.
     */
    @Override
    public boolean canCoalesce() {
        return false;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap event = Arguments.createMap();
        event.putInt("target", getViewTag());
        event.putString("url", url);
        event.putString("title", title);
        event.putBoolean("loading", loading);
        event.putBoolean("canGoBack", canGoBack);
        event.putBoolean("canGoForward", canGoForward);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }
}
