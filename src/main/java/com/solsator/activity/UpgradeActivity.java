/*
 * Shows an offered web package update and drives what follows: the update dialog, the download
 * with progress, the install, and the loading of templates before moving to the main screen. The
 * upgrade JSON arrives as an intent extra, and populateUpgradeInfo fills the views and the dialog
 * from it. Pressing update runs downloadAndInstall through InstallTask on the dispatcher.
 * Declining, skipping, failing and finishing all end in startLoadTemplate, which registers a
 * receiver and counts completion broadcasts until launchMainActivity runs. Atomic flags make
 * template loading, skipping and receiver release each happen at most once, even when these paths
 * race.
 */
package com.solsator.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import lib.core.InstallResult;
import lib.core.task.Task;
import lib.core.task.TaskDispatcher;
import lib.core.html.HtmlImageGetter;
import lib.core.html.HtmlUtil;
import lib.core.web.WebInstaller;
import lib.core.web.WebLoader;
import lib.core.miniapp.MiniAppManager;
import lib.core.http.HttpClient;
import lib.core.http.HttpResponse;
import lib.core.resource.WebResourceManager;
import lib.core.util.DateUtil;
import lib.core.util.JsonUtil;
import lib.core.util.SpUtil;
import lib.core.engine.BackgroundExecutor;
import lib.core.engine.EngineManager;

import com.solsator.calc.R;
import com.solsator.receiver.SDDBroadcastReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/*Upgrade界面，为了显示下载与安装的进度信息 */
public class UpgradeActivity extends BaseActivity implements SDDBroadcastReceiver.ReceiveCallback {
    public TextView packageTimeView;
    public TextView upgradeInfoView;
    public TextView totalInfoView;

    /**
     * Raw upgrade JSON from the launching intent, kept so launchMainActivity can forward it to the
     * main activity.
     */
    public String upgradeData;
    public Dialog upgradeDialog = null;
    public TextView downloadInfoView;
    /**
     * Checksum read from the upgrade JSON and handed to WebInstaller.install together with the
     * downloaded archive.
     */
    public String md5;
    /**
     * Set only after a successful install, and passed to the main activity as the WebSDD_need_GC
     * extra.
     */
    public boolean needGc = false;
    public ProgressBar progressBar;
    public View dialogView;
    /**
     * Created for each download. Its single task reveals the skip button after 10 seconds, and it
     * is cancelled when the download ends or when skip is pressed.
     */
    public Timer timer;
    public TextView skipDownloadBtn;
    public AtomicInteger skipState = new AtomicInteger(0); // 0-启动计时器; 1-显示跳过按钮; 2-已点击按钮
    public SDDBroadcastReceiver templateReceiver;
    /**
     * Makes unregisterTemplateReceiver act at most once, since onBroadcast, onPause and onDestroy
     * may each call it.
     */
    public AtomicBoolean receiverReleased = new AtomicBoolean(false);

    public UpgradeActivity() {
        new AtomicBoolean(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        // The dialog is built here, before initViews runs, because populateUpgradeInfo looks up
        // its text and buttons and UpdateClickListener dismisses upgradeDialog.
        dialogView = getLayoutInflater().inflate(R.layout.sdd_dialog, null, false);
        upgradeDialog = new AlertDialog.Builder(this).setView(dialogView).create();

        // View lookup and dialog setup go through the task dispatcher; the UI changes inside them
        // are sent through postToMainThread and runOnUiThread.
        TaskDispatcher.getInstance().dispatch(new Task(getApplicationContext()) {
            @Override
            public void run() {
                initViews();
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        packageTimeView = findViewById(R.id.package_time_text_view);
        upgradeInfoView = findViewById(R.id.upgrade_info_text_view);
        totalInfoView = findViewById(R.id.total_info);
        progressBar = findViewById(R.id.progress_bar);
        downloadInfoView = findViewById(R.id.download_info);
        skipDownloadBtn = findViewById(R.id.skip_download_btn);
        setupSkipButton();
        populateUpgradeInfo();
    }

    public final void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a main activity already in the task and closes the activities above it,
        // and finish keeps this screen off the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("str_upgrade_data", upgradeData);
        intent.putExtra("WebSDD_need_GC", needGc);
        startActivity(intent);
        finish();
    }

    /**
     * Number of template-completion broadcasts seen so far, compared against
     * SplashActivity.templateCount.
     */
    public AtomicInteger receivedCount = new AtomicInteger(0);

    @Override
    public void onBroadcast(Context context, Intent intent) {
        // Broadcasts that arrive once the activity is finishing are ignored and not counted.
        if (isFinishing()) return;
        // The test is equality, so the hand-off fires exactly when the count reaches
        // templateCount: with a templateCount of 5, the fifth broadcast launches the main
        // activity.
        if (receivedCount.incrementAndGet() == SplashActivity.templateCount) {
            unregisterTemplateReceiver();
            downloadInfoView.setText("初始完成");
            launchMainActivity();
        }
    }

    public final void setupSkipButton() {
        skipDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepted only while the button is shown (state 1), and the move to state 2 makes
                // repeat taps do nothing.
                if (skipState.compareAndSet(1, 2)) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    // Today's date, as yyyyMMdd digits parsed to an int, is saved under
                    // skip_zip_update.
                    int dateTime = Integer.parseInt(DateUtil.format("yyyyMMdd"));
                    SpUtil.putInt(UpgradeActivity.this, "skip_zip_update", dateTime);
                    downloadInfoView.setText("初始化中");
                    // The download keeps running, and its own later startLoadTemplate calls return
                    // early because templateRequested is already set.
                    startLoadTemplate();
                }
            }
        });
    }

    public final void populateUpgradeInfo() {
        Intent intent = getIntent();
        upgradeData = intent.getStringExtra("str_upgrade_data");
        // With no upgrade data, the dialog is never shown and nothing here starts template
        // loading.
        if (upgradeData == null || "".equals(upgradeData)) {
            return;
        }

        JSONObject upgradeInfo = JsonUtil.parse(upgradeData);
        final String desc = JsonUtil.getString(upgradeInfo, "zip_desc");
        final String version = JsonUtil.getString(upgradeInfo, "version");
        JsonUtil.getString(upgradeInfo, "package_time");
        long size = JsonUtil.getLong(upgradeInfo, "size");
        md5 = JsonUtil.getString(upgradeInfo, "md5");
        final String formattedSize = WebResourceManager.getInstance().formatSize(size);
        // The screen's text views are set on the main thread; the dialog below is configured here
        // and shown through runOnUiThread.
        postToMainThread(upgradeInfoView, new Runnable() {
            @Override
            public void run() {
                packageTimeView.setText(version);
                upgradeInfoView.setText(HtmlUtil.fromHtml(desc, new HtmlImageGetter(UpgradeActivity.this)));
                totalInfoView.setText("总文件大小:" + formattedSize);
            }
        });
        String zipUrl = JsonUtil.getString(upgradeInfo, "zip");
        // Not cancelable, so back or an outside tap cannot close it without a choice.
        upgradeDialog.setCancelable(false);

        Spanned text = HtmlUtil.fromHtml(desc, new HtmlImageGetter(UpgradeActivity.this));
        TextView dialogDesc = dialogView.findViewById(R.id.sdd_dialog_content);
        dialogDesc.setText(text);

        TextView canceldBtn = (TextView) dialogView.findViewById(R.id.sdd_dialog_close);
        // Only the exact string "1" forces the update, and a missing key defaults to "0".
        // INVISIBLE hides the close button but keeps its space in the layout.
        boolean forceUpdate = "1".equals(upgradeInfo.optString("zip_force_update", "0"));
        if (forceUpdate) {
            canceldBtn.setVisibility(View.INVISIBLE);
        } else {
            // Declining follows the same path as skip: it records the date and starts template
            // loading.
            canceldBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upgradeDialog.dismiss();
                    int dateTime = Integer.parseInt(DateUtil.format("yyyyMMdd"));
                    SpUtil.putInt(UpgradeActivity.this, "skip_zip_update", dateTime);
                    downloadInfoView.setText("初始中");
                    startLoadTemplate();
                }
            });
        }

        TextView updateBtn = (TextView) dialogView.findViewById(R.id.sdd_dialog_ok);
        updateBtn.setText("立即更新");
        // The listener carries this activity and the zip URL into InstallTask.
        updateBtn.setOnClickListener(new UpdateClickListener(this, zipUrl));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                upgradeDialog.show();
            }
        });
    }

    /**
     * Guards startLoadTemplate so that only the first of its several callers registers the
     * receiver and starts loading.
     */
    public AtomicBoolean templateRequested = new AtomicBoolean(false);

    public final void startLoadTemplate() {
        if (!templateRequested.compareAndSet(false, true)) return;
        // The receiver is registered before loading starts, so no completion broadcast is missed.
        registerTemplateReceiver();
        EngineManager engine = EngineManager.getInstance();
        engine.loadTemplate(5, true);
    }

    public final void registerTemplateReceiver() {
        templateReceiver = new SDDBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // This is the only action the receiver is registered for, and each delivery is counted in
        // onBroadcast.
        filter.addAction("com.solsator.webview.load_template.completed");
        templateReceiver.setCallback(this);
        registerReceiver(templateReceiver, filter);
    }

    /**
     * Blocks the calling thread, the dispatcher's when called through InstallTask, for the whole
     * download and install; every UI update is posted with runOnUiThread.
     */
    public final void downloadAndInstall(String zipUrl) {
        // The file name is fixed, so each download overwrites the previous archive, which is later
        // reopened by that name.
        String savePath = WebResourceManager.getInstance().getZipDir() + "/web_sdd.zip";
        timer = new Timer();
        // The timer thread posts to the button so the visibility change runs on the UI thread;
        // compareAndSet from 0 shows it only if skip has not been used.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                skipDownloadBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        if (skipState.compareAndSet(0, 1)) {
                            skipDownloadBtn.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, 10000L);
        boolean downloadSuccess = false;
        HttpClient httpClient = new HttpClient();
        HttpResponse response = httpClient.request(zipUrl);
        try (InputStream in = response.getInputStream();
             FileOutputStream out = new FileOutputStream(new File(savePath))) {
            // A 1 MiB buffer; each chunk is written, flushed and reported before the next read.
            byte[] b = new byte[1024 * 1024];
            long readBytes = 0;
            int readSize;
            long zipSize = response.getContentLength();
            while ((readSize = in.read(b)) > 0) {
                readBytes += readSize;
                out.write(b, 0, readSize);
                out.flush();
                // Percent of Content-Length: 3 MiB read of 12 MiB gives 3145728*100/12582912 = 25.
                // Multiplying before dividing keeps integer precision, and an unknown or zero
                // length shows 0 throughout.
                final int progress = zipSize > 0 ? (int) (readBytes * 100 / zipSize) : 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadInfoView.setText(progress + "%");
                        progressBar.setProgress(progress);
                    }
                });
            }
            downloadSuccess = true;
        } catch (Exception e) {
            // A failure while opening the stream or the file, or while copying, shows the failure
            // and moves on to template loading; downloadSuccess stays false, so install is
            // skipped.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadInfoView.setText("下载失败");
                }
            });
            startLoadTemplate();
        }
        // Reached on both outcomes, which stops a skip button reveal that has not fired yet.
        timer.cancel();

        if (downloadSuccess) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadInfoView.setText("安装中");
                }
            });
            //尝试安装网络压缩包
            InputStream is = WebResourceManager.getInstance().openFile("web_sdd.zip", false);
            WebInstaller wi = WebInstaller.getInstance();
            // install receives the stream and the md5 from the JSON, and its message is shown
            // whatever the outcome.
            final InstallResult result = wi.install(is, md5);
            WebResourceManager.closeQuietly(is);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadInfoView.setText(result.getMessage());
                }
            });
            if (result.isSuccess()) {
                // After a successful install, the mini app state is reset, needGc is set, and
                // WebLoader is pointed at the new path.
                MiniAppManager.getInstance().reset();
                needGc = true;
                WebLoader.getInstance().setAppPath(MiniAppManager.getInstance().getPath());
                // If WebLoader is not loaded yet, it is loaded first and its retry callback starts
                // template loading; onExit ends the whole process.
                if (!WebLoader.getInstance().isLoaded(UpgradeActivity.this)) {
                    WebLoader.getInstance().load(UpgradeActivity.this, new WebLoader.Callback() {
                        @Override
                        public void onRetry() {
                            startLoadTemplate();
                        }

                        @Override
                        public void onExit() {
                            finish();
                            System.exit(0);
                        }
                    });
                } else {
                    startLoadTemplate();
                }
            } else {
                //升级版本失败
                startLoadTemplate();
            }
        }
    }

    /**
     * Static entry used by InstallTask; the download runs on the calling thread.
     */
    public static void startDownloadOf(UpgradeActivity activity, String zipUrl) {
        activity.downloadAndInstall(zipUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers activities that finish before the broadcast count is reached.
        unregisterTemplateReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the receiver early when finishing, since onDestroy may come later.
        if (isFinishing()) unregisterTemplateReceiver();
    }

    public final void unregisterTemplateReceiver() {
        // compareAndSet lets only the first caller through, even when two threads race.
        if (!receiverReleased.compareAndSet(false, true)) {
            return;
        }
        // Null until startLoadTemplate has registered a receiver.
        if (templateReceiver != null) {
            unregisterReceiver(templateReceiver);
            templateReceiver = null;
        }
    }

}
