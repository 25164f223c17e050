/*
 * Keeps a list of WebViews that have already loaded a local mini-app template page, so a page can
 * be shown without waiting for a load. init builds templateUrl and must run before any view is
 * created, because setupWebView loads that URL. Each view is built and set up on the main thread
 * and joins the pool only when its template finishes. Its listener serves the template and its
 * assets from ResourceLoader and MiniAppRepository. acquire hands out the oldest ready view, and
 * recycle or a timeout replaces it with a new one.
 */
package app.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.infra.CommonParams;
import app.infra.StatusBarStyle;
import app.database.ResourceLoader;
import app.miniapp.MiniAppRepository;
import app.util.JsonUtils;
import app.util.Md5Util;

import com.solsator.base.NativeContext;
import com.solsator.base.activity.SplashActivity;
import com.solsator.base.webview.JSInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class WebViewPool {
    /**
     * 池为空时置为true，模板加载完成后发送广播
     */
    public boolean notifyOnReady = false;

    /**
     * Empty until init runs; setupWebView appends "&ts=" to it and relies on the '?' that init
     * places in the URL.
     */
    public String templateUrl = "";

    public int poolMaxSize =0;

    /**
     * 是否已预加载
     */
    public AtomicBoolean preloaded = new AtomicBoolean(false);

    /**
     * 通过cas保证线程安全
     */
    public AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Counts views added to the pool since the last reset; acquire does not decrease it.
     */
    public AtomicInteger poolSizeCounter = new AtomicInteger(0);

    public AtomicBoolean secondPageReserved = new AtomicBoolean(false);
    public AtomicBoolean thirdPageReserved = new AtomicBoolean(false);

    /**
     * Ready views in finish order: onPageFinished appends to the end and acquire takes from the
     * front.
     */
    public volatile CopyOnWriteArrayList<PooledWebView> pool = new CopyOnWriteArrayList<>();

    /**
     * The holder class creates INSTANCE the first time getInstance is called.
     */
    public static class SingletonHolder {
        public static WebViewPool INSTANCE = new WebViewPool();

        public static WebViewPool getInstance() {
            return INSTANCE;
        }
    }

    public WebViewPool() {
    }

    public static WebViewPool getInstance() {
        return WebViewPool.SingletonHolder.getInstance();
    }

    /**
     * The compare-and-set lets init run only once until reset clears the flag; later calls keep
     * the first pool size and notify setting.
     */
    public void init(int poolMaxSize,boolean notifyOnReady) {
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        this.notifyOnReady = notifyOnReady;
        // The URL is built from the web directory, the package time, the scaled screen width and
        // the common query string, on the local template host that ViewClient sends to the
        // listener.
        templateUrl = "https://android_local.webapp.example/" + ResourceLoader.getInstance().getWebDir() + "/" + MiniAppRepository.getInstance().getPackageTime() + "/mini_app_template.html?nScaleWidth=" + SplashActivity.scaledWidth + "&" + CommonParams.getInstance().buildQueryString();
        String contentString = new String(ResourceLoader.getInstance().readDecrypted(MiniAppRepository.getInstance().getPackageTime() + "/mini_app_template.html"));
        this.poolMaxSize = poolMaxSize;
        refillPool();
    }

    /**
     * Adds one more view outside the preload sequence, using the application context.
     */
    public void prewarm() {
        createWebView(NativeContext.getAppContext());
    }

    /**
     * Off the main thread it returns before the view exists. The view is always built on the main
     * thread with the application context; ctx is not used.
     */
    public final void createWebView(Context ctx) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PooledWebView wv = new PooledWebView(NativeContext.getAppContext());
                wv.configureSettings();
                setupWebView(wv);
            }
        });
    }

    public synchronized PooledWebView acquire() {
        // An empty pool returns null and sets notifyOnReady, so the next view that finishes
        // loading sends the ready broadcast.
        if (pool.size() == 0) {
            notifyOnReady = true;
            return null;
        }
        PooledWebView webView = pool.remove(0);
        // Each handed-out view has its bridge retargeted and its use counted, so recycle later
        // destroys it.
        webView.getJsInterface().setInvokeTarget(2);
        webView.incrementUseCount();
        return webView;
    }

    /**
     * A page count of 3 falls through to 2, so the first call with 3 can add two views. Each flag
     * only ever goes from false to true, so each adds at most one view.
     */
    public void reserveForPageCount(int pageCount) {
        switch (pageCount) {
            case 3:
                if (thirdPageReserved.compareAndSet(false, true)) {
                    createWebView(NativeContext.getAppContext());
                }
                // fall through intended
            case 2:
                if (secondPageReserved.compareAndSet(false, true)) {
                    createWebView(NativeContext.getAppContext());
                }
                break;
        }
    }

    /**
     * Trace after init: preloaded is false, so one view is made. When it finishes, onPageFinished
     * sets preloaded and calls this again, which makes two more. Once those finish, the pool holds
     * three views.
     */
    public final void refillPool() {
        if (!preloaded.get()) {
            createWebView(NativeContext.getAppContext());
        } else {
            for (int i = 0; i < 2; i++) {
                createWebView(NativeContext.getAppContext());
            }
        }
    }

    public void recycle(PooledWebView webView) {
        if (webView == null) {
            return;
        }
        // acquire always raises the count, so any view that was handed out is destroyed and
        // replaced. Only a view with a count of 0 is cleared and loads the template again in
        // place.
        if (webView.getUseCount() >= 1) {
            webView.destroy();
            createWebView(NativeContext.getAppContext());
        } else {
            webView.clearWebView();
            setupWebView(webView);
        }
    }

    /**
     * Sets the listener and bridge, then loads the template with a fresh ts value, so each load
     * uses a distinct URL.
     */
    public void setupWebView(PooledWebView webView) {
        webView.setEventListener(new WebViewListener() {
            @Override
            public void onWebViewCrashed() {
                createWebView(NativeContext.getAppContext());
            }

            @Override
            public void onPageFinished(PooledWebView webview, String url) {
                // Moving from 0 to 1 adds each view once and skips a view the timeout already
                // marked 2; a later page-finished on the same view adds nothing.
                if (webview.getLoadState().compareAndSet(0, 1)) {
                    if (preloaded.compareAndSet(false, true)) {
                        refillPool();
                    }
                    poolSizeCounter.incrementAndGet();
                    pool.add(webview);
                    // notifyOnReady is not cleared here, so once it is set every later finished
                    // view sends the broadcast.
                    if (notifyOnReady) {
                        Intent intent = new Intent();
                        intent.setAction("com.solsator.webview.load_template.completed");
                        LocalBroadcastManager.getInstance(NativeContext.getAppContext()).sendBroadcast(intent);
                    }
                }
            }

            @Override
            public WebResourceResponse interceptRequest(PooledWebView webview, Uri uri) {
                String path = uri.getPath();
                // A null return sends ViewClient to its default handling.
                if (path == null) {
                    return null;
                }
                try {
                    if (path.endsWith("mini_app_template.html")) {
                        String target = MiniAppRepository.getInstance().getPackageTime() + "/mini_app_template.html";
                        byte[] content = ResourceLoader.getInstance().readDecrypted(target);
                        return PooledWebView.createResponse(new ByteArrayInputStream(content), "text/HTML");
                    }
                    if (path.endsWith(".js")) {
                        // Skips "assets/" plus three more characters; for example
                        // "/x/assets/js/app.js" gives "app.js".
                        String fileName = path.substring(path.indexOf("assets/") + "assets/".length() + 3);
                        JSONObject jsonObject = MiniAppRepository.getInstance().getJsFile(fileName);
                        String v = JsonUtils.getString(jsonObject, "v");
                        String encryptFilePath = "assets/js/" + v + "/" + fileName;
                        String plainFilePath = "assets/js/" + fileName;
                        final PipedOutputStream out = new PipedOutputStream();
                        final PipedInputStream in = new PipedInputStream(out);
                        InputStream contentStream = null;
                        // Files not excluded from encryption are streamed from the versioned
                        // directory named by the "v" entry of the JS metadata.
                        if (!MiniAppRepository.getInstance().isEncryptExcluded(plainFilePath)) {
                            contentStream = ResourceLoader.getInstance().openStream(encryptFilePath);
                        } else {
                            // 明文文件需校验md5，不一致时不返回内容
                            String md5 = JsonUtils.getString(jsonObject, "m");
                            byte[] content = ResourceLoader.getInstance().readPlain(encryptFilePath);
                            String contentMd5 = Md5Util.md5(new String(content));
                            // If the plain file's MD5 differs from the "m" entry, contentStream
                            // stays null and the response has no body.
                            if (md5.equals(contentMd5)) {
                                contentStream = new ByteArrayInputStream(content);
                            }
                        }
                        return PooledWebView.createResponse(contentStream, "text/javascript");
                    }
                    if (path.endsWith(".css")) {
                        // This stylesheet is generated from StatusBarStyle instead of read from a
                        // file.
                        if (path.endsWith("sdd_compatible.css")) {
                            String content = StatusBarStyle.getInstance().buildStyleCss();
                            return PooledWebView.createResponse(new ByteArrayInputStream(content.getBytes()), "text/css");
                        } else {
                            String name = PooledWebView.getFileName(path);
                            String versionDir = MiniAppRepository.getInstance().getCssFile(name);
                            String filePath = "assets/css/" + versionDir + "/" + name;
                            InputStream is = ResourceLoader.getInstance().openPlainStream(filePath);
                            return PooledWebView.createResponse(is, "text/css");
                        }
                    }
                    // The test has no dot, so any path ending in "wasm" matches.
                    if (path.endsWith("wasm")) {
                        String name = PooledWebView.getFileName(path);
                        String versionDir = MiniAppRepository.getInstance().getWasmFile(name);
                        String filePath = "assets/wasm/" + versionDir + "/" + name;
                        InputStream is = ResourceLoader.getInstance().openPlainStream(filePath);
                        return PooledWebView.createResponse(is, "application/wasm");
                    }
                    if (path.endsWith("mp3")) {
                        return createMediaResponse(path, "audio/mp3");
                    }
                    if (path.endsWith("mp4")) {
                        return createMediaResponse(path, "video/mp4");
                    }
                } catch (Exception e) {
                    // Any failure is logged and the method returns null, so the request falls back
                    // to the default handling.
                    Log.e("WebViewPool", String.valueOf(e.getMessage()));
                }
                return null;
            }

            // Serves the path from "assets/" onward, for example "/x/assets/audio/a.mp3" becomes
            // "assets/audio/a.mp3"; a path without "assets/" gives null.
            public WebResourceResponse createMediaResponse(String path, String mimeType) {
                String name;
                int pos = path.indexOf("assets/");
                if (pos != -1) {
                    name = path.substring(pos);
                    InputStream is = ResourceLoader.getInstance().openPlainStream(name);
                    return PooledWebView.createResponse(is, mimeType);
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrl(PooledWebView webview, String url) {
                Uri uri = Uri.parse(url);
                // The sdd scheme is swallowed here because this listener also decides every
                // override for ViewClient.
                if (uri.getScheme().equals("sdd")) {
                    return true;
                }
                return super.shouldOverrideUrl(webview, url);
            }
        });
        webView.setJsInterface(new JSInterface());
        webView.loadUrl(templateUrl + "&ts=" + System.currentTimeMillis());
    }

    /**
     * Only the flags, counter and list are cleared; pooled views are dropped without destroy. The
     * page-count flags, notifyOnReady and templateUrl are kept.
     */
    public void reset() {
        initialized.set(false);
        preloaded.set(false);
        poolSizeCounter.set(0);
        pool.clear();
    }
}
