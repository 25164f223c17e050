package com.solsator.base.activity;

import android.app.Activity;

import app.miniapp.MiniAppCallback;
import app.miniapp.MiniAppView;

import java.util.Map;

/**
 * Completion of a background preload. params is the route map the preload began with, so the
 * opened screen reads the same app_id and page_name.
 */
public class PreloadFinishedCallback implements MiniAppCallback {

    public final Activity activity;
    public final MiniAppView miniAppView;
    public final String appId;
    public final String pageName;
    public final Map params;

    public PreloadFinishedCallback(Activity activity, MiniAppView miniAppView, String appId, String pageName, Map param) {
        this.activity = activity;
        this.miniAppView = miniAppView;
        this.appId = appId;
        this.pageName = pageName;
        this.params = param;
    }

    @Override
    public void onComplete() {
        SDDActivity.loadingInProgress = false;
        // Cache and launch are posted because onComplete may arrive off the UI thread.
        this.activity.runOnUiThread(new CacheAndLaunchTask(this));
    }
}
