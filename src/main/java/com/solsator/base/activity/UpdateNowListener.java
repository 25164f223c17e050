/*
 * Click handler for the update dialog's confirm button: it queues a StartDownloadTask on the
 * shared TaskExecutor, then dismisses the activity's dialog.
 */
package com.solsator.base.activity;

import android.view.View;

import app.task.TaskExecutor;

public class UpdateNowListener implements View.OnClickListener {
    final UpgradeActivity activity;
    final String url;

    public UpdateNowListener(UpgradeActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        TaskExecutor.getInstance().execute(new StartDownloadTask(this));
        activity.dialog.dismiss();
    }
}
