/*
 * Host stand-in for the web engine: Robolectric's WebView loads nothing, so this one reports each
 * page load's start and finish to the view's WebViewClient as a browser would, takes the title from
 * the page's <title>, and prints the javascript: URLs the app runs in the page.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowBrowserWebView extends ShadowWebView {
    @RealObject
    private WebView realWebView;
    private String title;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            System.out.println("page <- " + (url.length() > 120 ? url.substring(0, 120) + "…" : url));
        } else {
            load(url, url);
        }
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        Matcher matcher = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(data);
        load(baseUrl, matcher.find() ? matcher.group(1) : baseUrl);
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }

    private void load(final String url, final String pageTitle) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                getWebViewClient().onPageStarted(realWebView, url, null);
                title = pageTitle;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getWebViewClient().onPageFinished(realWebView, url);
                    }
                });
            }
        });
    }
}
