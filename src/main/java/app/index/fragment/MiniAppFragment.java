/*
 * A fragment that hosts one mini app in a WebView borrowed from a shared pool. onCreate restores
 * appId, inflates the root layout and calls loadApp. If the pool has a free WebView, a MiniAppView
 * loads the app into it, and LoadListener adds the view to the root on the UI thread when loading
 * completes. If not, the fragment asks the pool to prewarm and listens for a local broadcast,
 * retrying on each one until a load succeeds. As the app's bridge, it passes events to a
 * ResultListener, checks and requests permissions, and serves file chooser requests with an image
 * picker; onDestroy stops listening and returns the WebView to the pool.
 */
package app.index.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.PermissionChecker;
import app.miniapp.MiniAppBridge;
import app.miniapp.MiniAppCallback;
import app.miniapp.MiniAppView;
import app.jsbridge.PooledWebView;
import app.jsbridge.ThreadUtils;
import app.jsbridge.WebViewPool;

import com.solsator.base.R;
import com.solsator.base.activity.SplashActivity;
import com.solsator.base.receiver.SDDBroadcastReceiver;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MiniAppFragment extends Fragment implements MiniAppBridge, SDDBroadcastReceiver.ReceiveListener {
    // 小程序 appId
    public int appId;
    /**
     * Set to true once a load has completed or while a broadcast-driven retry runs. While it is
     * true, later broadcasts do not start another load.
     */
    public AtomicBoolean loadStarted = new AtomicBoolean(false);
    /**
     * Set while onIntentReceived runs, so that overlapping broadcasts do not start two loads.
     */
    public AtomicBoolean reloading = new AtomicBoolean(false);
    public SDDBroadcastReceiver receiver;
    public LocalBroadcastManager localBroadcastManager;
    public FragmentActivity activity;
    public ViewGroup rootView;
    public PermissionChecker permissionHelper;
    public MiniAppView loader;
    /******WebView FileChooser********/
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Registered in a field initializer, because AndroidX requires registerForActivityResult to be
     * called before the fragment is created. The picked Uri goes back as a one-element array, or
     * as null on cancel. The callback is then cleared so the next request starts fresh.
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
     * The appId is saved in onSaveInstanceState, so a fragment that the system recreates through
     * the no-argument constructor gets it back in onCreate.
     */
    public MiniAppFragment(int appId) {
        super();
        this.appId = appId;
    }

    public PooledWebView getPooledWebView() {
        return loader != null ? loader.getHost() : null;
    }

    /**
     * Leaves appId at 0 until onCreate restores a saved value.
     */
    public MiniAppFragment() {
        super();
        Log.i("SDDFragment", "SDDFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // 加载应用
    public final boolean loadApp() {
        // A loader that already has a host with a WebView means nothing is left to do. Repeat
        // calls return true without acquiring a second view.
        if (loader != null && loader.getHost() != null && loader.getHost().getWebView() != null) {
            return true;
        }

        // The screen size is read now and only applied later, when AddViewTask adds the view.
        int width = SplashActivity.screenWidth;
        int height = SplashActivity.screenHeight;
        // Returns null when the pool has no free WebView.
        PooledWebView webView = WebViewPool.getInstance().acquire();
        if (webView != null) {
            loader = new MiniAppView(this.appId, "index.sdd", "");
            loader.setBridge(this);
            // This fragment serves as the page's bridge, and LoadListener is told when loading
            // completes.
            loader.loadPage(webView, new LoadListener(this, width, height));
            return true;
        } else {
            // 没有空闲的webview，需要等待
            if (receiver == null) registerReceiver();
            // The receiver check avoids registering twice across several failed attempts. The
            // broadcast that follows prewarm triggers the retry.
            WebViewPool.getInstance().prewarm();
        }

        // false means loading is waiting on the pool, not that it failed.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("appId", this.appId);
        super.onSaveInstanceState(outState);
        Log.e("SDDFragment", "miniAppLoader.onSaveInstanceState ...");
    }

    /**
     * Uses the activity field, so it must run after onCreate has set activity.
     */
    public final void registerReceiver() {
        receiver = new SDDBroadcastReceiver();
        receiver.setListener(this);
        IntentFilter intentFilter = new IntentFilter();
        // Only this action reaches onIntentReceived.
        intentFilter.addAction("com.solsator.webview.load_template.completed");
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    // The fields are nulled so the receiver is not unregistered twice.
    private void unregisterReceiver() {
        if (receiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
            localBroadcastManager = null;
        }
    }

    // sendEvent 时回调
    public interface ResultListener {
        /**
         * Receives the event name passed to sendEvent.
         */
        public void onResult(String result);
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    ///////////////////////////////////////////// interface: MiniAppBridge /////////////////////////////////////////////////
    public ResultListener resultListener;
    @Override
    public JSONObject invokeApi(Map<String, String> data) { return null; }

    @Override
    public void sendMessage(String message) { }

    @Override
    // 转发给 resultListener
    public void sendEvent(String eventName) {
        if (this.resultListener != null)
            this.resultListener.onResult(eventName);
    }

    @Override
    public boolean hasPermissions(String[] permissions) {
        // permissionHelper is created in onCreate, so these bridge calls need onCreate to have
        // run.
        return !permissionHelper.hasMissingPermission(permissions);
    }

    @Override
    public boolean requestPermissions(String[] permissions) {
        if (permissionHelper.hasMissingPermission(permissions)) {
            // Returns false at once, because the user's answer to request code 200 arrives later.
            ActivityCompat.requestPermissions(activity, permissions, 200);
            return false;
        }

        return true;
    }

    @Override
    public void startActivityForResult(ValueCallback<Uri[]> callback, Intent intent, int requestCode) {
        if (this.filePathCallback != null) {
            // A pending callback is answered with null before it is replaced, so the earlier
            // request is not left waiting.
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = callback;
        // The intent and requestCode are not used; the picker always asks for content of any image
        // type.
        filePicker.launch("image/*");
    }
    /////////////////// interface: ReceiveListener ////////////////////////////////////////////////////
    @Override
    public void onIntentReceived(Context context, Intent intent) {
        // 模板加载完成后重新尝试加载
        if (!reloading.compareAndSet(false, true)) return;
        // loadStarted is already true when a load has completed, so the broadcast is dropped.
        // reloading is cleared so that later broadcasts are not blocked.
        if (!loadStarted.compareAndSet(false, true)) {
            reloading.set(false);
            return;
        }

        // The receiver is dropped only after a successful load. A failed retry clears the flag so
        // the next broadcast tries again.
        if (loadApp()) {
            unregisterReceiver();
        } else {
            loadStarted.set(false);
        }
        // Cleared on both paths, so the next broadcast can enter.
        reloading.set(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // -1 means no appId was saved, so the value from the constructor stays.
            int appId = savedInstanceState.getInt("appId", -1);
            if (appId != -1) this.appId = appId;
        }
        // Fields are filled only when null, so any values set before onCreate are kept.
        if (activity == null)
            activity = getActivity();
        if (rootView == null)
            rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_sdd, null);
        if (permissionHelper == null) permissionHelper = new PermissionChecker(activity);
        // Called after activity and permissionHelper are set, because a failed load registers a
        // receiver that needs activity.
        loadApp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the same root each time; AddViewTask adds the WebView to it.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops waiting for the template and gives the pooled web view back.
        unregisterReceiver();
        // The receiver is removed first, so no retry can acquire a new view after this one is
        // recycled.
        if (loader != null && loader.getHost() != null) {
            WebViewPool.getInstance().recycle(loader.getHost());
        }
    }

    ///////////////////////////////////////////// interface: MiniAppCallback /////////////////////////////////////////////////
    private static class LoadListener implements MiniAppCallback {
        // loadPage完成时回调
        private final MiniAppFragment fragment;
        /**
         * The screen size read in loadApp, used as the view's first width and height.
         */
        public final int screenWidth;
        public final int screenHeight;

        private LoadListener(MiniAppFragment fragment, int screenWidth, int screenHeight) {
            this.fragment = fragment;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
        }

        public class AddViewTask implements Runnable {
            private final LoadListener loadListener;

            private AddViewTask(LoadListener loadListener) {
                this.loadListener = loadListener;
            }

            @Override
            public void run() {
                // Adds the WebView at screen width and height, then changes its height to
                // MATCH_PARENT. The cast requires the root of fragment_sdd to be a
                // ConstraintLayout.
                loadListener.fragment.rootView.addView(loadListener.fragment.loader.getWebView(), loadListener.screenWidth, loadListener.screenHeight);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) loadListener.fragment.loader.getWebView().getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                loadListener.fragment.loader.getWebView().setLayoutParams(params);
            }
        }

        @Override
        public void onComplete() {
            // Marks the app as loaded so later broadcasts are ignored; compareAndSet leaves the
            // flag true if it already was.
            fragment.loadStarted.compareAndSet(false, true);
            // View changes are posted to the UI thread, whichever thread calls onComplete.
            ThreadUtils.runOnUiThread(new LoadListener.AddViewTask(this));
        }
    }
}
