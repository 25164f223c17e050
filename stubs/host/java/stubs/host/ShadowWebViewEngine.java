/*
 * Stand-in on this machine for the WebView engine (the renderer is not rebuilt): a Robolectric shadow of
 * android.webkit.WebView, registered for all runs in src/test/resources/robolectric.properties. On loadUrl it
 * posts to the main looper a load that asks the WebViewClient's shouldInterceptRequest for the page (so the
 * app's own interception serves it; the answer is kept for the host) and then reports onPageStarted and
 * onPageFinished. evaluateJavascript and "javascript:" URLs are recorded, never run: no JavaScript runs, no
 * page is parsed or rendered, no sub-resource is requested, nothing goes to the network and ValueCallbacks
 * get no answer. Objects given to addJavascriptInterface are kept by Robolectric's ShadowWebView;
 * callJavascriptInterface calls them as a page's script would; reportError tells the WebViewClient a page load
 * failed, as the engine does.
 */
package stubs.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
    @RealObject
    private WebView realView;

    private final List<String> scripts = new ArrayList<>();

    private WebResourceResponse lastPage;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
        final Map<String, String> headers = additionalHttpHeaders == null
                ? Collections.<String, String>emptyMap() : additionalHttpHeaders;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                if (client == null) {
                    return;
                }
                lastPage = client.shouldInterceptRequest(realView, mainFrameRequest(url, headers));
                client.onPageStarted(realView, url, null);
                client.onPageFinished(realView, url);
            }
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        scripts.add(script);
    }

    /** Takes the frame the parent lays the view out in, as the engine's view delegate does (so the view gets its size). */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return realView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    /** Every script given to evaluateJavascript or as a "javascript:" URL, in order. */
    public List<String> getScripts() {
        return scripts;
    }

    /** What shouldInterceptRequest answered for the last page loaded (null: not served by the app). */
    public WebResourceResponse getLastPage() {
        return lastPage;
    }

    /**
     * Calls the @JavascriptInterface method of the object added under name, as a page's script would
     * (on the caller's thread, where a real engine uses its own bridge thread).
     */
    public Object callJavascriptInterface(String name, String method, Object... args) throws Exception {
        Object target = getJavascriptInterface(name);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    /** What the WebViewClient's shouldInterceptRequest answers for url, as when the page asks for one of its resources. */
    public WebResourceResponse request(String url) {
        return getWebViewClient().shouldInterceptRequest(realView, mainFrameRequest(url, Collections.<String, String>emptyMap()));
    }

    /** Reports to the WebViewClient that the main-frame load of url failed, as the engine does (WebViewClient.ERROR_*). */
    public void reportError(String url, final int errorCode, final String description) {
        getWebViewClient().onReceivedError(realView, mainFrameRequest(url, Collections.<String, String>emptyMap()),
                new WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return errorCode;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return description;
                    }
                });
    }

    private static WebResourceRequest mainFrameRequest(final String url, final Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }
}
