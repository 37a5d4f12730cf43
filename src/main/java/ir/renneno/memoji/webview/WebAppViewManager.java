/*
 * Creates and tears down the native WebAppView behind each JS element and applies its props. Each
 * view is registered as a lifecycle listener of its context when it is created. When React drops
 * the view, it is unregistered and then destroyed. The source map is applied in a fixed order:
 * baseUrl and charset are stored on the view first, so an html string in the same map loads with
 * them. A uri is loaded only when the map has no html key.
 */
package ir.renneno.memoji.webview;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * Creates WebAppView for JS. The page comes in the source prop: html with optional baseUrl and
 * charset, or a uri.
 */
public class WebAppViewManager extends SimpleViewManager<WebAppView> {
    private static final String REACT_CLASS = "WebAppView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected WebAppView createViewInstance(ThemedReactContext reactContext) {
        WebAppView view = new WebAppView(reactContext);
        reactContext.addLifecycleEventListener(view);
        return view;
    }

    @Override
    public void onDropViewInstance(WebAppView view) {
        super.onDropViewInstance(view);
        ((ThemedReactContext) view.getContext()).removeLifecycleEventListener(view);
        view.destroy();
    }

    @ReactProp(name = "allowUrlRedirect")
    public void setAllowUrlRedirect(WebAppView view, boolean allowUrlRedirect) {
        view.setAllowUrlRedirect(allowUrlRedirect);
    }

    @ReactProp(name = "source")
    public void setSource(WebAppView view, ReadableMap source) {
        // A null source, as when the prop is removed, leaves the current page loaded.
        if (source == null) {
            return;
        }
        if (source.hasKey("baseUrl")) {
            view.setBaseUrl(source.getString("baseUrl"));
        }
        if (source.hasKey("charset")) {
            view.setCharset(source.getString("charset"));
        }
        if (source.hasKey("html")) {
            view.loadDataWithBaseURL(view.getBaseUrl(), source.getString("html"), "text/html", view.getCharset(), null);
        } else if (source.hasKey("uri")) {
            view.loadUrl(source.getString("uri"));
        }
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name to the JS prop onNavigationStateChange, which is where the
        // payload built by NavigationStateChangeEvent arrives.
        return MapBuilder.<String, Object>of(NavigationStateChangeEvent.EVENT_NAME,
                MapBuilder.of("registrationName", "onNavigationStateChange"));
    }
}
