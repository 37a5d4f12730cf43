/*
 * A WebView hosted by React Native that runs page scripts with file, content and mixed-content
 * access, reports page start and finish as navigation events, and lets the page request an image
 * from the device. Page code calls ImageChooser.open, and the module-side chooser reports back
 * through a callback. That callback shows a progress dialog and injects the image as a data URI by
 * calling window.loadImageUri. The page then calls ImageChooser.done to close the dialog. Charset,
 * base URL and redirect policy are settable fields with defaults.
 */
package ir.renneno.memoji.webview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;

@SuppressLint("ViewConstructor")
class WebAppView extends WebView implements LifecycleEventListener {

    private final EventDispatcher mEventDispatcher;
    private ProgressDialog progressDialog;
    /**
     * Time in milliseconds of the last image injection. The page start and finish logs print the
     * difference from it, so before any image is loaded they show the full current time in
     * milliseconds.
     */
    private long start;
    private String charset = "UTF-8";
    private String baseUrl = "file:///";
    private boolean allowUrlRedirect = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebAppView(ThemedReactContext reactContext) {
        super(reactContext);
        mEventDispatcher = reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);

        // Makes this object visible to page scripts as window.ImageChooser; only its
        // @JavascriptInterface methods can be called.
        this.addJavascriptInterface(new ImageChooserInterface(), "ImageChooser");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        this.setWebViewClient(new EventWebClient());
        this.setWebChromeClient(new CustomWebChromeClient());
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return this.charset;
    }

    public void setAllowUrlRedirect(boolean allowUrlRedirect) {
        this.allowUrlRedirect = allowUrlRedirect;
    }

    public boolean getAllowUrlRedirect() {
        return allowUrlRedirect;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    @Override
    public void onHostResume() {
        // Activity `onResume`
    }

    @Override
    public void onHostPause() {
        // Activity `onPause`
    }

    @Override
    public void onHostDestroy() {
        // Activity `onDestroy`
        this.destroy();
    }

    @Override
    public void onDetachedFromWindow() {
        // Replaces the current page with an empty document, using the configured base URL and
        // charset, before detaching; this unloads the old page and its scripts.
        this.loadDataWithBaseURL(getBaseUrl(), "<html></html>", "text/html", getCharset(), null);
        super.onDetachedFromWindow();
    }

    private class ImageChooserInterface {

        @JavascriptInterface
        public void open() {
            // Relies on WebAppViewModule.createInstance having run, since getInstance returns null
            // before that.
            WebAppViewModule.getInstance().openChooserForJs(new WebAppViewModule.ImageChooserCallback() {
                @Override
                public void onImageSelected() {
                    progressDialog = ProgressDialog.show(getContext(),
                            "در حال بارگذاری عکس",
                            "لطفا صبر کنید...");
                }

                @Override
                public void onImageLoaded(final String value) {
                    // Injection goes through post because loadUrl must run on the UI thread, and
                    // this callback can arrive on another thread. The value is embedded inside
                    // single quotes in a javascript: URL.
                    if (value != null) {
                        WebAppView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                start = System.currentTimeMillis();
                                WebAppView.this.loadUrl(String.format("javascript:window.loadImageUri('%s')", value));
                            }
                        });
                    }
                }

                @Override
                public void onImageFailedToLoad() {
                    dismissProgressDialog();
                }
            });
        }

        /**
         * Clears the field after dismissing, so a second call from a failure or from done finds
         * null and does nothing.
         */
        private void dismissProgressDialog() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @JavascriptInterface
        public void done() {
            dismissProgressDialog();
        }

    }

    protected class EventWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // When redirects are allowed, the URL is loaded into this same view and true tells
            // WebView the navigation was handled. Otherwise the default WebViewClient decision
            // applies.
            if (getAllowUrlRedirect()) {
                view.loadUrl(url);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("WebAppView", String.format("page finished %s", System.currentTimeMillis() - start));
            // Dispatches to the view identified by getId; onPageStarted sends the same event with
            // true where this one passes false.
            mEventDispatcher.dispatchEvent(
                    new NavigationStateChangeEvent(
                            getId(),
                            view.getTitle(),
                            false,
                            url,
                            view.canGoBack(),
                            view.canGoForward()));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("WebAppView", String.format("page started %s", System.currentTimeMillis() - start));
            mEventDispatcher.dispatchEvent(
                    new NavigationStateChangeEvent(
                            getId(),
                            view.getTitle(),
                            true,
                            url,
                            view.canGoBack(),
                            view.canGoForward()));
        }
    }

    protected class CustomWebChromeClient extends WebChromeClient {
    }
}
