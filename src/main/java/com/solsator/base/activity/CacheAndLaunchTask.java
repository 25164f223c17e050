/*
 * Runs on the UI thread once a preload completes: keeps the preloaded view as a soft reference in
 * the shared cache under app id plus page name, clears the pending preload, opens the route and
 * hides the loading popup.
 */
package com.solsator.base.activity;

import app.infra.LoadingPopup;
import app.miniapp.MiniAppView;

import java.lang.ref.SoftReference;

public class CacheAndLaunchTask implements Runnable {
    public final PreloadFinishedCallback callback;

    public CacheAndLaunchTask(PreloadFinishedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        SoftReference<MiniAppView> viewRef = new SoftReference<>(callback.miniAppView);
        SDDActivity.getWebViewCache().put(callback.appId + callback.pageName, viewRef);
        SDDActivity.pendingPreload = null;
        SDDActivity.openRoute(callback.activity, callback.params);
        LoadingPopup.getInstance().dismiss();
    }
}
