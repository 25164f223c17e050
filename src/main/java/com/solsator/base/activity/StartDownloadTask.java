/*
 * Background task that starts the package download: run calls downloadZip on the listener's
 * activity with the listener's url.
 */
package com.solsator.base.activity;

import app.task.ContextTask;

public class StartDownloadTask extends ContextTask {
    private final UpdateNowListener listener;

    public StartDownloadTask(UpdateNowListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.downloadZip(listener.url);
    }
}
