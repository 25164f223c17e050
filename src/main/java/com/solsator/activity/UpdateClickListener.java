/*
 * Click handler for the update button: it hands the download to the task dispatcher as an
 * InstallTask, then closes the upgrade dialog without waiting for the download.
 */
package com.solsator.activity;

import android.view.View;

import lib.core.task.TaskDispatcher;

public class UpdateClickListener implements View.OnClickListener {
    public final UpgradeActivity activity;
    public final String zipUrl;

    public UpdateClickListener(UpgradeActivity activity, String zipUrl) {
        this.activity = activity;
        this.zipUrl = zipUrl;
    }

    @Override
    public void onClick(View view) {
        TaskDispatcher.getInstance().dispatch(new InstallTask(this));
        activity.upgradeDialog.dismiss();
    }
}
