package com.solsator.base.activity;

import app.task.ContextTask;

public class StartDownloadTask extends ContextTask {
    private final UpdateNowListener outer;

    public StartDownloadTask(UpdateNowListener outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void run() {
        // Runs on the executor thread; blocks until download and install end.
        outer.activity.downloadZip(outer.url);
    }
}
