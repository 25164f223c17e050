/*
 * Hosts a mini-app page rendered by a WebView engine and handles how such pages are opened.
 * openDefaultPage, openPage and openPageWithParams build a parameter map and hand it to
 * loadAndShowPage as a task, which preloads the page in the static sharedEngine, stores it in
 * pageCache under app id plus page name, and then starts this activity through BackgroundExecutor.
 * onCreate takes that cached page back out of pageCache or creates a new one, waiting for a
 * template-completed broadcast when no engine is free. The static launchGuard blocks overlapping
 * launches and is cleared by several lifecycle callbacks, while releaseResources returns engines
 * at most once per instance.
 */
package com.solsator.activity;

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
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.PermissionHelper;
import app.core.engine.BackgroundExecutor;
import app.core.engine.EngineManager;
import app.core.engine.WebViewEngine;
import app.core.keyboard.KeyboardHeightObserver;
import app.core.manager.LoadingManager;
import app.core.manager.VolumeManager;
import app.core.page.MiniAppManager;
import app.core.page.PageHost;
import app.core.page.PageLoadListener;
import app.core.page.WebPage;
import app.core.task.Task;
import app.core.task.TaskDispatcher;

import com.solsator.calc.R;
import com.solsator.miniapp.MiniAppInfo;
import com.solsator.receiver.SDDBroadcastReceiver;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 小程序容器
 * 小程序在此容器中以webview的形态存在
 */
public class SDDActivity extends BaseActivity implements PageHost,SDDBroadcastReceiver.ReceiveCallback {

    /**
     * Filled from the "app_id" extra in restoreOrCreatePage; -1 only until then.
     */
    public int appId=-1;
    public String pageName="";
    public WebPage page;
    public ViewGroup container;
    /**
     * Display width and height measured in restoreOrCreatePage and used as the size of the page
     * view.
     */
    public int containerWidth = 0;
    public int containerHeight = 0;

    /**
     * Keyed by app id followed by page name, e.g. app 12 and "index.sdd" give "12index.sdd";
     * entries are removed when a container picks them up, and a collected soft reference simply
     * leads to a new page.
     */
    public static Map<String, SoftReference<WebPage>> pageCache = new ConcurrentHashMap<>();// 缓存打开的页面

    /**
     * Set by the first releaseResources call so onPause and onDestroy do not release the same
     * engines twice.
     */
    public AtomicBoolean exiting = new AtomicBoolean(false);// 退出标志位
    /**
     * Ensures the storage permission screen is launched at most once per instance; also set after
     * PermissionsActivity returns result 0.
     */
    public AtomicBoolean permissionRequested = new AtomicBoolean(false);


    /**
     * Holds the engine of a page being preloaded by loadAndShowPage; it is cleared once the page
     * is cached, and released if the user backs out or this activity releases resources while it
     * is still set.
     */
    public static WebViewEngine sharedEngine;// 共享的engin作为一个page正在加载中的webview组件
    public static boolean pageLoading;// 正在加载共享engin组件中


    public SDDBroadcastReceiver templateReceiver;
    public LocalBroadcastManager broadcastManager;

    /**
     * Always goes through the background executor so the launch does not happen inside the
     * caller's current call.
     */
    public static void launchPage(Activity activity, Map<String, String> params){
        launchPageAsync(activity, params);
    }

    public static void launchPageInternal(Activity activity, Map<String, String> params) {
        startPageActivity(activity,params);
    }

    public static void onVolumeChanged(SDDActivity miniAppLoader, int volume) {
        miniAppLoader.sendVolumeChange(volume);
    }

    public static WebPage getPage(SDDActivity miniAppLoader) {
        return miniAppLoader.page;
    }

    public static int getContainerHeight(SDDActivity miniAppLoader) {
        return  miniAppLoader.containerHeight;
    }

    public static int getContainerWidth(SDDActivity miniAppLoader) {
        return  miniAppLoader.containerWidth;
    }

    public static ViewGroup getContainer(SDDActivity miniAppLoader) {
        return miniAppLoader.container;
    }

    /**
     * Set by loadAndShowPage and cleared on destroy, focus loss, enter animation end, back-press
     * cancel and finishing pause, so one page can be opened at a time.
     */
    public static AtomicBoolean launchGuard = new AtomicBoolean(false);// 防止重复启动

    /**
     * Tries to acquire an engine up to i times, sleeping 200 ms after each failure; with i = 3
     * that is three attempts and up to 600 ms of blocking before null is returned. An interrupt
     * also gives null.
     */
    public static WebViewEngine waitForEngine(int i) {
        if(i==0){
            return null;
        }
        WebViewEngine engine = EngineManager.getInstance().acquire();
        if(engine!=null){
            return engine;
        }
        try {
            Thread.sleep(200);
            return waitForEngine(i-1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * 启动容器
     */
    public static void startPageActivity(Activity activity,Map<String,String> params) {
        Intent intent = new Intent(activity, SDDActivity.class);
        putMapExtras(intent,params);
        // "redirect" adds CLEAR_TOP so an existing instance and everything above it are cleared
        // instead of stacking another container.
        String routeType = params.get("route_type");
        if("redirect".equals(routeType)){
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        String needResult = params.get("need_result");
        // Request code 100 pairs with result code 101 from finishWithResult, handled in
        // onActivityResult.
        if("1".equalsIgnoreCase(needResult)) {
            activity.startActivityForResult(intent, 100);
        }else{
            activity.startActivity(intent);
        }
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    /**
     * 异步启动新的容器
     */
    public static void launchPageAsync(final Activity activity,final Map<String,String> params) {
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                launchPageInternal(activity,params);
            }
        });
    }

    /**
     * 序列化map对象到intent里
     */
    public static Intent putMapExtras(Intent intent, Map<String, String> params) {
        // Each entry becomes a String extra under its own key, which restoreOrCreatePage and
        // getWebViewParams read back.
        if(params == null) return intent;
        Set<String> keys = params.keySet();
        for(String key:keys){
            intent.putExtra(key, params.get(key));
        }
        return intent;
    }

    /**
     * 打开一个小程序的默认页面index.sdd
     */
    public static void openDefaultPage(Activity activity, int appId) {
        String pageNam = "index.sdd";
        openPage(activity, appId, pageNam);
    }

    /**
     * 在activity中打开指定小程序的一个页面
     */
    public static void openPage(Activity activity, int appId,String pageName) {
        String webViewParams = "";
        openPageWithParams(activity, appId, pageName, webViewParams);
    }

    /**
     * 在activity中打开指定小程序的页面
     * @param appId 小程序id
     * @param pageName 页面名称
     * @param webViewParams 传给webview组件的参数
     */
    public static void openPageWithParams(final Activity activity,final int appId,final String pageName, final String webViewParams) {
        final Map<String,String> params = new HashMap<>();
        // app_id is stored as text and parsed back with Integer.parseInt in loadAndShowPage and
        // restoreOrCreatePage.
        params.put("app_id", appId+"");
        params.put("page_name",pageName);
        params.put("webview_params", webViewParams);
        TaskDispatcher.getInstance().dispatch(new Task() {
            @Override
            public void run() {
                loadAndShowPage(activity,params);
            }
        });
    }

    /**
     * 用共享webview预先加载页面,加载完成后缓存该页面并重新启动容器
     */
    public static void loadAndShowPage(final Activity activity,final Map<String,String> params) {
        // The app id must be numeric or parseInt throws; the values built by openPageWithParams
        // always are.
        final String appId = params.get("app_id");
        int appIdNumber = Integer.parseInt(appId);
        MiniAppInfo appInfo = MiniAppManager.getInstance().getMiniAppInfo(appIdNumber);
        // 不存在的应用
        if (appInfo == null) return;

        // 应用是否可用
        if (appInfo.getAvailable() == 0) {
            // Toast must be shown on the UI thread, while this method runs from a dispatched task.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, appInfo.getAppName() + "当前不可用", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // 限定只加载一次
        if (!launchGuard.compareAndSet(false, true)) return ;

        LoadingManager.getInstance().show(activity);

        // May block for up to 600 ms, so it must stay off the UI thread.
        sharedEngine = waitForEngine(3);
        if(sharedEngine!=null) {
            final String pageName = params.get("page_name");
            final String webviewParams = params.get("webview_params");
            final WebPage page = new WebPage(Integer.parseInt(appId), pageName, webviewParams);
            page.load(sharedEngine, new PageLoadListener() {
                @Override
                public void onPageLoaded() {
                    pageLoading = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cached under the same app id plus page name key that
                            // restoreOrCreatePage looks up in the new container.
                            SoftReference<WebPage> reference = new SoftReference<WebPage>(page);
                            getPageCache().put(appId+pageName,reference);
                            // Clearing the static field hands engine ownership to the cached page,
                            // so releaseResources and the back key no longer release it.
                            sharedEngine = null;
                            //重新启动容器,此时容器会复用该共享webview作为自己的载体
                            launchPage(activity,params);
                            LoadingManager.getInstance().hide();
                        }
                    });
                }
            });
        }else{
            // No engine was free, so the container is started without a preloaded page and builds
            // one itself in createAndAttachPage.
            launchPageAsync(activity,params);
            LoadingManager.getInstance().hide();
        }
    }

    public static Map getPageCache() {
        return pageCache;
    }

    @Override
    public boolean requestPermissionsIfNeeded(String[] permission) {
        // Returns true when everything is already held; otherwise asks with request code 200 and
        // returns false, the outcome arriving in onRequestPermissionsResult.
        if (permissionHelper.lacksPermissions(permission)) {
            ActivityCompat.requestPermissions(this, permission, 200);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean needsPermissions(String[] permission) {
        return permissionHelper.lacksPermissions(permission);
    }

    public PermissionHelper permissionHelper;

    private void restoreOrCreatePage(){
        container = (ViewGroup) findViewById(R.id.sddLayout);

        Rect rect = new Rect();
        // getRectSize gives a rect starting at 0,0, so right and bottom are the display width and
        // height.
        getWindowManager().getDefaultDisplay().getRectSize(rect);
        containerWidth = rect.right;
        containerHeight = rect.bottom;
        Intent intent = getIntent();
        String app_id = intent.getStringExtra("app_id");
        appId = Integer.parseInt(app_id);
        pageName = intent.getStringExtra("page_name");
        String key = appId+pageName;
        // remove rather than get, so each preloaded page is adopted by one container only.
        SoftReference<WebPage> reference = pageCache.remove(key);
        if(reference!=null){
            page = reference.get();
        }
        if(page!=null&&page.getView()!=null){
            ViewGroup parent = (ViewGroup)page.getView().getParent();
            // The view is already in this container, so nothing needs attaching.
            if(parent != null && parent == container){
                return;
            }else{
                // The view must have no parent before addView, so the previous holder is emptied
                // first.
                if(parent!=null)parent.removeAllViews();
            }
            //直接把page的view加入container
            page.setHost(this);
            // Brings the page's volume up to date, since changes made while it was cached were not
            // sent to it.
            page.callJs("changeVolume", VolumeManager.getInstance().getVolume()+"");
            container.addView(page.getView(),containerWidth,containerHeight);
            // Relies on the container being a ConstraintLayout; height is then switched to
            // MATCH_PARENT so it follows the container rather than the fixed display height.
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) page.getView().getLayoutParams();
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
            page.getView().setLayoutParams(params);
        }else{
            createAndAttachPage();
        }
    }

    public String getWebViewParams(){
        String webview_params = getIntent().getStringExtra("webview_params");
        // Missing extra becomes an empty string, the same value openPage passes.
        return webview_params==null?"":webview_params;
    }

    /**
     * Returns false when no engine is free, after registering for the template-completed broadcast
     * and asking the manager to preload; onBroadcast then calls this again. Returns true once a
     * page load has started.
     */
    public final boolean createAndAttachPage(){
        WebViewEngine engine = EngineManager.getInstance().acquire();
        if(engine==null){
            registerTemplateReceiver();
            EngineManager.getInstance().preload();
        }else{
            String webview_params = getWebViewParams();
            page = new WebPage(appId, pageName,webview_params);
            page.setHost(this);
            engine.setVisible(false);

            LoadingManager.getInstance().show(SDDActivity.this);
            page.load(engine, new PageLoadListener() {
                @Override
                public void onPageLoaded() {
                    //发送音量改变事件
                    getPage(SDDActivity.this).callJs("changeVolume", VolumeManager.getInstance().getVolume()+"");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view is added on the UI thread because the load callback is not
                            // posted to it.
                            getContainer(SDDActivity.this).addView(getPage(SDDActivity.this).getView(), getContainerWidth(SDDActivity.this),getContainerHeight(SDDActivity.this));
                            LoadingManager.getInstance().hide();
                        }
                    });
                }
            });
            return true;
        }
        return false;
    }

    public AtomicBoolean reloading = new AtomicBoolean(false);
    @Override
    public void onBroadcast(Context context, Intent intent) {
        // webview 已经准备就绪，可以重新创建并加载
        if(!reloading.compareAndSet(false,true)){
            return;
        }

        // Once finishing, reloading stays true, so later broadcasts are ignored as well.
        if(isFinishing()) {
            return;
        }

        boolean allDown = createAndAttachPage();
        // The receiver is kept while no engine is free, so the next template broadcast triggers
        // another attempt.
        if(allDown){
            if(templateReceiver != null && broadcastManager!=null){
                broadcastManager.unregisterReceiver(templateReceiver);
                broadcastManager = null;
                templateReceiver = null;
            }
        }
        reloading.set(false);
    }

    @Override
    public void onMessage(String msg){
    }

    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> callback, Intent params,int type) {
        // A still pending chooser is answered with null first, so the page is not left waiting on
        // a callback that would be replaced.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        imagePicker.launch("image/*"); // 启动系统文件选择器
    }

    public final void releaseResources(String param){
        // Only the first caller continues, whether it comes from onPause or onDestroy.
        boolean result = exiting.compareAndSet(false,true);
        if(!result){
            return;
        }

        if(templateReceiver != null && broadcastManager!=null){
            broadcastManager.unregisterReceiver(templateReceiver);
        }
        if(page!=null) {
            if(page!=null) {
                // 通知页面退出，关掉一些资源
                page.getEngine().evaluate("exit_page()");
                EngineManager.getInstance().release(page.getEngine());
            }
        }
        // A preload still in progress holds the static engine; it is returned here so it is not
        // left acquired.
        if(sharedEngine!=null){
            EngineManager.getInstance().release(sharedEngine);
            sharedEngine = null;
        }
        // Stops volume changes from reaching this activity after it exits.
        VolumeManager.getInstance().setListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the guard in case no earlier callback did, so later launches are not blocked.
        launchGuard.compareAndSet(true, false);
        releaseResources("onDestroy");
    }



    public ValueCallback<Uri[]> filePathCallback;

    // 系统文件选择器
    public ActivityResultLauncher<String> imagePicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {
                    if (result != null) {
                        Uri[] results = new Uri[]{result};
                        filePathCallback.onReceiveValue(results);
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                    filePathCallback = null;
                }
            }
    );

    @Override
    public void finishWithResult(String result) {
        if (result != null) {
            Intent intent = new Intent(SDDActivity.this, SDDActivity.class);
            intent.putExtra("web_view_result", result);
            SDDActivity.this.setResult(101,intent);
        }
        SDDActivity.this.finish();
    }


    public final void registerTemplateReceiver() {
        templateReceiver = new SDDBroadcastReceiver();
        templateReceiver.setCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        // This action must match the local broadcast sent once an engine template is loaded.
        intentFilter.addAction("com.solsator.webview.load_template.completed");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(templateReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The restored value is later replaced by restoreOrCreatePage, which reads app_id from the
        // intent again.
        outState.putInt("appId",appId);
        super.onSaveInstanceState(outState);
        Log.e("SDDActivity","save state...");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stores a child container's result on the page; onResume passes it to refreshPage and
        // clears it.
        if(requestCode == 100&& resultCode ==  101) {
                String result = data.getStringExtra("web_view_result");
                page.setResult(result);
        }

        if(requestCode == 200 && resultCode == 201) {
            // A missing extra counts as 1, so the app exits unless PermissionsActivity reported 0.
            int result = data.getIntExtra("result", 1);
            if (result == 1) {
                this.finish();
                System.exit(0);
            }
            permissionRequested.compareAndSet(false, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 处理权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other request code or any refusal shows a dismissable dialog that can open the app
        // details settings.
        if (requestCode == 200 && permissionHelper.allGranted(grantResults)) {
            page.onPermissionsResult(permissions,grantResults);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.string_help_text);
            builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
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
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus usually means a new container is in front, so the guard is cleared to allow
        // another launch.
        if(!hasFocus) {
            launchGuard.compareAndSet(true, false);
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        launchGuard.compareAndSet(true,false);
    }

    public final void sendVolumeChange(int i) {
        // Skipped before a page exists or while it has no engine.
        if(page!=null&&page.getEngine()!=null){
            page.callJs("changeVolume", "" + i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Launches PermissionsActivity with request code 200 the first time storage is found
        // missing; its answer comes back in onActivityResult.
        if(permissionHelper.lacksPermissions(PermissionHelper.STORAGE_PERMISSIONS)
                && permissionRequested.compareAndSet(false, true))
        {
                requestStoragePermission();
        }

        if(page!=null){
            // refreshPage is called on every resume, with an empty string when no child result is
            // pending; a pending result is sent once and then cleared.
            String result = "";
            if(page.getResult()!=null){
                result = page.getResult();
                page.setResult(null);
            }
            page.callJs("refreshPage", result);
        }
    }

    public final void requestStoragePermission() {
        PermissionsActivity.startForPermissions(SDDActivity.this,
                200, PermissionHelper.STORAGE_PERMISSIONS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back during a preload cancels it: the shared engine is returned, loading is hidden
            // and the guard cleared, and the key is consumed so the activity stays open.
            if(LoadingManager.getInstance().isShowing() && sharedEngine!=null){
                EngineManager.getInstance().release(sharedEngine);
                sharedEngine = null;
                LoadingManager.getInstance().hide();
                launchGuard.compareAndSet(true, false);
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing at a finishing pause frees engines before onDestroy, which may come later.
        if (isFinishing()) {
            launchGuard.compareAndSet(true, false);
            releaseResources("onPause");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            Log.e("SDDActivity","miniAppLoader restoreState ...");
            int i = savedInstanceState.getInt("appId", -1);
            if(i!=-1) {
                appId = i;
            }
        }
        // Must run before setContentView, which is why it precedes it here.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setLightStatusBar(false);
        setContentView(R.layout.activity_sddactivity);
        // Created before restoreOrCreatePage and onResume, which both rely on it.
        permissionHelper = new PermissionHelper(this);
        restoreOrCreatePage();
        VolumeManager.getInstance().setListener(new VolumeManager.VolumeListener() {
            @Override
            public void onVolumeChanged(int volume) {
                SDDActivity.onVolumeChanged(SDDActivity.this, volume);
            }
        });

        // When the keyboard opens the page height shrinks by its height, e.g. 2000 px container
        // and 800 px keyboard give 1200 px; on hide it goes back to the full container height.
        KeyboardHeightObserver.observe(this, new KeyboardHeightObserver.KeyboardListener() {
            @Override
            public void onKeyboardHidden(int height) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getPage(SDDActivity.this).getView().getLayoutParams();
                params.height = getContainerHeight(SDDActivity.this);
                getPage(SDDActivity.this).getView().setLayoutParams(params);
            }
            @Override
            public void onKeyboardShown(int height) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getPage(SDDActivity.this).getView().getLayoutParams();
                params.height = getContainerHeight(SDDActivity.this) - height;
                getPage(SDDActivity.this).getView().setLayoutParams(params);
            }
        });
    }

}
