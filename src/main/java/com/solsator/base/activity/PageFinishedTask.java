/*
 * Background step of script injection: downloads the script at sourceUrl through PageClient, then
 * posts a ScriptLoadTask to the main thread, where WebView calls must run.
 */
package com.solsator.base.activity;

import android.webkit.WebView;

import app.task.ContextTask;
import app.jsbridge.ThreadUtils;

public class PageFinishedTask extends ContextTask {
    public final PageClient client;
    public final String sourceUrl;
    public final WebView view;

    public PageFinishedTask(PageClient client, String sourceUrl, WebView view) {
        this.client = client;
        this.sourceUrl = sourceUrl;
        this.view = view;
    }

    @Override
    public void run() {
        String script = client.downloadSource(sourceUrl);
        // The script is posted even when the download failed, in which case it is an empty string.
        ThreadUtils.runOnMainThread(new ScriptLoadTask(this, script));
    }
}
