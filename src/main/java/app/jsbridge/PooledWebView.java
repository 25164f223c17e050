/*
 * Wraps one WebView so it can be pooled: it applies settings, loads a URL under a timeout, runs
 * JavaScript on the main thread, and passes page, progress, file-chooser and resource-request
 * callbacks to a WebViewListener. The loadState counter is shared with TimeoutTask and the
 * listener's page-finished path. Each side compare-and-sets it from 0, to 2 or to 1, so only one
 * outcome wins. WebViewPool uses this order: construct, configureSettings, setEventListener and
 * setJsInterface, then loadUrl, which starts the timer that onPageFinished cancels. destroy runs
 * once and nulls context and webView, so queued main-thread runnables and the timeout task then do
 * nothing. Static helpers parse bridge URLs and build intercepted responses.
 */
package app.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.ActivityHolder;
import app.util.Base64Util;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PooledWebView {
    /**
     * Set to null by destroy, so every main-thread runnable below checks it before use.
     */
    public WebView webView;

    /**
     * Set to null by destroy; TimeoutTask treats a null context as a destroyed view and stops.
     */
    public Context context;

    /**
     * 资源加载状态
     * 0 = 未完成加载
     * 1 = 加载成功
     * 2 = 加载失败
     */
    public AtomicInteger loadState = new AtomicInteger(0);
    /**
     * 是否已销毁
     */
    public AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * 加载超时时间（毫秒）
     */
    public long timeoutMillis = 15000;

    /**
     * Replaced on every startTimeout call and cancelled by onPageFinished or by TimeoutTask after
     * it fires.
     */
    public Timer timer;

    /**
     * The last URL passed to loadUrl, read back through the static getUrl.
     */
    public String url;

    /**
     * Bridge object that setJsInterface registers under the name "android"; WebViewPool.acquire
     * calls setInvokeTarget on it.
     */
    public com.solsator.base.webview.JSInterface jsInterface;

    /**
     * Kept here so TimeoutTask can report a failed load; ViewClient and ChromeClient hold their
     * own references to the same listener.
     */
    public WebViewListener eventListener;
    /**
     * Incremented once per acquire; WebViewPool.recycle destroys any view whose count is 1 or more
     * instead of reusing it.
     */
    public int useCount;

    /**
     * Builds the WebView at once with the given context; WebViewPool calls this inside a
     * main-thread runnable and passes the application context.
     */
    public PooledWebView(Context activity) {
        this.context = activity;
        this.webView = new WebView(this.context);
    }


    /**
     * The compare-and-set makes teardown one-shot, so a second call, from the timeout path or from
     * recycle, returns without touching the view again.
     */
    public void destroy() {
        if (destroyed.compareAndSet(false, true)) {
            context = null;
            // Runs before WebView.destroy so the view is first detached from its parent and its
            // clients are cleared.
            clearWebView();
            if (webView != null) {
                // Removes the same name that setJsInterface registered.
                webView.removeJavascriptInterface("android");
                webView.destroy();
            }
            webView = null;
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean isDestroyed() {
        return destroyed.get();
    }

    public Timer getTimer() {
        return timer;
    }

    public com.solsator.base.webview.JSInterface getJsInterface() {
        return jsInterface;
    }

    public AtomicInteger getLoadState() {
        return loadState;
    }

    public int getUseCount() {
        return useCount;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Called by WebViewPool.acquire each time the view is handed out.
     */
    public void incrementUseCount() {
        useCount++;
    }

    /**
     * Call this on the main thread before any load. Network images stay blocked until
     * setBlockNetworkImage(false). File URLs may not reach other file or universal origins on API
     * 17 and later.
     */
    public void configureSettings() {
        webView.getDrawingCache();
        webView.setScrollContainer(false);

        WebSettings s = webView.getSettings();
        //noinspection SetJavaScriptEnabled
        s.setJavaScriptEnabled(true);
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        s.setAllowFileAccess(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
        }
        s.setAllowContentAccess(true);
        s.setDisplayZoomControls(true);
        // 开启 DOM storage API 功能
        s.setDomStorageEnabled(true);

        // 根据缓存模式决定从网络加载还是从本地加载
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 开启应用缓存
        s.setAppCacheEnabled(true);
        // 开启 database storage API 功能
        s.setDatabaseEnabled(true);

        // 设置WebView加载图片资源
        webView.getSettings().setLoadsImagesAutomatically(true);

        // 启用硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // 设置 WebView 的离屏渲染策略
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Keeps the renderer at important priority; false means the priority is not waived
            // when the view is not visible, which is the state of a pooled view waiting offscreen.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
        // 禁止网络图片
        webView.getSettings().setBlockNetworkImage(true);

        // 开发模式才打开debug，方便前端调试
        if (ActivityHolder.getInstance().getActivity() != null && (ActivityHolder.getInstance().getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        } else {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        // 不允许https页面加载http资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     * Always runs on the main thread and does nothing once the view is destroyed. Below API 19 it
     * uses a javascript: URL; from API 19 it uses evaluateJavascript and ignores the result.
     */
    public void executeJs(String js) {
        ThreadUtils.runOnMainThread(new Runnable() {
            int sdkInt = Build.VERSION.SDK_INT;
            @Override
            public void run() {
                if (getWebView() != null) {
                    if (sdkInt < Build.VERSION_CODES.KITKAT) {
                        getWebView().loadUrl("javascript:" + js);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        getWebView().evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * After destroy the view is null, so the call only logs and no timeout is started.
     */
    public void loadUrl(String url) {
        if (webView == null) {
            Log.e("SDDWebView", "webview must be init");
            return;
        }
        this.url = url;
        webView.loadUrl(url);
        // The timeout starts only after the load is issued, so timeoutMillis measures the time
        // until onPageFinished cancels it.
        startTimeout();
    }

    /**
     * Each call creates a new Timer with its own background thread and schedules one TimeoutTask
     * after timeoutMillis, which is 15000 ms by default.
     */
    public final void startTimeout() {
        timer = new Timer();
        TimeoutTask task = new TimeoutTask(this);
        timer.schedule(task, timeoutMillis);
    }

    public void callNative(String type, String body) {
        // Builds native_call('type','value'), where value is body passed through
        // Base64Util.convert and type is inserted as is between the single quotes.
        String script = "native_call('" + type + "','" + Base64Util.convert(body) + "')";
        executeJs(script);
    }

    /**
     * Detaches the view from any parent and clears both clients, so callbacks stop reaching the
     * old listener; WebViewPool.recycle calls this before loading the template again.
     */
    public void clearWebView() {
        if (webView != null) {
            webView.clearHistory();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
        }
    }

    /**
     * Undoes the network-image block set in configureSettings; the change is posted to the main
     * thread and skipped once the view is destroyed.
     */
    public void setBlockNetworkImage(boolean block) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (getWebView() != null) {
                    getWebView().getSettings().setBlockNetworkImage(block);
                }
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    public void setJsInterface(com.solsator.base.webview.JSInterface jsInterface) {
        // The field is set at once, but the registration is posted to the main thread, so it may
        // land after this method returns.
        this.jsInterface = jsInterface;

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.addJavascriptInterface(jsInterface, "android");
                }
            }
        });
    }

    public void setEventListener(WebViewListener listener) {
        // Both clients wrap the same listener, and the clients are installed on the main thread.
        this.eventListener = listener;

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.setWebViewClient(new ViewClient(listener));
                    webView.setWebChromeClient(new ChromeClient(listener));
                }
            }
        });
    }

    /**
     * From API 21 the response carries status 200 OK and headers allowing any origin and the
     * Content-Type header; older versions use the constructor that has no headers. Text is always
     * labelled UTF-8.
     */
    public static WebResourceResponse createResponse(InputStream data, String mimetype) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ArrayMap<String, String> headers = new ArrayMap<>(2);
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Access-Control-Allow-Headers", "Content-Type");
            return new WebResourceResponse(mimetype, "UTF-8", 200, "OK", headers, data);
        } else {
            return new WebResourceResponse(mimetype, "UTF-8", data);
        }
    }

    public static String getUrl(PooledWebView w) {
        return w.url;
    }

    /**
     * Returns the last path segment, for example "/a/css/main.css" gives "main.css".
     */
    public static String getFileName(String url) {
        return new File(url).getName();
    }

    /**
     * An inner class rather than a static one, so callbacks can pass the enclosing PooledWebView
     * to the listener.
     */
    public class ViewClient extends WebViewClient {
        public WebViewListener listener;

        public ViewClient(WebViewListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (listener != null) {
                listener.onPageFinished(PooledWebView.this, url);
            }
            // Stops the pending TimeoutTask, so a finished page is not later marked as failed;
            // purge drops the cancelled task from the timer queue.
            Timer t = getTimer();
            t.cancel();
            t.purge();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (listener != null) {
                listener.onPageStarted(PooledWebView.this, url, favicon);
            }

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only logs; loadState is not changed here, so a failed load is settled by
            // onPageFinished or by the timeout.
            super.onReceivedError(view, request, error);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (!request.isForMainFrame()) {
                    String failUrl = request.getUrl().toString();
                    String url = getWebView().getUrl();
                    boolean sameUrl = failUrl.equals(url);
                }
            }
            Log.e("SDDWebView", "onReceivedError: " + error);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("SDDWebView", "onReceivedError: " + error.getErrorCode());
                Log.e("SDDWebView", "onReceivedError: " + error.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                int statusCode = errorResponse.getStatusCode();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base WebViewClient cancels the request, so an SSL error is logged and the load
            // does not go on.
            super.onReceivedSslError(view, handler, error);
            Log.e("SDDWebView", "onReceivedSslError: " + error);
            Log.e("SDDWebView", "onReceivedSslError: " + error.getPrimaryError());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            // When a listener is set, its answer decides alone and the sdd scheme check below is
            // skipped.
            if (listener != null) {
                return listener.shouldOverrideUrl(PooledWebView.this, uri.toString());
            }
            if (uri.getScheme().equals("sdd")) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = null;
            Uri requestUri = request.getUrl();

            if (requestUri.getScheme().startsWith("file")) {
                if (listener != null) {
                    response = listener.interceptRequest(PooledWebView.this, requestUri);
                } else {
                    Log.e("SDDWebView", "sddWebViewEvent1==null " + requestUri.toString());
                }
            } else if (requestUri.getScheme().startsWith("http") || requestUri.getScheme().startsWith("https")) {
                String loadMethod = requestUri.getQueryParameter("load_method");
                // 非本地模板域名且未指定 remote 加载时走网络
                if (!"remote".equals(loadMethod) && requestUri.toString().indexOf("android_local.webapp.example") == -1) {
                    response = super.shouldInterceptRequest(view, request);
                } else {
                    if (listener != null) {
                        response = listener.interceptRequest(PooledWebView.this, requestUri);
                    }
                }
            }
            // A null result from the listener, including when it fails or finds nothing, falls
            // back to the default handling.
            if (response == null) {
                Log.e("SDDWebView", "response1==null " + requestUri.toString());
                response = super.shouldInterceptRequest(view, request);
            }
            return response;
        }

    }

    public class ChromeClient extends WebChromeClient {
        public WebViewListener listener;

        public ChromeClient(WebViewListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Every page console message is logged at error level with its source and line, then
            // handled by the base class.
            Log.e("SDDWebView", consoleMessage.message() + ",source=" + consoleMessage.sourceId() + " line:" + consoleMessage.lineNumber());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (listener != null) {
                listener.onProgressChanged(PooledWebView.this, newProgress);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (listener != null) {
                listener.onFileChooser(filePathCallback);
            }
            // Returning true tells WebView the chooser is handled, so the listener has to deliver
            // a result through filePathCallback.
            return true;
        }

    }

    public static Map<String, String> parseInvokeParams(String url) {
        Map<String, String> param = new HashMap<>();
        int index = url.indexOf("?");
        if (index == -1) {
            // With no query string a '?' is appended, so the handler name runs to the end and the
            // empty query adds no pairs.
            url = url + "?";
            index = url.length() - 1;
        }
        param.put("$sdd_invokeHandlerName$", url.substring(6, index));
        String queryParamsStr = url.substring(index + 1);
        String[] queryParams = queryParamsStr.split("&");
        for (int i = 0; i < queryParams.length; i++) {
            String[] p = queryParams[i].split("=");
            // Only pieces with exactly one '=' and text on both sides are kept; "a=b=c" and "a="
            // are both dropped.
            if (p.length == 2) {
                String arg = Base64Util.decode(p[1]);
                param.put(p[0], arg);
            }
        }
        return param;
    }

    public static Map<String, String> parseQueryParams(Uri uri) {
        uri.toString();
        Map<String, String> map = new HashMap<>();
        Set<String> keys = uri.getQueryParameterNames();
        for (String key : keys) {
            String value = uri.getQueryParameter(key);
            // A missing value is stored as an empty string, so every key from the URI appears in
            // the map.
            if (null == value) {
                value = "";
            }
            // webview_params 参数需要转换
            if ("webview_params".equals(key)) {
                value = Base64Util.convert(value);
            }
            map.put(key, value);
        }
        return map;
    }
}
