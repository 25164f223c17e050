/*
 * Shows an update prompt for a web package, downloads and installs it if the user accepts, and
 * hands off to MainActivity once template loading reports ready. onCreate inflates the layout and
 * the dialog, then queues initViews on TaskExecutor, which binds views, wires the skip button and
 * fills the dialog from the str_upgrade_data intent extra. Choosing update runs downloadZip on a
 * background task. Declining, skipping, a failed download, a failed install and an accepted
 * agreement each call enterApp, which runs once, registers a local broadcast receiver and
 * initialises the WebViewPool. Template-load broadcasts then count up in readyCount until
 * MainActivity is started.
 */
package com.solsator.base.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.SDDReturnResult;
import app.database.ResourceLoader;
import app.infra.AgreementManager;
import app.infra.PackageInstaller;
import app.miniapp.MiniAppRepository;
import app.net.GetHttpClient;
import app.net.StreamResponse;
import app.task.ContextTask;
import app.task.TaskExecutor;
import app.text.HtmlFormatter;
import app.text.HtmlTagHandler;
import app.util.DateFormatter;
import app.util.JsonUtils;
import app.util.PrefsHelper;
import app.jsbridge.ThreadUtils;
import app.jsbridge.WebViewPool;

import com.solsator.base.R;
import com.solsator.base.receiver.SDDBroadcastReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UpgradeActivity extends BaseActivity implements SDDBroadcastReceiver.ReceiveListener {
    /**
     * Set only after a successful install, and passed to MainActivity as the WebSDD_need_GC extra.
     */
    private boolean needGc = false;

    /**
     * Created by downloadZip to reveal the skip button after ten seconds, and cancelled when the
     * download ends or the user skips.
     */
    private Timer timer;
    private View dialogView;
    /**
     * Raw JSON from the intent extra, forwarded unchanged to MainActivity.
     */
    private String upgradeData;
    private SDDBroadcastReceiver receiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView packageTimeText;
    private ProgressBar progressBar;
    private TextView upgradeInfoText;
    private TextView totalInfoText;
    private TextView skipDownloadButton;
    private TextView downloadInfoText;
    /**
     * Lets unregisterReceiver act at most once, although onPause, onDestroy and the ready
     * broadcast all call it.
     */
    private AtomicBoolean unregistered = new AtomicBoolean(false);

    /**
     * Package-private so UpdateNowListener can dismiss it after queuing the download.
     */
    Dialog dialog = null;
    /**
     * Expected checksum from the upgrade JSON, handed to the installer once the download finishes.
     */
    private String md5;
    /**
     * Lets enterApp register the receiver and initialise the pool only once, whichever exit path
     * reaches it first.
     */
    private AtomicBoolean upgradeStarted = new AtomicBoolean(false);

    private void startMainActivity() {
        Intent it = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes activities above an existing MainActivity in the task, and finish
        // removes this screen so back does not return to it.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("str_upgrade_data", upgradeData);
        it.putExtra("WebSDD_need_GC", needGc);
        startActivity(it);
        finish();
    }

    private AtomicInteger readyCount = new AtomicInteger(0);

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        // Broadcasts arriving once finishing has begun are ignored.
        if (isFinishing())
            return;

        // Counts template-load broadcasts. Exact equality means only the broadcast that reaches
        // SplashActivity.requiredCallbackCount starts MainActivity, and later ones do nothing.
        if (readyCount.incrementAndGet() == SplashActivity.requiredCallbackCount) {
            unregisterReceiver();

            downloadInfoText.setText("初始完成");
            startMainActivity();
        }
    }

    private void initViews(View view) {
        packageTimeText = view.findViewById(R.id.package_time_text_view);
        upgradeInfoText = view.findViewById(R.id.upgrade_info_text_view);
        totalInfoText = view.findViewById(R.id.total_info);
        progressBar = view.findViewById(R.id.progress_bar);
        downloadInfoText = view.findViewById(R.id.download_info);
        skipDownloadButton = view.findViewById(R.id.skip_download_btn);

        setSkipListener();
        showUpgradeDialog();
    }

    private AtomicInteger progressState = new AtomicInteger(0);  // 0: 未开始 1: 进行中 2: 跳过系统更新
    private void setSkipListener() {
        skipDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only in state 1, which the ten-second timer sets when it shows the button.
                // A tap in any other state returns, and a second tap finds state 2.
                if (!progressState.compareAndSet(1, 2))
                    return;

                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }

                // Stores today's date as an eight-digit yyyyMMdd integer under skip_zip_update.
                // Such values stay well below the int limit.
                int curDate = Integer.parseInt(DateFormatter.format("yyyyMMdd"));
                PrefsHelper.putInt(UpgradeActivity.this, "skip_zip_update", curDate);

                downloadInfoText.setText("初始化中");
                // The download thread keeps running, and its own later call to enterApp finds the
                // guard already set and returns.
                enterApp();
            }
        });
    }

    private void showUpgradeDialog() {
        upgradeData = getIntent().getStringExtra("str_upgrade_data");
        // With no upgrade data the dialog is never filled or shown, and enterApp is not reached
        // from here.
        if (upgradeData == null || "".equals(upgradeData)) {
            return;
        }

        JSONObject jsonObject = JsonUtils.toJsonObject(upgradeData);
        final String zipDes = JsonUtils.getString(jsonObject, "zip_desc");
        final String zipVersion = JsonUtils.getString(jsonObject, "version");
        String zipPackageTime = JsonUtils.getString(jsonObject, "package_time");
        long size = JsonUtils.getLong(jsonObject, "size");
        this.md5 = JsonUtils.getString(jsonObject, "md5");
        // One formatted size string feeds both the total label and the dialog text.
        final String formattedSize = ResourceLoader.getInstance().formatSize(size);

        // View text goes through runOnMainThread because this method is reached from the task
        // queued in onCreate.
        runOnMainThread(upgradeInfoText, new Runnable() {
            @Override
            public void run() {
                packageTimeText.setText(zipVersion);
                upgradeInfoText.setText(HtmlFormatter.fromHtml(zipDes, new HtmlTagHandler(UpgradeActivity.this)));
                totalInfoText.setText("总文件大小:" + formattedSize);
            }
        });
        final String zipUrl = JsonUtils.getString(jsonObject, "zip");
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through its
        // buttons.
        dialog.setCancelable(false);
        String text = "更新文件" + formattedSize + "<br/>" + zipDes;
        Spanned result = HtmlFormatter.fromHtml(text, new HtmlTagHandler(this));
        TextView dialogTitleTextView = dialogView.findViewById(R.id.sdd_dialog_title);
        dialogTitleTextView.setText("应用更新");
        TextView dialogContentTextView = dialogView.findViewById(R.id.sdd_dialog_content);
        dialogContentTextView.setText(result);

        TextView btnClose = dialogView.findViewById(R.id.sdd_dialog_close);
        // Defaults to 0 when the key is absent. Only the exact string 1 makes the update
        // mandatory, and INVISIBLE hides the close button while keeping its layout space.
        String requiredUpdate = jsonObject.optString("zip_force_update", "0");
        if ("1".equals(requiredUpdate)) {
            btnClose.setVisibility(View.INVISIBLE);
        } else {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining records today's date the same way the skip button does, then
                    // proceeds without downloading.
                    dialog.dismiss();

                    int curDate = Integer.parseInt(DateFormatter.format("yyyyMMdd"));
                    PrefsHelper.putInt(UpgradeActivity.this, "skip_zip_update", curDate);

                    downloadInfoText.setText("初始中");
                    enterApp();
                }
            });
        }

        TextView dialogOKTextView = dialogView.findViewById(R.id.sdd_dialog_ok);
        dialogOKTextView.setText("立即更新");
        // The listener queues downloadZip on TaskExecutor and dismisses the dialog.
        dialogOKTextView.setOnClickListener(new UpdateNowListener(this, zipUrl));

        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // The show is posted to the main thread, and it is dropped if the activity has
                // started finishing by the time the post runs.
                if (isFinishing())
                    return;

                dialog.show();
            }
        });
    }

    private void enterApp() {
        // The first caller flips the flag and proceeds, and every later caller returns here.
        if (!upgradeStarted.compareAndSet(false, true))
            return;

        registerReceiver();

        // 初始化 WebViewPool
        WebViewPool.getInstance().init(5, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent and then set as the content view.
        final View mainView = inflater.inflate(R.layout.activity_upgrade, null);
        this.setContentView(mainView);
        this.dialogView = inflater.inflate(R.layout.sdd_dialog, null, false);

        // The dialog and dialogView must exist before the task below runs, because
        // showUpgradeDialog uses both.
        this.dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        // initViews runs on TaskExecutor, not directly in onCreate.
        TaskExecutor.getInstance().execute(new ContextTask(this.getApplicationContext()) {
            @Override
            public void run() {
                initViews(mainView);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Safe to repeat, because unregisterReceiver acts only on its first call.
        unregisterReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops listening early when the activity is finishing. An ordinary pause keeps the
        // receiver registered.
        if (isFinishing()) {
            unregisterReceiver();
        }
    }

    private void registerReceiver() {
        receiver = new SDDBroadcastReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        // Only template-load completion broadcasts reach onIntentReceived.
        intentFilter.addAction("com.solsator.webview.load_template.completed");
        receiver.setListener(this);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    void downloadZip(final String zipUrl) {
        final String basePath = ResourceLoader.getInstance().getWebDir();
        // The download overwrites a fixed web_sdd.zip in the web directory, which the installer
        // later reopens by that name.
        final String zipPath = basePath + "/web_sdd.zip";
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                skipDownloadButton.post(new Runnable() {
                    @Override
                    public void run() {
                        // Moves the state from 0 to 1 only if nothing else changed it, so the
                        // button appears once, ten seconds into the download.
                        if (progressState.compareAndSet(0, 1)) {
                            skipDownloadButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };
        // The delay is in milliseconds, so 10000 is ten seconds.
        timer.schedule(task, 10000);

        // The request is made on the calling thread, which is TaskExecutor when it comes from
        // StartDownloadTask.
        StreamResponse response = new GetHttpClient().get(zipUrl);

        boolean downloaded = false;
        try (InputStream is = response.getStream();
             FileOutputStream os = new FileOutputStream(new File(zipPath))) {
            long bytesRead = 0;
            // Reads up to 1 MiB at a time. Each chunk is flushed and then reported as a percentage
            // on the main thread.
            byte[] data = new byte[1024 * 1024];
            int length = 0;
            long totalDownload = response.getLength();
            int curProgress = 0;
            // read returns -1 at end of stream. A zero return would also end the loop.
            while ((length = is.read(data)) > 0) {
                bytesRead += length;
                os.write(data, 0, length);
                os.flush();
                // The multiplication is done in long before the cast. For example, 3,145,728 of
                // 12,582,912 bytes gives 314,572,800 / 12,582,912 = 25. A length of zero or less
                // shows 0 throughout.
                curProgress = totalDownload > 0 ? (int) (bytesRead * 100 / totalDownload) : 0;
                // A final copy, because the posted Runnable must capture a fixed value.
                final int percent = curProgress;
                ThreadUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadInfoText.setText(percent + "%");
                        progressBar.setProgress(percent);
                    }
                });
            }
            downloaded = true;
        } catch (Exception ex) {
            // Any failure shows the failure text and continues into the app. downloaded stays
            // false, so the install steps below are skipped.
            ex.printStackTrace();
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    downloadInfoText.setText("下载失败");
                }
            });
            enterApp();
        }
        // Stops the reveal task if it has not fired yet. A button that is already shown stays
        // visible.
        timer.cancel();

        if (!downloaded)
            return;

        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                downloadInfoText.setText("安装中");
            }
        });

        // The saved zip is read back through ResourceLoader and checked against md5 from the
        // upgrade JSON. The stream is closed before the result is acted on.
        InputStream zipStream = ResourceLoader.getInstance().openPlainStreamCached("web_sdd.zip", false);
        SDDReturnResult result = PackageInstaller.getInstance().installPackageChecked(zipStream, md5);
        ResourceLoader.closeInputQuietly(zipStream);
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // The installer's message is shown whether or not the install succeeded.
                downloadInfoText.setText(result.getMessage());
            }
        });
        if (result.isSuccess()) {
            // On success the repository retries its update, and the agreement config is refreshed
            // from the repository afterwards.
            MiniAppRepository.getInstance().retryUpdate();

            needGc = true;

            AgreementManager.getInstance().setConfigJson(MiniAppRepository.getInstance().getAgreement());
            if (!AgreementManager.getInstance().isAgreed(UpgradeActivity.this)) { // 检查是否已同意
                // Entry waits on this dialog. Disagreeing finishes the activity and exits the
                // process without calling enterApp.
                AgreementManager.getInstance().showAgreementDialog(UpgradeActivity.this, new AgreementManager.AgreementCallback() {
                    @Override
                    public void onAgree() {
                        enterApp();
                    }

                    @Override
                    public void onDisagree() {
                        finish();
                        System.exit(0);
                    }
                });
            } else {
                enterApp();
            }
        } else {
            // A failed install still enters the app, with its message already on screen.
            enterApp();
        }
    }

    private void unregisterReceiver() {
        if (!unregistered.compareAndSet(false, true))
            return;

        // receiver is null when enterApp never registered one, so there is nothing to remove in
        // that case.
        if (receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
            localBroadcastManager = null;
        }
    }
}
