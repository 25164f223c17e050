/*
 * Drives app launch: it plays a two-second slogan scale animation, then checks the user agreement
 * and required permissions. It then runs a one-time background task that loads modules, plugins
 * and keys, re-extracts the bundled web zip when the install changed, and may fetch and decrypt
 * upgrade data from the server. enterFirstScreen then either hands that data to UpgradeActivity or
 * registers a local broadcast receiver. MainActivity starts once readyCount reaches
 * readyCountTarget. Atomic flags guard the permission request, resource init, first-screen entry
 * and receiver teardown, so repeated calls from onResume, the animation end and the task run each
 * stage once.
 */
package com.solsator.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.PermissionHelper;
import app.core.UnzipResult;
import app.core.common.CrashHandler;
import app.core.common.EaseInterpolator;
import app.core.config.ConfigResult;
import app.core.engine.BackgroundExecutor;
import app.core.engine.EngineManager;
import app.core.manager.AgreementManager;
import app.core.manager.ConfigManager;
import app.core.manager.KeyManager;
import app.core.manager.ModuleRegistry;
import app.core.manager.PluginManager;
import app.core.manager.SdkBootstrap;
import app.core.manager.SdkInitializer;
import app.core.manager.TrackingManager;
import app.core.manager.ZipManager;
import app.core.miniapp.MiniAppManager;
import app.core.resource.ResourceLoader;
import app.core.resource.WebResourceManager;
import app.core.task.Task;
import app.core.task.TaskDispatcher;
import app.core.util.AesUtils;
import app.core.util.AppUtils;
import app.core.util.Codec;
import app.core.util.DateUtils;
import app.core.util.DeeplinkParser;
import app.core.util.SpUtils;
import app.core.util.ToastUtils;

import com.solsator.calc.R;
import com.solsator.manager.KSC;
import com.solsator.manager.SDDNativeManger;
import com.solsator.receiver.SDDBroadcastReceiver;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Splash Activity
 *
 * 启动流程:
 * 1. 显示Splash动画
 * 2. 确认用户协议与必要的权限
 * 3. 初始化web资源,必要时解压缩
 * 4. 有更新时进入更新界面,否则等待模板加载完成后进入主界面
 */
public class SplashActivity extends BaseActivity implements SDDBroadcastReceiver.ReceiveCallback {

    private ImageView adImage = null; //广告图片
    private ImageView iconImage = null; //SDD图标
    private ImageView sloganImage = null; //SDD标语

    private TextView skipAdTextView = null; //跳过
    private TextView toAdDetailTextView = null; //跳转到广告详情

    private final AtomicBoolean activityStartupFlag = new AtomicBoolean(true);
    private LocalBroadcastManager localBroadcastManager; //本地广播
    private SDDBroadcastReceiver broadcastReceiver; //自定义的广播接收器
    private final AtomicBoolean receiverUnregistered = new AtomicBoolean(false); //广播接收者卸载了.
    /**
     * Empty means no upgrade. Only the background task fills it, with the decrypted server
     * response. enterFirstScreen branches on whether it is still "".
     */
    private String upgradeData = "";// 更新数据,json格式
    /**
     * Set true only on the launch that generated a new install id in onCreate. On that launch the
     * server config request is skipped.
     */
    private boolean isFirstInstall = false;//是否首次安装

    /**
     * Static screen values filled in onCreate and shared with other code through the class.
     */
    public static DisplayMetrics displayMetrics; //显示器尺寸度量
    public static int screenWidth; //屏幕宽度
    public static int screenHeight; //屏幕高度
    /**
     * Screen width in scaled density units, rounded in onCreate.
     */
    public static int scaleWidth = 1; //缩放宽度
    private static String channel;
    /**
     * SharedPreferences keys for the per-launch id and the per-install id.
     */
    private static String appStartIdKey = "app_start_id";
    private static String appInstallIdKey = "app_install_id";
    /**
     * Set true after a successful unzip and passed to MainActivity as WebSDD_need_GC.
     */
    private boolean needGc = false;

    /**
     * Filled from DeeplinkParser in onCreate. A non-blank deeplinkMiniapp skips the server config
     * request. All three are forwarded trimmed, with null sent as "".
     */
    private String deeplinkMiniapp;
    private String deeplinkPageName;
    private String deeplinkMiniappData;

    //权限请求
    private final AtomicBoolean permissionRequestFlag = new AtomicBoolean(false); //是否请求了权限
    private PermissionHelper permissionManager; //权限管理

    //渲染app的异步等待同步处理
    private final AtomicBoolean webResourcesInitStarted = new AtomicBoolean(false); //web资源初始化开始了
    /**
     * Number of load_template.completed broadcasts that must arrive before MainActivity opens. It
     * is static, so it is shared across instances.
     */
    public static int readyCountTarget = 3;
    /**
     * Incremented once per received broadcast in onBroadcast.
     */
    private final AtomicInteger readyCount = new AtomicInteger(0); //准备计数
    private final AtomicBoolean enterFirstScreenFlag = new AtomicBoolean(false); //进入第一屏幕标记
    private final AtomicBoolean readyToEnterWebUIFlag = new AtomicBoolean(false);

    //跳过广告
    private CountDownTimer skipCountDownTimer = new CountDownTimer(3000, 1000) {
        // Counts down three seconds in one-second ticks. When it finishes it shows zero and calls
        // enterNextActivity.
        @Override
        public void onFinish() {
            String strText = "0秒后跳过广告"; //跳过
            skipAdTextView.setText(strText);
            enterNextActivity();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 2999 ms left shows 2.
            int sec = (int) (millisUntilFinished / 1000);
            String strText = String.valueOf(sec) + "秒后跳过广告"; //跳过
            skipAdTextView.setText(strText);
        }
    };

    /**
     * 初始化广播
     */
    private void initBroadcast(){

        // 初始化Broadcast广播
        broadcastReceiver = new SDDBroadcastReceiver();
        // Local broadcasts stay inside this app process and are unregistered by closeBroadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solsator.webview.load_template.completed"); //添加一个需要监听的广播
        broadcastReceiver.setCallback(this);
        this.localBroadcastManager.registerReceiver(broadcastReceiver, filter);

        // The receiver is registered before the engine init, so no completion broadcast can be
        // missed.
        EngineManager.getInstance().init(5,true);

    }

    private final AtomicBoolean uiDsiagreeOperationRecord = new AtomicBoolean(false);

    /**
     * 确认协议后进入下一个页面
     */
    public void enterNextActivity() {
        //检查是否已经同意协议
        if (false == AgreementManager.getInstance().isAgreed(this)) {
            // Without agreement, the dialog decides: agreeing continues to the first screen, and
            // disagreeing ends the process.
            AgreementManager.getInstance().showAgreementDialog(this, new AgreementManager.AgreementCallback(){
                @Override
                public void onAgree() {
                    //进入下一个页面
                    enterFirstScreen();
                }

                @Override
                public void onDisagree() {
                    // finish alone would leave the process alive; System.exit(0) terminates it.
                    SplashActivity.this.finish();
                    System.exit(0);
                }
            });
        }
        else
        {
            //进入下一个页面
            enterFirstScreen();

        }

    }
    /**
     * 进入第一个屏幕:有更新时打开更新界面,否则初始化广播等待进入主界面.
     */
    private void enterFirstScreen() {
        // Only the first caller passes. The background task, the skip button and the timer can all
        // reach here.
        if(!enterFirstScreenFlag.compareAndSet(false,true) ) return;
        if ("".equals(this.upgradeData)) {
            //0.1 进行web的初始化工作
            initBroadcast();
        }
        else {

            //0.2 进入版本更新界面
            {
                // The upgrade flag is read from the "upgrade" key of the decrypted JSON.
                String upgrade = Codec.getString(Codec.parse(upgradeData),"upgrade");
                // Holds the day, as yyyyMMdd parsed to an int, on which the zip upgrade was
                // skipped, or -1 if never skipped. It is compared with today below.
                int skipZipUpgradeDate = SpUtils.getInt(this, "skip_zip_update", -1);
                int cur_date = Integer.parseInt(DateUtils.format("yyyyMMdd"));
                Log.i("SplashActivity", "upgrade_info curDate=" + cur_date
                        + " skip_frame_update_date=" + skipZipUpgradeDate + " upgrade=" + upgrade);

                // && binds tighter than ||. So upgrade "1" or "3" opens UpgradeActivity unless it
                // was skipped today, and a debug build always opens it. For example, upgrade "3"
                // with a stored date equal to today falls through to initBroadcast.
                if (
                        ("1".equals(upgrade) || "3".equals(upgrade))
                                &&
                                cur_date != skipZipUpgradeDate || AppUtils.isDebug()
                ) {
                    // UpgradeActivity receives the raw upgradeData, and the splash finishes
                    // without registering the receiver.
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Intent upgradeIntent = new Intent(SplashActivity.this, UpgradeActivity.class);
                            upgradeIntent.putExtra("str_upgrade_data", SplashActivity.this.upgradeData);
                            upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SplashActivity.this.startActivity(upgradeIntent);
                            SplashActivity.this.finish();
                        }
                    });
                }
                else
                {
                    //0.1 进行web的初始化工作
                    initBroadcast();
                }
            }
        }
    }
    @Override
    public void onBroadcast(Context context, Intent intent) {
        // Broadcasts arriving while the activity is finishing are ignored and not counted.
        if (this.isFinishing()) return;

        //准备计数达到目标时进入主页面
        if(readyCount.incrementAndGet() == readyCountTarget) {

            //---关闭广播相关---
            closeBroadcast();

            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra("str_upgrade_data", upgradeData);
            mainIntent.putExtra("deeplink_miniapp", deeplinkMiniapp == null?"":deeplinkMiniapp.trim());
            mainIntent.putExtra("deeplink_page_name", deeplinkPageName == null?"":deeplinkPageName.trim());
            mainIntent.putExtra("deeplink_miniapp_data", deeplinkMiniappData == null?"":deeplinkMiniappData.trim());
            mainIntent.putExtra("WebSDD_need_GC", this.needGc);
            startActivity(mainIntent);

            // The fullscreen and no-limits window flags are cleared before finishing.
            WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().setAttributes(attrs);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            this.finish();
        }
    }



    /**
     * splash阶段:初始化web资源,包括解压缩,最后是渲染app
     */
    private void iniWebResource()
    {
        //1.1 权限未满足时不初始化
        if (this.permissionManager.hasPermissions(PermissionHelper.REQUIRED_PERMISSIONS)) {
            // iniWebResource returns when hasPermissions reports true for the required list.
            // checkPermissionsAndInit uses the same test to request permissions instead.
            return;
        }

        //1.2 防止启动代码被重复调用
        if(!webResourcesInitStarted.compareAndSet(false,true) ) return;


        // The try only covers task submission. Exceptions thrown inside run() occur on the
        // dispatcher thread and are not caught here.
        try {

            //在线程池中启动解压缩与渲染app初始化工作
            TaskDispatcher.getInstance().submit(new Task(getApplicationContext()) {
                @Override
                public void run() {


                    //0 初始化SDDNativeManger
                    SDDNativeManger.getInstance(appContext);

                    // Bootstrap and registry setup precede the module check. Because && binds
                    // tighter than ||, loadModule is tried only when KSM_a is not already
                    // registered with a non-null instance. The rest runs only if one of these
                    // succeeds.
                    SdkBootstrap.getInstance().start();

                    //3. 初始化模块注册中心
                    ModuleRegistry.getInstance().init(appContext);

                    //3.1 模块可用时继续初始化
                    if (ModuleRegistry.getInstance().hasModule(KSC.KSM_a)&&null != ModuleRegistry.getInstance().getModule(KSC.KSM_a)
                            ||ModuleRegistry.getInstance().loadModule(KSC.KSM_a))
                    {
                        //4.1 资源加载
                        WebResourceManager.getInstance().init(appContext);
                        WebResourceManager.getInstance().prepare();

                        //4.2 插件启动流程
                        PluginManager.getInstance().install();
                        PluginManager.getInstance().parseConfig();
                        // The key config comes from the parsed plugin config. KeyManager needs it,
                        // because its keys later decrypt the server data.
                        KeyManager.getInstance().init(appContext, PluginManager.getInstance().getKeyConfig());

                        //5.1 判断是否需要重新解压缩
                        String last_install_app_time = SpUtils.getString(SplashActivity.this,"LAST_INSTALL_APP_TIME", "-1");

                        boolean updateOK = true;
                        // Extraction runs when no stamp is stored ("-1"), when the stored stamp
                        // differs from the app's current last update time, or in debug. For
                        // example, stored "1000" with a current value of 2000 re-extracts.
                        if (("-1".equals(last_install_app_time)) ||   !last_install_app_time.equals("" + AppUtils.getLastUpdateTime())
                                || AppUtils.isDebug()
                                ){

                            ToastUtils.show(SplashActivity.this,"正在解压",Toast.LENGTH_SHORT);

                            //5.3 解压缩
                            String zipFileName = AppUtils.isDebug() ? "web_sdd.zip":"release_web_sdd.zip";
                            // The debug build uses a different zip. The whole file is read into
                            // memory before unzipping.
                            byte[] zipFileData = ResourceLoader.getInstance().readBytes(appContext, zipFileName);

                            ByteArrayInputStream zipFIS = new ByteArrayInputStream(zipFileData);
                            UnzipResult unzipResult = ZipManager.getInstance().unzip(zipFIS);
                            if (unzipResult.isSuccess())
                            {
                                // The stamp is written only on success, so a failed extraction is
                                // retried on the next launch.
                                SpUtils.putString(SplashActivity.this,"LAST_INSTALL_APP_TIME", ""+AppUtils.getLastUpdateTime());
                                ToastUtils.show(SplashActivity.this,"解压完成",Toast.LENGTH_SHORT);
                                needGc = true;
                            }

                            ResourceLoader.closeQuietly(zipFIS);

                            //解压失败且没有可用配置时停止
                            JSONObject pluginConfig = PluginManager.getInstance().getConfigJson();
                            // Startup stops only when the unzip failed and no plugin config
                            // exists. Otherwise it continues, with a short toast.
                            if (!unzipResult.isSuccess() && pluginConfig == null)
                            {
                                ToastUtils.show(SplashActivity.this, unzipResult.getMessage(), Toast.LENGTH_LONG);
                                updateOK = false;
                            }
                            else
                            {
                                ToastUtils.show(SplashActivity.this, unzipResult.getMessage(), Toast.LENGTH_SHORT);
                            }

                        }

                        if (updateOK) {
                            //6. 资源更新
                            MiniAppManager.getInstance().load();

                            //6.2 获取协议配置
                            String agreement = MiniAppManager.getInstance().getAgreementConfig();
                            // Replaces the agreement config loaded from the bundled file in
                            // onCreate with the one from MiniAppManager.
                            AgreementManager.getInstance().loadConfig(agreement);

                            // shouldShowVideoSetting returns false, so enterNextActivity runs at
                            // the end unless an earlier return fires.
                            boolean showVideoSettingButton = shouldShowVideoSetting();

                            //没有deeplink且非首次安装时,向服务器获取更新数据
                            if ((deeplinkMiniapp == null || "".equals(deeplinkMiniapp.trim())) && !isFirstInstall) {
                                // A synchronous request made on this background thread.
                                ConfigResult configResult = ConfigManager.getInstance().requestConfig();

                                // Code 0 means success. The "data" field is then decrypted.
                                if(configResult.getCode() == 0)
                                {
                                    //解析data
                                    String strData = Codec.getString(Codec.parse(configResult.getData()), "data");

                                    //---------解密data------------
                                    String sKeyValue = MiniAppManager.getInstance().getKeyId();
                                    // The key is looked up by the key id from MiniAppManager, and
                                    // its bytes are the AES key. The result becomes upgradeData,
                                    // which enterFirstScreen reads when enterNextActivity is
                                    // called later on this thread.
                                    String privkey = KeyManager.getInstance().getKey(sKeyValue);
                                    byte[] decodeData = AesUtils.getInstance().decrypt(privkey.getBytes(), strData);
                                    upgradeData = new String(decodeData);

                                    //服务器正常了,复原更新错误记录
                                    SpUtils.putInt(appContext, "sdd_u_f", 0);
                                }
                                else
                                {
                                    if(configResult.getCode() == -8888
                                            ||configResult.getCode() == -8888
                                    )
                                    {
                                        // Counts consecutive -8888 failures; a success resets the
                                        // count to 0. For example, stored 31 is written as 32, and
                                        // since 31 > 30 it shows the toast and returns.
                                        int last_sdd_u_f = SpUtils.getInt(appContext, "sdd_u_f", 0);
                                        SpUtils.putInt(appContext, "sdd_u_f", last_sdd_u_f + 1);
                                        if(last_sdd_u_f > 30) //连续失败超过30次
                                        {
                                            ToastUtils.show(SplashActivity.this,"算多多长时间无法更新,检查网络是否正常",Toast.LENGTH_SHORT);
                                            // Returning here skips enterNextActivity, so the
                                            // splash stays until the skip button or timer moves
                                            // on.
                                            return;
                                        }
                                    }
                                }
                            }
                            else {
                                readyCountTarget = 3;
                            }

                            if (!showVideoSettingButton)
                            {
                                // Shows the agreement dialog if it has not been accepted,
                                // otherwise goes on to enterFirstScreen.
                                enterNextActivity();
                            }
                        }
                    }
                }
            });
        }catch (Exception e)
        {
            // Logs and shows any exception thrown while submitting the task.
            Log.e("SplashActivity",e.getMessage());
            //错误提示
            ToastUtils.show(this,"e_p="+e.getMessage(),Toast.LENGTH_LONG);

        }
    }

    /**
     * 缺少权限时请求授权,否则初始化web资源.
     */
    private void checkPermissionsAndInit()
    {
        // When the test is true, permissions are requested once, guarded by permissionRequestFlag;
        // otherwise resource init starts.
        if (this.permissionManager.hasPermissions(PermissionHelper.REQUIRED_PERMISSIONS)) {
            //没有权限时,去请求授权
            if (permissionRequestFlag.compareAndSet(false,true)) {
                this.requestPermission();
            }
        } else {
            this.iniWebResource();
        }
    }

    private void closeBroadcast()
    {
        // The CAS makes teardown run once. It is called from onBroadcast, from onPause when
        // finishing, and from onDestroy.
        if (!receiverUnregistered.compareAndSet(false,true)) return;
        if (this.broadcastReceiver != null&& this.localBroadcastManager != null) {
            this.localBroadcastManager.unregisterReceiver(this.broadcastReceiver);
            // Nulling both fields means no second unregister is attempted.
            this.broadcastReceiver = null;
            this.localBroadcastManager = null;
        }
    }


    /**
     *  请求权限.
     */
    private void requestPermission()
    {
        // Request code 200 is matched in onActivityResult.
        PermissionsActivity.startForResult(this, 200,
                PermissionHelper.REQUIRED_PERMISSIONS);

    }


    /**
     * 权限请求回调.
     * @param requestCode 请求码,要同requestPermission对应
     * @param resultCode 结果码
     * @param data 附加数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 201 for request 200 is handled; other results are ignored.
        if (200 == requestCode
                && resultCode == 201) {
            // A missing extra defaults to 1, which is treated like a refusal and exits.
            int result = data.getIntExtra("result", 1);

            //用户拒绝时退出应用
            if (1 == result) {
                finish();
                System.exit(0);
            }

            // Keeps the flag set so permissions are not requested again. The following onResume
            // calls checkPermissionsAndInit.
            this.permissionRequestFlag.compareAndSet(false,true);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second launch into an existing task finishes this instance at once, before any
        // initialization.
        if(!isTaskRoot())
        {
            this.finish();
            return;
        }

        // Installed first so that failures in the steps below are covered.
        CrashHandler.getInstance().init(this);

        // The brand is compared upper-cased. On these devices a throwaway WebView loads a blank
        // page.
        if("XIAOMI".equals(android.os.Build.BRAND.toUpperCase())) {
            WebView web = new WebView(this);
            web.loadUrl("about:blank");
        }



        AppUtils.init(this);

        //初始化渠道信息
        try {
            PackageManager packageManager = getPackageManager();
            ActivityInfo activityInfo = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // Reads the CHANNEL meta-data of this activity. If the lookup fails, the stack trace
            // is printed and channel keeps its prior value.
            channel = activityInfo.metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Android requires requestFeature before setContentView; calling it later throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setLightStatusBar(true);
        permissionManager = new PermissionHelper(getApplicationContext());

        setTheme(R.style.AppTheme_Main); //配置好SplashScreen样式

        setContentView(R.layout.activity_splash);

        //获取屏幕数值
        Rect rect = new Rect();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        // The display rect starts at 0,0, so right and bottom are the width and height.
        display.getRectSize(rect);

        screenWidth = rect.right;
        screenHeight = rect.bottom;

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Float division, then rounding, e.g. 1080 / 3.0 = 360.
        scaleWidth = Math.round(screenWidth / displayMetrics.scaledDensity);


        //初始化
        ResourceLoader.getInstance().setRootDir(this.getExternalFilesDir(null).getAbsolutePath());
        // Bootstrap init runs here; its start is called later in the background task.
        SdkBootstrap.getInstance().init(this);

        adImage = (ImageView) findViewById(R.id.ad_ImageView); //广告view
        iconImage = (ImageView) findViewById(R.id.sdd_icon); //核心图标
        sloganImage = (ImageView) findViewById(R.id.sdd_slogan); //核心文字
        skipAdTextView = (TextView) findViewById(R.id.skip_ad_textView); //跳过广告
        // Skipping goes through enterNextActivity, and enterFirstScreen's flag keeps the first
        // screen from opening twice.
        skipAdTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterNextActivity();
            }
        });

        toAdDetailTextView = (TextView) findViewById(R.id.to_ad_detail_textView); //跳转广告详情

        iconImage.setImageResource(R.drawable.sdd_logo);
        // The bundled agreement config is loaded synchronously, so the dialog at animation end has
        // it.
        byte[] agreementData = ResourceLoader.getInstance().readBytes(this, "web_sdd/agreement/agreement.config");
        String agreement = new String(agreementData);
        AgreementManager.getInstance().loadConfig(agreement);

        //动画效果
        AnimatorSet animatorSet = new AnimatorSet();
        // Grows the slogan from 1.0 to 1.2 on both axes over 2000 ms.
        ObjectAnimator setScaleX = ObjectAnimator.ofFloat(sloganImage, "scaleX", 1.0f, 1.2f);
        ObjectAnimator setScaleY = ObjectAnimator.ofFloat(sloganImage, "scaleY", 1.0f, 1.2f);
        animatorSet.playTogether(setScaleX, setScaleY);
        animatorSet.setDuration(2000);
        animatorSet.setInterpolator(new EaseInterpolator(0.3f));
        // The listener is on scaleY only. Both animators share a duration, so they end together.
        setScaleY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                //检查是否已经同意协议
                if (false == AgreementManager.getInstance().isAgreed(SplashActivity.this)) {
                    // On animation end, agreement is checked first; permissions and init follow
                    // only after agreeing.
                    AgreementManager.getInstance().showAgreementDialog(SplashActivity.this, new AgreementManager.AgreementCallback(){
                        @Override
                        public void onAgree() {
                            checkPermissionsAndInit();
                        }

                        @Override
                        public void onDisagree() {
                            finish();
                            System.exit(0);
                        }
                    });
                }
                else
                {
                    checkPermissionsAndInit();
                }

            }
        });

        animatorSet.start();

        // Runs while the animation plays and before ids and deeplinks are read.
        SdkInitializer.getInstance().init(getApplicationContext());
        String appInstallId = SpUtils.getString(this, appInstallIdKey, "");
        // An empty value means no id has been stored. A new 32-character id is saved, and this
        // launch counts as a first install.
        if("".equals(appInstallId))
        {
            appInstallId = UUID.randomUUID().toString().replace("-", "");
            SpUtils.putString(this, appInstallIdKey, appInstallId);
            isFirstInstall = true;
        }

        // A new id is generated on every launch and passed to tracking together with the install
        // id.
        String appStartId = UUID.randomUUID().toString().replace("-", "");
        SpUtils.putString(this, appStartIdKey, appStartId);
        TrackingManager.getInstance().setSessionIds(appInstallId,appStartId);

        Map<String, String> params = DeeplinkParser.parse(this);
        deeplinkMiniapp = params.get("deeplink_miniapp");
        deeplinkPageName = params.get("deeplink_page_name");
        deeplinkMiniappData = params.get("deeplink_miniapp_data");

        deeplinkMiniappData = params.get("deeplink_miniapp_data");
    }

    /**
     * 页面结束时关闭广播
     */
    @Override
    public void onPause() {
        super.onPause();
        // The receiver is closed only when finishing, not when merely backgrounded.
        if (this.isFinishing()) {
            //退出
            this.closeBroadcast();
        }
    }

    /**
     * 页面资源被销毁时回收
     */
    @Override
    public void onDestroy() {
        // Covers destruction without a finishing onPause; closeBroadcast ignores a second call.
        super.onDestroy();
        //回收广播
        this.closeBroadcast();
    }

    @Override
    public void onResume() {
        super.onResume();

        //1.1 已同意协议时才初始化环境
        if (AgreementManager.getInstance().isAgreed(this)) {
            // Also fires after returning from PermissionsActivity. The atomic flags stop it from
            // duplicating init.
            this.checkPermissionsAndInit();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Always false, so the background task always calls enterNextActivity when it reaches its end.
     */
    private boolean shouldShowVideoSetting() {
        return false;
    }
}
