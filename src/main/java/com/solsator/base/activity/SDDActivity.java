/*
 * Hosts one mini app page in a WebView taken from a shared pool and serves that page's bridge
 * calls, permissions, file picking, keyboard and volume events. Opening a page has two phases.
 * First, loadMiniApp runs on a background task, checks that the app is available, takes a pooled
 * WebView and preloads the page; when the preload finishes, the view is cached by app id plus page
 * name and the activity starts. Second, bindWebView takes the cached view or loads the page
 * itself. The static navigationLock lets one open proceed at a time, and exitPage returns WebViews
 * to the pool once per instance.
 */
package com.solsator.base.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.PermissionChecker;
import app.infra.LoadingPopup;
import app.infra.VolumeMonitor;
import app.jsbridge.PooledWebView;
import app.jsbridge.ThreadUtils;
import app.jsbridge.WebViewPool;
import app.miniapp.MiniAppBridge;
import app.miniapp.MiniAppCallback;
import app.miniapp.MiniAppRepository;
import app.miniapp.MiniAppView;
import app.task.ContextTask;
import app.task.TaskExecutor;
import app.text.KeyboardHeightWatcher;

import com.solsator.base.R;
import com.solsator.base.miniapp.MiniAppInfo;
import com.solsator.base.receiver.SDDBroadcastReceiver;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/****
 * 装载一个模板Activity
 */
public class SDDActivity extends BaseActivity implements MiniAppBridge, SDDBroadcastReceiver.ReceiveListener {

    public ViewGroup container;
    /**
     * Parsed from the app_id string extra in bindWebView; it stays -1 until then, and on the
     * recreated-state path in onCreate it is never set.
     */
    public int appId = -1;
    public String pageName = "";
    public MiniAppView webPage;
    /**
     * Display size read in bindWebView. The WebView is added at this size, and screenHeight is the
     * base that the keyboard callbacks resize from.
     */
    public int screenWidth = 0, screenHeight = 0;
    public SDDBroadcastReceiver templateReceiver;
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Makes exitPage run only once, even though onPause (when finishing) and onDestroy both call
     * it.
     */
    public AtomicBoolean exiting = new AtomicBoolean(false);
    /**
     * Shared by every instance. loadMiniApp sets it and drops any open requested while it is set.
     * It is released by onEnterAnimationComplete, by focus loss, by onPause when finishing, by
     * onDestroy, and by a back press that cancels a preload.
     */
    public static AtomicBoolean navigationLock = new AtomicBoolean(false);
    public static boolean loadingInProgress;
    /**
     * The pooled WebView that a preload is using. It is static because the preload outlives the
     * calling screen. It is cleared when the preload finishes, and recycled when back cancels the
     * preload or a screen exits.
     */
    public static PooledWebView pendingPreload;
    /**
     * Set when the permission screen is launched or returns, so onResume launches it at most once
     * per instance.
     */
    public AtomicBoolean permissionRequested = new AtomicBoolean(false);
    public PermissionChecker permissionChecker;
    /******WebView FileChooser********/
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Registered during construction, as the activity result API requires before the activity
     * starts. A chosen file is passed as a one-element array, a cancelled pick as null, and the
     * callback is then cleared so that it is answered only once.
     */
    public ActivityResultLauncher<String> filePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            if (uri != null) {
                Uri[] uris = {uri};
                filePathCallback.onReceiveValue(uris);
            } else {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
        }
    });
    /**
     * Stops onIntentReceived from starting a second reload while one is still running.
     */
    public AtomicBoolean reloading = new AtomicBoolean(false);//控制重加载

    /**
     * Preloaded views keyed by the app id followed by the page name, so app 12 with index.sdd
     * gives "12index.sdd". Soft references let the system reclaim a view under memory pressure, in
     * which case bindWebView loads the page anew. bindWebView removes an entry when it takes it.
     */
    public static Map<String, SoftReference<MiniAppView>> webViewCache = new ConcurrentHashMap<>();

    /****
     * 获取view缓存
     */
    public static Map getWebViewCache() {
        return webViewCache;
    }


    /**
     * Both entry points end in startRouteActivity; openRoute posts it to the UI thread first,
     * while openRouteNow runs it on the caller's thread.
     */
    public static void openRoute(Activity activity, Map param) {
        openRouteWhenReady(activity, param);
    }

    public static void openRouteNow(Activity activity, Map param) {
        startRouteActivity(activity, param);
    }

    /**
     * 插件接口类，用于处理桥接调用
     */
    public interface ActivityListener {
        public void onActivityCreate(SDDActivity activity);

        public void onActivityResume(SDDActivity activity);

        public void onActivityPause(SDDActivity activity);

        public void onActivityDestroy(SDDActivity activity);

        public JSONObject handleRequest(Map<String, String> param);
    }

    /**
     * Only the first registered plugin gets lifecycle calls and invokeApi requests. With none
     * registered those calls are skipped and invokeApi returns null.
     */
    public static List<ActivityListener> plugins = new ArrayList<>();

    /***
     * 等待WebViewPool生成loader,每次间隔200ms
     */
    public static PooledWebView waitForLoader(int times) {
        // Tries acquire once per remaining count and sleeps 200 ms on the calling thread after
        // each miss. For example, times 3 makes three attempts and three sleeps, about 600 ms,
        // before returning null. An interruption also returns null.
        if (times == 0) {
            return null;
        }
        PooledWebView loader = WebViewPool.getInstance().acquire();
        if (loader != null) {
            return loader;
        } else {
            try {
                Thread.sleep(200);
                return waitForLoader(--times);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /***
     * application开启一个route的activity
     */
    public static void startRouteActivity(Activity activity, Map<String, String> param) {
        // Each route entry becomes a string extra, which is how bindWebView and getWebviewParams
        // later read app_id, page_name and webview_params.
        Intent intent = new Intent(activity, SDDActivity.class);
        putMapExtras(intent, param);
        // If an SDDActivity is already in the task, the activities above it are closed, so a
        // redirect replaces them instead of stacking a new screen.
        if ("redirect".equals(param.get("route_type"))) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // A need_result of "1", in any letter case, starts with request code 100. onActivityResult
        // pairs that code with result 101 from sendMessage to pass a child page's data back.
        if ("1".equalsIgnoreCase(param.get("need_result"))) {
            activity.startActivityForResult(intent, 100);
        } else {
            activity.startActivity(intent);
        }
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    public static void openRouteWhenReady(final Activity activity, final Map<String, String> param) {
        // Posted to the UI thread because callers such as loadMiniApp run on a background task.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openRouteNow(activity, param);
            }
        });
    }

    /*****
     * put map to intent`s extras
     */
    public static Intent putMapExtras(Intent intent, Map<String, String> map) {
        // A null map leaves the intent unchanged.
        if (map == null) return intent;
        for (String s : map.keySet()) {
            intent.putExtra(s, map.get(s));
        }
        return intent;
    }

    /****
     * 直接打开一个MiniApp
     */
    public static void openIndexPage(Activity activity, int appId) {
        openPageWithName(activity, appId, "index.sdd");
    }

    public static void openPageWithName(Activity activity, int appId, String name) {
        openMiniApp(activity, appId, name, "");
    }

    /***
     * 后台加载miniapp页面
     */
    public static void openMiniApp(final Activity activity, int appId, String pageName, String webviewParams) {
        // Every value is a string, including the app id, because each becomes a string extra. The
        // load runs on a background task because waitForLoader may sleep.
        final Map param = new HashMap<>();
        param.put("app_id", "" + appId);
        param.put("page_name", pageName);
        param.put("webview_params", webviewParams);
        TaskExecutor.getInstance().execute(new ContextTask() {
            @Override
            public void run() {
                loadMiniApp(activity, param);
            }
        });
    }

    public static void loadMiniApp(final Activity activity, final Map<String, String> param) {
        String appId = param.get("app_id");
        // parseInt throws on a non-numeric app_id. An unknown app returns quietly, before any
        // popup or lock.
        MiniAppInfo appInfo = MiniAppRepository.getInstance().getMiniApp(Integer.parseInt(appId));
        if (appInfo == null) {
            return;
        }
        // An availability of 0 shows a toast on the UI thread and stops before the lock is taken,
        // so a rejected app never holds it.
        if (appInfo.getAvailable() == 0) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, appInfo.getAppName() + "当前不可用", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // Only one open may run at a time. The new screen's enter animation or focus loss releases
        // the lock, as does a back press that cancels the preload.
        if (!navigationLock.compareAndSet(false, true)) {
            return;//重复请求，忽略
        }
        LoadingPopup.getInstance().show(activity);
        // Blocks this background thread for up to about 600 ms waiting for a pooled WebView. The
        // result is kept in the static field so that back or exitPage can recycle it.
        pendingPreload = waitForLoader(3);
        if (pendingPreload != null) {
            String pageName = param.get("page_name");
            String webviewParams = param.get("webview_params");
            MiniAppView preloadView = new MiniAppView(Integer.parseInt(appId), pageName, webviewParams);
            // When loading completes, PreloadFinishedCallback caches preloadView and opens the route.
            preloadView.loadPage(pendingPreload, new PreloadFinishedCallback(activity, preloadView, appId, pageName, param));
        } else {
            // No WebView became free, so the route opens directly and the new screen loads the
            // page itself in bindWebView. The lock stays set until that screen releases it.
            openRouteWhenReady(activity, param);
            LoadingPopup.getInstance().dismiss();
        }
    }

    /*** Plugin-Process：通过监听列表，转发WebView调用*******/

    @Override
    public void sendMessage(String url) {
        // A non-null url is returned to the opener under result code 101, matching request code
        // 100 from need_result. In both branches the screen closes.
        if (url != null) {
            Intent i = new Intent(this, SDDActivity.class);
            i.putExtra("web_view_result", url);
            setResult(101, i);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void sendEvent(String url) {
    }

    @Override
    public JSONObject invokeApi(Map<String, String> param) {
        if (plugins.size() > 0) {
            return plugins.get(0).handleRequest(param);
        }
        return null;
    }

    @Override
    public boolean hasPermissions(String[] permissions) {
        return !permissionChecker.hasMissingPermission(permissions);
    }

    /***
     * 缺少权限时发起申请并返回false，权限齐全时返回true
     */
    @Override
    public boolean requestPermissions(String[] permissions) {
        // Request code 200 sends the system's answer to onRequestPermissionsResult below, which
        // passes grants on to the page.
        if (permissionChecker.hasMissingPermission(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 200);
            return false;
        }
        return true;
    }

    /*******Plugin-Process:end****/

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // The new screen is fully shown, so another open may begin.
        navigationLock.compareAndSet(true, false);
    }

    /***
     * 当accivity被系统回收时，重新启动
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the system recreated this screen. Instead of rebuilding the
        // page, the splash screen starts in a fresh task that clears the old one, so webPage stays
        // null here.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Window window = getWindow();
            // requestFeature has to come before setContentView, which Android enforces by
            // throwing.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            setLightStatusBar(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View contentView = inflater.inflate(R.layout.activity_sddactivity, null);
            setContentView(contentView);
            permissionChecker = new PermissionChecker(this);
            bindWebView(contentView);
            // Volume changes reach the page as changeVolume calls; exitPage clears this listener.
            VolumeMonitor.getInstance().setListener(new VolumeMonitor.VolumeListener() {
                @Override
                public void onVolumeChanged(int volumePercent) {
                    sendVolumeChange(volumePercent);
                }
            });
            KeyboardHeightWatcher.attach(this, new KeyboardHeightWatcher.KeyboardListener() {
                @Override
                public void onKeyboardHidden(int viewHeight) {
                    if (webPage != null && webPage.getWebView() != null) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webPage.getWebView().getLayoutParams();
                        if (layoutParams != null) {
                            layoutParams.height = screenHeight;
                            webPage.getWebView().setLayoutParams(layoutParams);
                            webPage.callHost("sdd_nevent$keyboard_hide", "" + layoutParams.height);
                        }
                    }
                }

                @Override
                public void onKeyboardShown(int viewHeight) {
                    if (webPage != null && webPage.getWebView() != null) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webPage.getWebView().getLayoutParams();
                        if (layoutParams != null) {
                            // Shrinks the WebView to the space above the keyboard: a screen height
                            // of 2000 with an 800 keyboard gives 1200, which is also sent to the
                            // page.
                            layoutParams.height = screenHeight - viewHeight;
                            webPage.getWebView().setLayoutParams(layoutParams);
                            webPage.callHost("sdd_nevent$keyboard_show", "" + layoutParams.height);
                        }
                    }
                }
            });
        }
        if (plugins.size() > 0) {
            plugins.get(0).onActivityCreate(this);
        }
    }


    public final void bindWebView(View contentView) {
        container = contentView.findViewById(R.id.sddLayout);
        Rect outRect = new Rect();
        // getRectSize fills a rect starting at 0,0, so right and bottom are the display width and
        // height.
        getWindowManager().getDefaultDisplay().getRectSize(outRect);
        screenWidth = outRect.right;
        screenHeight = outRect.bottom;
        Intent intent = getIntent();
        // Throws if the app_id extra is missing or not a number.
        appId = Integer.parseInt(intent.getStringExtra("app_id"));
        pageName = intent.getStringExtra("page_name");
        String cacheKey = appId + pageName;
        // The entry is removed, not just read, so a cached view goes to one screen only.
        SoftReference<MiniAppView> viewRef = webViewCache.remove(cacheKey);
        if (viewRef != null) {
            this.webPage = viewRef.get();
        }
        // A reclaimed soft reference, or a view without a WebView, falls back to a fresh load.
        if (this.webPage == null || this.webPage.getWebView() == null) {
            loadWebPage();
        } else {
            ViewGroup oldContainer = (ViewGroup) this.webPage.getWebView().getParent();
            if (oldContainer == container) {
                return;
            }else{
                if (oldContainer != null) {
                    // The WebView's previous container is emptied before the view moves here.
                    oldContainer.removeAllViews();
                }
                // The bridge is switched to this screen so that page calls reach it, and the page
                // is then given the current volume.
                this.webPage.setBridge(this);
                this.webPage.callHost("changeVolume", "" + VolumeMonitor.getInstance().getVolumePercent());
                WebView webView = this.webPage.getWebView();
                if (webView != null) {
                    ViewGroup oldParent = (ViewGroup) webView.getParent();
                    if (oldParent != null) {
                        oldParent.removeView(webView);
                    }
                    container.addView(this.webPage.getWebView(), screenWidth, screenHeight);
                }
                // The height becomes MATCH_PARENT, so the WebView follows the container instead of
                // the fixed screen height it was added with.
                ConstraintLayout.LayoutParams viewParam = (ConstraintLayout.LayoutParams) this.webPage.getWebView().getLayoutParams();
                viewParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
                this.webPage.getWebView().setLayoutParams(viewParam);
            }
        }
    }

    /****
     * 加载Miniapp的Webpage
     */
    public final boolean loadWebPage() {
        // Unlike loadMiniApp, this makes a single acquire attempt with no waiting.
        PooledWebView loader = WebViewPool.getInstance().acquire();
        if (loader != null) {
            String webviewParams = getWebviewParams();
            this.webPage = new MiniAppView(appId, pageName, webviewParams);
            this.webPage.setBridge(this);
            loader.setBlockNetworkImage(false);
            LoadingPopup.getInstance().show(this);
            // Attaching the WebView is posted to the UI thread, and the popup is dismissed only if
            // the page has a WebView.
            this.webPage.loadPage(loader, new MiniAppCallback() {
                @Override
                public void onComplete() {
                    webPage.callHost("changeVolume", "" + VolumeMonitor.getInstance().getVolumePercent());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebView webView = webPage.getWebView();
                            if (webView != null) {
                                ViewGroup oldContainer = (ViewGroup) webView.getParent();
                                if (oldContainer != null) {
                                    oldContainer.removeView(webView);
                                }
                                container.addView(webView, screenWidth, screenHeight);
                                LoadingPopup.getInstance().dismiss();
                            }
                        }
                    });
                }
            });
            return true;
        } else {
            // No pooled WebView is free, so this listens for the template-loaded broadcast and
            // asks the pool to prewarm. onIntentReceived then retries the load.
            registerTemplateReceiver();
            WebViewPool.getInstance().prewarm();
            return false;
        }
    }

    public String getWebviewParams() {
        Intent intent = getIntent();
        String params = intent.getStringExtra("webview_params");
        if (params == null) {
            params = "";
        }
        return params;
    }

    /***
     * 广播通知，连接模板重新刷新
     */
    @Override
    public void onIntentReceived(Context context, Intent intent) {
        // A reload already under way ignores this broadcast, and a finishing screen skips loading.
        if (!reloading.compareAndSet(false, true)) return;//reloading now.
        if (isFinishing()) return;
        // The receiver is unregistered only after a successful load. On failure it stays
        // registered, so a later broadcast retries.
        if (loadWebPage()) {//加在完成，开始释放广播接收者
            if (templateReceiver != null && localBroadcastManager != null) {
                localBroadcastManager.unregisterReceiver(templateReceiver);
                templateReceiver = null;
                localBroadcastManager = null;
            }
        }
        reloading.set(false);
    }

    /***
     * 注册一个广播接收者
     */
    public final void registerTemplateReceiver() {
        templateReceiver = new SDDBroadcastReceiver();
        templateReceiver.setListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solsator.webview.load_template.completed");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(templateReceiver, intentFilter);
    }

    /***
     * 销毁所有的依赖，回归initial状态。
     */
    public final void exitPage(String state) {
        // The page runs exit_page() before its WebView host goes back to the pool. The static
        // pending preload, if any, is also recycled and cleared.
        if (!exiting.compareAndSet(false, true)) return;
        if (templateReceiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(templateReceiver);
        }
        if (this.webPage != null) {
            this.webPage.getHost().executeJs("exit_page()");
            WebViewPool.getInstance().recycle(this.webPage.getHost());
        }
        if (pendingPreload != null) {
            WebViewPool.getInstance().recycle(pendingPreload);
            pendingPreload = null;
        }
        VolumeMonitor.getInstance().setListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        navigationLock.compareAndSet(true, false);
        exitPage("onDestroy");
        if (plugins.size() > 0) {
            plugins.get(0).onActivityDestroy(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // permissionChecker is null when onCreate took the recreated-state path, so it is built
        // here.
        if (permissionChecker == null) {
            permissionChecker = new PermissionChecker(this);
        }
        // The permission screen is launched at most once per instance, from the first resume that
        // finds a network permission missing.
        if (permissionChecker.hasMissingPermission(PermissionChecker.NETWORK_PERMISSIONS)
                && permissionRequested.compareAndSet(false, true)) {
            requestStoragePermission();
        }
        // Data a child screen returned through onActivityResult is delivered once with the refresh
        // event and then cleared. With no data, the event carries an empty string.
        String jsonData = "";
        if (this.webPage != null) {
            if (this.webPage.getPageData() != null) {
                jsonData = this.webPage.getPageData();
                this.webPage.setPageData(null);
            }
            this.webPage.callHost("sdd_nevent$refreshpage", jsonData);
        }
        if (plugins.size() > 0) {
            plugins.get(0).onActivityResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // When finishing, cleanup runs here so the WebView returns to the pool without waiting for
        // onDestroy.
        if (isFinishing()) {
            navigationLock.compareAndSet(true, false);
            exitPage("onPause");
        }
        if (plugins.size() > 0) {
            plugins.get(0).onActivityPause(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("appId", appId);
        super.onSaveInstanceState(outState);
        Log.e("SDDActivity", "save state...");
    }

    /***
     * 请求存储权限
     */
    public final void requestStoragePermission() {
        // PermissionsActivity answers with result code 201, which onActivityResult handles under
        // request code 200.
        PermissionsActivity.startForResult(this, 200, PermissionChecker.NETWORK_PERMISSIONS);
    }

    /****
     * 请求存储权限的回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 with result 101 is a child page's result, stored so the next onResume passes it
        // to the page.
        if (requestCode == 100 && resultCode == 101) {
            String receive = data.getStringExtra("web_view_result");
            this.webPage.setPageData(receive);
        }
        if (requestCode == 200 && resultCode == 201) {
            //重新配置了权限，需要更新权限
            int result = data.getIntExtra("result", 1);
            // Result 1 means the user quit the permission screen, so this screen finishes and the
            // process exits. A missing extra also counts as 1.
            if (result == 1) {//被拒绝，自动退出
                finish();
                System.exit(0);
            }
            permissionRequested.compareAndSet(false, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionsActivity requests with code 300 in its own activity, so only code 200 from
        // requestPermissions arrives here.
        if (requestCode == 200 && permissionChecker.allGranted(grantResults)) {
            // With every permission granted, the results go to the page. Any denial instead shows
            // a cancelable dialog that offers the app's settings page.
            webPage.handlePermissionResult(permissions, grantResults);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.string_help_text);
            builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {//按下的如果是BACK，同时没有重复
            // Back during a preload cancels it: the web view is recycled, the lock released and
            // the key consumed. Otherwise back goes to the page, and the activity does not finish
            // on its own; with no page yet, back closes the screen.
            if (LoadingPopup.getInstance().isShowing() && pendingPreload != null) {
                WebViewPool.getInstance().recycle(pendingPreload);
                pendingPreload = null;
                LoadingPopup.getInstance().dismiss();
                navigationLock.compareAndSet(true, false);
                return true;
            }
            if (webPage != null) {
                webPage.callHost("sdd_nevent$key_back", "");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the level only when the page has a host; a level of 40 reaches the page as
     * changeVolume with "40".
     */
    public final void sendVolumeChange(int volume) {
        if (this.webPage != null) {
            if (this.webPage.getHost() != null) {
                this.webPage.callHost("changeVolume", "" + volume);
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, for example when a new screen covers this one, releases the navigation
        // lock so a later open is not blocked.
        if (!hasFocus) {
            navigationLock.compareAndSet(true, false);
        }
    }

    @Override
    public void startActivityForResult(ValueCallback<Uri[]> filePathCallback, Intent fileChooserParams, int fileChooserMode) {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        // Opens the content picker for images; the choice arrives in filePicker's callback.
        filePicker.launch("image/*");
    }

}
