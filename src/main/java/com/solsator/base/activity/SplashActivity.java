/*
 * Runs the app's launch screen: it records install and launch identifiers, plays a slogan
 * animation, gets agreement consent and network permissions, then prepares local resources in the
 * background before handing off to MainActivity or UpgradeActivity. Control runs from onCreate's
 * animation end or onResume to requestPermissionsIfNeeded, then initAppAndLoadTemplate, then
 * checkAgreementAndProceed or nextStepListener, then checkUpgradeAndLaunch, and last the template
 * broadcasts in onIntentReceived. Atomic flags make the permission request, the background setup,
 * the launch decision and the receiver release each happen at most once, even though lifecycle
 * callbacks and the worker thread can reach them repeatedly.
 */
package com.solsator.base.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.PermissionChecker;
import app.util.SDDReturnResult;
import app.database.DatabaseManager;
import app.database.ResourceLoader;
import app.infra.AgreementManager;
import app.infra.CommonParams;
import app.infra.VersionChecker;
import app.infra.KeyRegistry;
import app.infra.KeyStoreManager;
import app.infra.OaidManager;
import app.infra.PackageCache;
import app.infra.PackageInstaller;
import app.infra.StatusBarHeight;
import app.infra.UserSession;
import app.miniapp.MiniAppRepository;
import app.net.RequestResult;
import app.task.ContextTask;
import app.task.TaskExecutor;
import app.text.ElasticInterpolator;
import app.text.HtmlFormatter;
import app.text.HtmlTagHandler;
import app.util.AesCipher;
import app.util.AppInfo;
import app.util.DateFormatter;
import app.util.DeepLinkParser;
import app.util.JsonUtils;
import app.util.PrefsHelper;
import app.util.ToastUtil;
import app.jsbridge.ThreadUtils;
import app.jsbridge.WebViewPool;

import com.solsator.base.R;
import com.solsator.base.manager.KSC;
import com.solsator.base.manager.SDDNativeManger;
import com.solsator.base.receiver.SDDBroadcastReceiver;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements SDDBroadcastReceiver.ReceiveListener {

  /**
   * Decrypted JSON from the version check; it stays empty when no check ran or the check did not
   * return 200, which makes checkUpgradeAndLaunch skip the upgrade decision.
   */
  public String                  upgradeData          = "";
  /**
   * Set in onCreate only when no install id was stored yet; the background task then skips the
   * version check on that first launch.
   */
  public boolean                 isFirstInstall       = false;
  public boolean                 needGarbageCollect   = false;
  public ImageView               iconView, sloganView;
  public static int              screenWidth;
  public static int              screenHeight;
  public static DisplayMetrics   displayMetrics;
  /**
   * Screen width in scaled-density units, computed in onCreate; it starts at 1 rather than 0 until
   * then.
   */
  public static int              scaledWidth          = 1;
  /**
   * Makes sure the permission screen is opened at most once, even though onResume and the
   * animation end can both call requestPermissionsIfNeeded.
   */
  public AtomicBoolean           permissionRequested  = new AtomicBoolean(false);
  public static String           APP_START_ID_KEY     = "app_start_id";
  public static String           APP_INSTALL_ID_KEY   = "app_install_id";
  public static String           channel;
  /**
   * The number of template-completed broadcasts onIntentReceived waits for before it opens
   * MainActivity.
   */
  public static int              requiredCallbackCount = 3;
  /**
   * Counts template-completed broadcasts since the last registerTemplateReceiver, which resets it
   * to zero.
   */
  public AtomicInteger           callbackCount        = new AtomicInteger(0);
  public String                  deeplinkMiniapp;
  public String                  deeplinkPageName;
  public String                  deeplinkMiniappData;
  public PermissionChecker       permissionChecker;
  public LocalBroadcastManager   localBroadcastManager;
  public SDDBroadcastReceiver    receiver;
  public TextView                skipTextView;
  /**
   * Guards checkUpgradeAndLaunch so the skip button, the countdown and the background task cannot
   * launch the next screen twice.
   */
  public AtomicBoolean           startedFlag          = new AtomicBoolean(false);
  private AtomicBoolean          startUrlLoaded       = new AtomicBoolean(true);
  private AtomicBoolean          needLoadUrlAgain     = new AtomicBoolean(false);
  public boolean                 permissionSettingsOpened;
  /**
   * Runs for 3000 ms with 1000 ms ticks, so the label counts down through whole seconds; when it
   * finishes it proceeds exactly as a tap on the skip label does.
   */
  private  CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
    @Override
    public void onTick(long millisUntilFinished) {
      // Integer division truncates, so for example 2400 ms remaining shows as 2.
      int secondsLeft = (int) (millisUntilFinished / 1000);
      skipTextView.setText(secondsLeft + "秒后跳过广告");
    }

    @Override
    public void onFinish() {
      skipTextView.setText("0秒后跳过广告");
      checkAgreementAndProceed();
    }
  };
  /**
   * If set, the background task hands over to this listener on the main thread instead of calling
   * checkAgreementAndProceed itself.
   */
  public NextStepListener        nextStepListener;
  /**
   * Makes unregisterTemplateReceiver run its body only once across onPause, onDestroy and
   * onIntentReceived.
   */
  public AtomicBoolean           receiverReleased     = new AtomicBoolean(false);
  /**
   * Set by initAppAndLoadTemplate so the background setup is scheduled at most once per activity
   * instance.
   */
  public AtomicBoolean           unzipStarted         = new AtomicBoolean(false);

  /**
   * Returns an empty string for a missing deep link, so callers can compare with "" without a null
   * check; other values come back trimmed.
   */
  public final String getDeeplinkMiniapp() {
    if (deeplinkMiniapp == null) return "";
    return deeplinkMiniapp.trim();
  }

  /**
   * Listens for template-completed broadcasts and resets the counter before rebuilding the WebView
   * pool, so broadcasts from the new pool are the ones counted.
   */
  public final void registerTemplateReceiver() {
    this.receiver = new SDDBroadcastReceiver();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.solsator.webview.load_template.completed");
    this.receiver.setListener(this);
    this.localBroadcastManager.registerReceiver(this.receiver, filter);
    this.callbackCount.set(0);
    WebViewPool.getInstance().reset();
    WebViewPool.getInstance().init(5, true);
  }

  /**
   * Does nothing while network permissions are missing or once setup has started; otherwise it
   * schedules every later startup step on a worker thread.
   */
  public final void initAppAndLoadTemplate() {
    if (this.permissionChecker.hasMissingPermission(PermissionChecker.NETWORK_PERMISSIONS)) {
      return;
    }
    if (!this.unzipStarted.compareAndSet(false, true)) {
      return;
    }
    try {
      TaskExecutor.getInstance().execute(new ContextTask(getApplicationContext()) {
        @Override
        public void run() {
          SDDNativeManger.getInstance(context).wait_sdde();
          KeyStoreManager.getInstance().initKeyStore(context);
          // Setup continues only if a key pair under this alias exists with a readable public key,
          // or can be created now; otherwise the task ends and the app never moves past this
          // screen.
          if ((KeyStoreManager.getInstance().hasKeyAlias(KSC.KSM_a) && KeyStoreManager.getInstance().getPublicKeyPem(KSC.KSM_a) != null) || KeyStoreManager.getInstance().ensureKeyPair(KSC.KSM_a)) {
            OaidManager.getInstance().init(context);
            DatabaseManager.getInstance().reset();
            DatabaseManager.getInstance().init(context);
            DatabaseManager.getInstance().isSupported();
            PackageCache.getInstance().load();
            KeyRegistry.getInstance().loadConfigs(context, PackageCache.getInstance().getPackageInfos());
            PackageCache.getInstance().syncPackages();
            String lastInstallTime = PrefsHelper.getString(SplashActivity.this, "LAST_INSTALL_APP_TIME", "-1");
            boolean continueStartup = true;
            // The bundled package is reinstalled on the first run (stored time still "-1"), after
            // an app update changes the last update time, or on every launch of a debuggable
            // build.
            if ("-1".equals(lastInstallTime) || !lastInstallTime.equals("" + AppInfo.getLastUpdateTime()) || AppInfo.isDebuggable()) {
              ToastUtil.showToast(SplashActivity.this, "正在解压", Toast.LENGTH_SHORT);
              String assetsRes = AppInfo.isDebuggable() ? "web_sdd.zip" : "release_web_sdd.zip";
              byte[] bytes = ResourceLoader.getInstance().readAsset(context, assetsRes);
              ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
              // The stored install time is written only on success, so a failed install is tried
              // again on the next launch.
              final SDDReturnResult result = PackageInstaller.getInstance().installPackage(byteArrayInputStream);
              if (result.isSuccess()) {
                PrefsHelper.putString(SplashActivity.this, "LAST_INSTALL_APP_TIME", "" + AppInfo.getLastUpdateTime());
                ToastUtil.showToast(SplashActivity.this, "解压完成", Toast.LENGTH_SHORT);
                SplashActivity.this.needGarbageCollect = true;
              }
              ResourceLoader.closeInputQuietly(byteArrayInputStream);
              JSONObject latestVersion = PackageCache.getInstance().getLatestVersion();
              // Startup stops only when the install failed and no earlier package version is
              // cached; with a cached version the failure is shown as a toast and startup goes on.
              if (!result.isSuccess() && latestVersion == null) {
                // The dialog must be built on the main thread, so it is posted from the worker.
                ThreadUtils.post(new Runnable() {
                  @Override
                  public void run() {
                    View dialogContainer = SplashActivity.this.getLayoutInflater().inflate(R.layout.sdd_dialog, null, false);
                    final Dialog mDialog = new AlertDialog.Builder(SplashActivity.this).setView(dialogContainer).create();
                    mDialog.setCancelable(false);
                    String msg = result.getMessage();
                    Spanned message = HtmlFormatter.fromHtml(msg, new HtmlTagHandler(SplashActivity.this));
                    TextView titleView = dialogContainer.findViewById(R.id.sdd_dialog_title);
                    titleView.setText("示例应用");
                    TextView contentView = dialogContainer.findViewById(R.id.sdd_dialog_content);
                    contentView.setText(message);
                    TextView closeView = dialogContainer.findViewById(R.id.sdd_dialog_close);
                    closeView.setVisibility(View.GONE);
                    TextView okView = dialogContainer.findViewById(R.id.sdd_dialog_ok);
                    int code = result.getCode();
                    // Codes -9999 and -8888 get a settings button label; every other code gets a
                    // plain confirm button.
                    if (code == -9999 || code == -8888) {
                      okView.setText("去检查网络设置");
                    } else {
                      okView.setText("确认");
                    }
                    okView.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        // For the two codes above, the app details settings page opens and then
                        // this process exits; for any other code the dialog is only dismissed,
                        // which leaves the splash screen with startup halted.
                        int code = result.getCode();
                        if (code == -9999 || code == -8888) {
                          SplashActivity.this.permissionSettingsOpened = true;
                          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                          Uri uri = Uri.parse("package:" + SplashActivity.this.getPackageName());
                          intent.setData(uri);
                          SplashActivity.this.startActivity(intent);

                          mDialog.dismiss();
                          SplashActivity.this.finish();
                          System.exit(0);
                        } else {
                          mDialog.dismiss();
                        }
                      }
                    });
                    // Skips showing the dialog if the activity is already closing, since a dialog
                    // cannot attach to a finishing window.
                    if (!SplashActivity.this.isFinishing()) {
                      mDialog.show();
                    }
                  }
                });
                continueStartup = false;
              } else {
                ToastUtil.showToast(SplashActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
              }
            }
            if (continueStartup) {
              //处理协议
              try {
                // Any failure here is rethrown unchecked on the worker thread, so the repository
                // update has to succeed before the agreement config below is replaced.
                MiniAppRepository.getInstance().update();
              } catch (Exception e) {
                throw new RuntimeException(e);
              }
              AgreementManager.getInstance().setConfigJson(MiniAppRepository.getInstance().getAgreement());
              // The version check runs only for a plain launch: no deep-link mini app and not the
              // first install.
              if ("".equals(SplashActivity.this.getDeeplinkMiniapp()) && !SplashActivity.this.isFirstInstall) {
                //检查更新
                String packageTime = MiniAppRepository.getInstance().getPackageTime();
                RequestResult requestResult = VersionChecker.getInstance().checkVersion(packageTime);
                // On 200 the "data" field is base64 AES-decrypted with a key looked up by package
                // time, and the failure counter is reset to 0.
                if (requestResult.getCode() == 200) {
                  JSONObject jsonObject = JsonUtils.toJsonObject(requestResult.getValue());
                  String dataStr = JsonUtils.getString(jsonObject, "data");
                  String key = KeyRegistry.getInstance().getDecryptedKey(packageTime);
                  byte[] decrypt = AesCipher.getInstance().decryptBase64(key.getBytes(), dataStr);
                  SplashActivity.this.upgradeData = new String(decrypt);
                  PrefsHelper.putInt(context, "sdd_u_f", 0);
                } else if (requestResult.getCode() == -9999 || requestResult.getCode() == -8888) {
                  int sdd_u_f = PrefsHelper.getInt(context, "sdd_u_f", 0);
                  PrefsHelper.putInt(context, "sdd_u_f", sdd_u_f + 1);
                  // The check uses the value before the increment: a stored 30 becomes 31 and
                  // startup continues, while a stored 31 becomes 32 and the return ends the task,
                  // so neither the listener nor checkAgreementAndProceed runs.
                  if (sdd_u_f > 30) {
                    ToastUtil.showToast(SplashActivity.this, "示例应用长时间无法更新,检查网络是否正常", Toast.LENGTH_SHORT);
                    return;
                  }
                }
              } else {
                //不检查更新
                SplashActivity.requiredCallbackCount = 3;
              }
              // The listener is called on the main thread; checkAgreementAndProceed is called
              // directly from the worker thread.
              if (SplashActivity.this.nextStepListener != null) {
                ThreadUtils.post(new Runnable() {
                  @Override
                  public void run() {
                    SplashActivity.this.nextStepListener.onComplete();
                  }
                });
              } else {
                SplashActivity.this.checkAgreementAndProceed();
              }
            }
          }
        }
      });
    } catch (Exception e) {
      Log.e("SplashActivity", e.getMessage());
      ToastUtil.showToast(this, "e_p=" + e.getMessage(), Toast.LENGTH_LONG);
    }
  }

  /**
   * Asks for network permissions once when any are missing; once they are all granted, it starts
   * the background setup.
   */
  public final void requestPermissionsIfNeeded() {
    if (this.permissionChecker.hasMissingPermission(PermissionChecker.NETWORK_PERMISSIONS)) {
      if (this.permissionRequested.compareAndSet(false, true)) {
        requestPermissions();
      }
    } else {
      initAppAndLoadTemplate();
    }
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterTemplateReceiver();
  }

  public final void requestPermissions() {
    // Request code 200 is the value onActivityResult matches.
    PermissionsActivity.startForResult(this, 200, PermissionChecker.NETWORK_PERMISSIONS);
  }

  public final void unregisterTemplateReceiver() {
    // The compare-and-set keeps a second caller from unregistering again; the fields are cleared
    // so the receiver cannot be reused.
    if (this.receiverReleased.compareAndSet(false, true)) {
      if (this.receiver != null && this.localBroadcastManager != null) {
        this.localBroadcastManager.unregisterReceiver(this.receiver);
        this.receiver = null;
        this.localBroadcastManager = null;
      }
    }
  }


  @Override
  public void onPause() {
    super.onPause();
    // Unregistering when the activity pauses while finishing releases the receiver earlier than
    // onDestroy would.
    if (isFinishing()) {
      unregisterTemplateReceiver();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only result code 201 for request 200 is handled; a missing "result" extra defaults to 1,
    // which closes the activity and exits the process.
    if (requestCode == 200 && resultCode == 201) {
      int result = data.getIntExtra("result", 1);
      if (1 == result) {
        finish();
        System.exit(0);
      }
      this.permissionRequested.compareAndSet(false, true);
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the app is already running, a launch that lands on top of the existing task just closes
    // this extra copy.
    if (!isTaskRoot()) {
      finish();
      return;
    }
    String brand = Build.BRAND;
    // On devices reporting this brand, a throwaway WebView loads a blank page before any other
    // setup.
    if ("XIAOMI".equals(brand.toUpperCase())) {
      new WebView(this).loadUrl("about:blank");
    }
    AppInfo.loadPackageInfo(this);
    CrashReport.setDeviceModel(getApplicationContext(), CommonParams.getInstance().getModel());
    CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", AppInfo.isDebuggable());
    try {
      ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
      channel = activityInfo.metaData.getString("CHANNEL");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Window features must be requested before setContentView.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    setLightStatusBar(true);
    this.permissionChecker = new PermissionChecker(getApplicationContext());
    // The theme is set after the window feature request and before the layout is inflated, so the
    // inflated views pick it up.
    setTheme(R.style.AppTheme_Main);
    View view = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
    setContentView(view);
    Rect rect = new Rect();
    getWindowManager().getDefaultDisplay().getRectSize(rect);
    // The display rect starts at the origin, so its right and bottom edges are the width and
    // height in pixels.
    screenWidth = rect.right;
    screenHeight = rect.bottom;
    displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // For example, 1080 px at a scaled density of 3.0 gives 360.
    scaledWidth = Math.round(screenWidth / displayMetrics.scaledDensity);
    ResourceLoader.getInstance().init(getExternalFilesDir(null).getAbsolutePath());

    FrameLayout adContainer = view.findViewById(R
        .id.ad_splash_container);
    this.iconView = view.findViewById(R.id.sdd_icon);
    this.sloganView = view.findViewById(R.id.sdd_slogan);

    //跳过广告
    this.skipTextView = view.findViewById(R.id.skip_ad_textView);
    this.skipTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        SplashActivity.this.checkAgreementAndProceed();
      }
    });
    TextView toAdDetailView = view.findViewById(R.id.to_ad_detail_textView);
    this.iconView.setImageResource(R.drawable.sdd_logo);
    // The agreement config bundled in the assets is loaded first, so the consent dialog can appear
    // before the background task replaces it with the repository's version.
    byte[] readAsset = ResourceLoader.getInstance().readAsset(this, "web_sdd/agreement/agreement.config");
    String configJson = new String(readAsset);
    AgreementManager.getInstance().setConfigJson(configJson);
    AnimatorSet animatorSet = new AnimatorSet();
    // Both axes scale from 1.0 to 1.2 together over 2000 ms with an elastic interpolator.
    ObjectAnimator sloganScaleX = ObjectAnimator.ofFloat(this.sloganView, "scaleX", 1.0f, 1.2f);
    ObjectAnimator sloganScaleY = ObjectAnimator.ofFloat(this.sloganView, "scaleY", 1.0f, 1.2f);
    animatorSet.playTogether(sloganScaleX, sloganScaleY);
    animatorSet.setDuration(2000);
    ElasticInterpolator interpolator = new ElasticInterpolator(0.3f);
    animatorSet.setInterpolator(interpolator);
    // The listener sits on the Y animator only; since both axes play together, its end marks the
    // end of the whole animation.
    sloganScaleY.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Without consent the dialog appears, and declining it closes the activity and exits the
        // process.
        if (AgreementManager.getInstance().isAgreed(SplashActivity.this)) {
          SplashActivity.this.requestPermissionsIfNeeded();
        } else {
          AgreementManager.getInstance().showAgreementDialog(SplashActivity.this, new AgreementManager.AgreementCallback() {
            @Override
            public void onAgree() {
              SplashActivity.this.requestPermissionsIfNeeded();
            }

            @Override
            public void onDisagree() {
              SplashActivity.this.finish();
              System.exit(0);
            }
          });
        }
      }
    });
    animatorSet.start();
    StatusBarHeight.getInstance().load(getApplicationContext());
    String appInstallId = PrefsHelper.getString(this, APP_INSTALL_ID_KEY, "");
    // The install id is created once and saved, a 32-character UUID with its dashes removed; its
    // absence is what marks a first install.
    if ("".equals(appInstallId)) {
      appInstallId = UUID.randomUUID().toString().replace("-", "");
      PrefsHelper.putString(this, APP_INSTALL_ID_KEY, appInstallId);
      this.isFirstInstall = true;
    }
    CrashReport.putUserData(getApplicationContext(), "app_install_id", appInstallId);
    // A fresh start id is generated on every launch, and the crash reporter and common params get
    // both ids.
    String appStartId = UUID.randomUUID().toString().replace("-", "");
    PrefsHelper.putString(this, APP_START_ID_KEY, appStartId);
    CommonParams.getInstance().setIds(appInstallId, appStartId);
    // Deep-link values are kept raw here; they are trimmed and defaulted to empty strings only
    // when passed on to MainActivity.
    Map<String, String> deepLinkParams = DeepLinkParser.getDeepLinkParams(this);
    this.deeplinkMiniapp = deepLinkParams.get("deeplink_miniapp");
    this.deeplinkPageName = deepLinkParams.get("deeplink_page_name");
    this.deeplinkMiniappData = deepLinkParams.get("deeplink_miniapp_data");
  }

  @Override
  public void onResume() {
    super.onResume();
    // Coming back from the permission screen or from settings resumes the flow, as long as consent
    // was already given.
    if (AgreementManager.getInstance().isAgreed(this)) {
      requestPermissionsIfNeeded();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Runs at most once. With upgrade data it opens UpgradeActivity in a debuggable build, or when
   * "upgrade" is "1" or "3" and today's yyyyMMdd integer differs from the stored skip date;
   * otherwise it starts waiting for template broadcasts.
   */
  public final void checkUpgradeAndLaunch() {
    if (!this.startedFlag.compareAndSet(false, true)) {
      return;
    }
    UserSession.getInstance().fetchUser(this);
    if (!"".equals(this.upgradeData)) {
      String upgrade = JsonUtils.getString(JsonUtils.toJsonObject(this.upgradeData), "upgrade");
      // The default of -1 never matches a date, so an upgrade is offered until a skip date for
      // today has been stored.
      int skipZipUpdate = PrefsHelper.getInt(this, "skip_zip_update", -1);
      int curDate = Integer.parseInt(DateFormatter.format("yyyyMMdd"));
      Log.i("SplashActivity", "upgrade_info curDate=" + curDate + " skip_frame_update_date=" + skipZipUpdate + " upgrade=" + upgrade);
      if (AppInfo.isDebuggable() || (("1".equals(upgrade) || "3".equals(upgrade)) && curDate != skipZipUpdate)) {
        ThreadUtils.post(new Runnable() {
          public void run() {
            Intent intent = new Intent(SplashActivity.this, UpgradeActivity.class);
            intent.putExtra("str_upgrade_data", SplashActivity.this.upgradeData);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SplashActivity.this.startActivity(intent);
            SplashActivity.this.finish();
          }
        });
        return;
      }
    }
    registerTemplateReceiver();
  }

  /**
   * Every path to the next screen goes through consent, and refusing it ends the process.
   */
  public void checkAgreementAndProceed() {
    if (!AgreementManager.getInstance().isAgreed(this)) {
      AgreementManager.getInstance().showAgreementDialog(this, new AgreementManager.AgreementCallback() {
        public void onAgree() {
          SplashActivity.this.checkUpgradeAndLaunch();
        }

        public void onDisagree() {
          SplashActivity.this.finish();
          System.exit(0);
        }
      });
    } else {
      checkUpgradeAndLaunch();
    }
  }

  @Override
  public void onIntentReceived(final Context context, final Intent intent) {
    // Broadcasts that arrive while the activity is closing are ignored and not counted.
    if (isFinishing()) {
      return;
    }
    // Only the broadcast that brings the count to exactly the required number (the third, when it
    // is 3) continues; the ones before it return, and any later one overshoots and is ignored.
    if (this.callbackCount.incrementAndGet() != requiredCallbackCount) {
      return;
    }
    unregisterTemplateReceiver();
    Intent mainIntent = new Intent(this, MainActivity.class);
    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Passes on the upgrade data, the trimmed deep-link values (empty when missing) and whether a
    // fresh package was just installed.
    mainIntent.putExtra("str_upgrade_data", this.upgradeData);

    mainIntent.putExtra("deeplink_miniapp", getDeeplinkMiniapp());
    String pageName = this.deeplinkPageName;
    mainIntent.putExtra("deeplink_page_name", pageName == null ? "" : pageName.trim());
    String miniappData = this.deeplinkMiniappData;
    mainIntent.putExtra("deeplink_miniapp_data", miniappData != null ? miniappData.trim() : "");
    mainIntent.putExtra("WebSDD_need_GC", needGarbageCollect);
    startActivity(mainIntent);
    WindowManager.LayoutParams attributes = getWindow().getAttributes();
    // Clears only FLAG_FULLSCREEN and keeps every other window flag.
    attributes.flags = attributes.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
    getWindow().setAttributes(attributes);
    // The no-limits layout flag is cleared as well before finishing, so the window no longer draws
    // outside the normal screen bounds.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    finish();
  }

  /**
   * Lets a caller take over what happens after the background setup in place of the default
   * checkAgreementAndProceed.
   */
  public interface NextStepListener {
    void onComplete();
  }
}
