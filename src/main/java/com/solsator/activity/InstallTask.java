/*
 * Runs the download and install of the update archive for the listener's activity and URL, as a
 * dispatched task.
 */
package com.solsator.activity;

import lib.core.task.Task;

public class InstallTask extends Task {
    public final UpdateClickListener listener;

    public InstallTask(UpdateClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        UpgradeActivity.startDownloadOf(listener.activity, listener.zipUrl);
    }
}
