/*
 * Home screen with three tab pages in a ViewPager: one native index page and two mini-app pages.
 * On create it sets up the status bar, counts launches and builds the tabs. It then either opens a
 * mini app named by a deep-link extra or offers a framework update dialog, which can be skipped
 * for the rest of a day. It also starts the volume and date monitors and can run a background
 * cleanup of mini-app packages. On resume it asks once for network permissions, releases
 * SDDActivity's navigation lock and reopens the index page once when an order record is saved. The
 * back key closes a stale loading popup or needs a double press to exit the process.
 */
package com.solsator.base.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.util.PermissionChecker;
import app.infra.LoadingPopup;
import app.infra.DateChangeMonitor;
import app.infra.MiniAppFileCleaner;
import app.infra.VolumeMonitor;
import app.util.AppInfo;
import app.util.DateFormatter;
import app.util.JsonUtils;
import app.util.MarketLauncher;
import app.util.PrefsHelper;
import app.text.HtmlFormatter;
import app.text.HtmlTagHandler;
import app.index.fragment.FragmentListPagerAdapter;
import app.index.fragment.IndexFragment;
import app.index.fragment.MiniAppFragment;
import app.jsbridge.PooledWebView;
import app.jsbridge.ThreadUtils;
import app.jsbridge.WebViewPool;

import com.google.android.material.tabs.TabLayout;
import com.solsator.base.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    public ViewPager viewPager;
    public TabLayout tabLayout;

    public FragmentListPagerAdapter pagerAdapter;

    /**
     * Titles and icons are matched to pages by index, so both arrays must stay as long as the
     * fragments list built in initTabs.
     */
    public String[] tabTitles = new String[]{"首页", "工具箱", "我的"};

    public int[] tabIcons = new int[]{R.drawable.ic_index_fill, R.drawable.ic_solsator, R.drawable.ic_mine};

    public ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Shows the dialog only when the launch intent carries upgrade JSON whose upgrade field is "2"
     * or "3". In that case it returns true even when the activity is finishing and the dialog is
     * not shown; every other input returns false.
     */
    public final boolean checkFrameUpdate() {
        String upgradeString = getIntent().getStringExtra("str_upgrade_data");
        if (upgradeString == null || "".equals(upgradeString)) {
            return false;
        }
        JSONObject jsonObject = JsonUtils.toJsonObject(upgradeString);
        String upgrade = JsonUtils.getString(jsonObject, "upgrade");
        if (!("2".equals(upgrade) || "3".equals(upgrade))) {
            return false;
        }

        String content = JsonUtils.getString(jsonObject, "frame_desc");
        View inflate = getLayoutInflater().inflate(R.layout.sdd_dialog, null, false);
        final Dialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setView(inflate).create();
        // Not cancelable, so back or an outside tap cannot close it; only the two buttons can.
        dialog.setCancelable(false);

        // frame_desc is HTML, turned into styled text through the custom tag handler.
        Spanned spanned = HtmlFormatter.format(content, new HtmlTagHandler(MainActivity.this));

        ((TextView) inflate.findViewById(R.id.sdd_dialog_title)).setText("框架更新");
        ((TextView) inflate.findViewById(R.id.sdd_dialog_content)).setText(spanned);
        TextView tipClose = inflate.findViewById(R.id.sdd_dialog_close);

        String forceUpdate = JsonUtils.getString(jsonObject, "force_update");
        // A forced update hides the close button; INVISIBLE rather than GONE keeps its space in
        // the layout.
        if ("1".equals(forceUpdate)) {
            tipClose.setVisibility(View.INVISIBLE);
        } else {
            tipClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Today is stored as a yyyyMMdd integer, an eight-digit number, which onCreate
                    // compares against to skip the dialog for the rest of the same calendar day.
                    int skipDay = Integer.parseInt(DateFormatter.format("yyyyMMdd"));
                    PrefsHelper.putInt(MainActivity.this, "SKIP_FRAME_UPDATE", skipDay);
                }
            });
        }
        TextView tipOK = inflate.findViewById(R.id.sdd_dialog_ok);
        tipOK.setText("立即更新");
        tipOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The update button records the same skip day before opening the store, so coming
                // back the same day does not show the dialog again.
                int skipDay = Integer.parseInt(DateFormatter.format("yyyyMMdd"));
                PrefsHelper.putInt(MainActivity.this, "SKIP_FRAME_UPDATE", skipDay);
                dialog.dismiss();

                MarketLauncher.getInstance().openStore(MainActivity.this);
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
        return true;
    }

    /**
     * Deep-link target held until openDeepLink consumes it; the app value must be a numeric
     * mini-app id in string form.
     */
    public String pendingDeepLinkApp;
    public String pendingDeepLinkPage;
    public String pendingDeepLinkData;

    /**
     * Requires a non-blank app id, defaults the page to index.sdd and the data to an empty string,
     * then opens the mini app. A non-numeric id makes parseInt throw NumberFormatException.
     */
    public final void openDeepLink() {
        if (pendingDeepLinkApp == null || "".equals(pendingDeepLinkApp.trim())) {
            return;
        }
        if (pendingDeepLinkPage == null || "".equals(pendingDeepLinkPage.trim())) {
            pendingDeepLinkPage = "index.sdd";
        }
        if (pendingDeepLinkData == null) {
            pendingDeepLinkData = "";
        }
        SDDActivity.openMiniApp(this, Integer.parseInt(pendingDeepLinkApp), pendingDeepLinkPage, pendingDeepLinkData);
        // Resetting the fields to empty strings makes a repeated call return at the first check,
        // so each deep link opens only once.
        pendingDeepLinkApp = "";
        pendingDeepLinkPage = "";
        pendingDeepLinkData = "";
    }

    public final void initTabs(View root) {
        tabLayout = root.findViewById(R.id.tab_layout);
        viewPager = root.findViewById(R.id.view_pager);
        // With three pages, a limit of 3 keeps every page's fragment attached when switching tabs.
        viewPager.setOffscreenPageLimit(3);

        // With autoRefresh false, tabs are built from the adapter once it is set below and are not
        // rebuilt when the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, false);

        fragments.add(new IndexFragment());
        fragments.add(new MiniAppFragment(55555));
        MiniAppFragment cartFragment = new MiniAppFragment(66666);
        // Results from the third page toggle the bottom tab bar: the string hide hides it, and any
        // other result shows it again.
        cartFragment.setResultListener(new MiniAppFragment.ResultListener() {
            @Override
            public void onResult(final String result) {
                // Switches to the main thread before changing view visibility, since Android
                // allows that only there.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("hide".equals(result)) {
                            tabLayout.setVisibility(View.GONE);
                        } else {
                            tabLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        fragments.add(cartFragment);
        pagerAdapter = new FragmentListPagerAdapter(fragments, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // getTabAt returns a tab for each title only while titles, icons and fragments all have
        // three entries.
        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setText(tabTitles[i]);
            tab.setIcon(tabIcons[i]);

            // The first tab starts selected and the listener below reacts only to changes, so its
            // icon is tinted here.
            if (i == 0) {
                int colorDeep = ContextCompat.getColor(this, R.color.colorPrimaryDark);
                tab.getIcon().setColorFilter(colorDeep, PorterDuff.Mode.SRC_IN);
            }
        }

        // The ViewPagerOnTabSelectedListener base keeps the pager page in step with tab taps; the
        // overrides only retint the icons, gray when unselected and primary dark when selected.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                int colorLight = ContextCompat.getColor(MainActivity.this, R.color.gray);
                tab.getIcon().setColorFilter(colorLight, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int colorDeep = ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark);
                tab.getIcon().setColorFilter(colorDeep, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    /**
     * Forwards a JSON message and callback name to the web view of the page at index which. The
     * index must be non-negative. An index past the list, a native page or a page without a web
     * view makes the call do nothing.
     */
    public void sendToFragment(int which, String json, String callbackName) {
        if (fragments.size() > which) {
            Fragment fragment = fragments.get(which);
            if (fragment instanceof MiniAppFragment) {
                MiniAppFragment miniAppFragment = (MiniAppFragment) fragment;
                PooledWebView appInfo = miniAppFragment.getPooledWebView();
                if (appInfo != null) {
                    appInfo.callNative(json, callbackName);
                }
            }
        }
    }

    public PermissionChecker permissionChecker;
    /**
     * Ensures the permission screen is launched at most once per activity instance;
     * onActivityResult also sets it.
     */
    public AtomicBoolean permissionRequested = new AtomicBoolean(false);
    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and shows the exit
     * toast.
     */
    public long lastBackPressTime = 0L;

    public final void requestPermissions() {
        // Request code 200 is the code onActivityResult checks for the permission screen's reply.
        PermissionsActivity.startForResult(this, 200, PermissionChecker.NETWORK_PERMISSIONS);
    }

    public void selectTab(int index) {
        // Indexes at or beyond the tab count, and calls made before initTabs, are ignored.
        if (tabLayout != null && tabLayout.getTabCount() > index) {
            tabLayout.getTabAt(index).select();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 201 marks a reply from the permission screen. A result extra of 1, which is
        // also the default when the extra is absent, ends the activity and the whole process.
        if (requestCode == 200 && resultCode == 201) {
            int status = data.getIntExtra("result", 1);
            if (status == 1) {
                finish();
                System.exit(0);
            }
            // Reached only when the process keeps running; it stops onResume from asking again.
            permissionRequested.compareAndSet(false, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView below, or the window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setLightStatusBar(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.activity_main, null);
        setContentView(rootView);

        permissionChecker = new PermissionChecker(this);

        // Counts every creation of this activity in preferences; a missing value starts from 0, so
        // the first launch stores 1.
        int launchTimes = PrefsHelper.getInt(this, "LAUNCH_MAIN_ACTIVITY_COUNTER", 0);
        launchTimes = launchTimes + 1;
        PrefsHelper.putInt(this, "LAUNCH_MAIN_ACTIVITY_COUNTER", launchTimes);

        initTabs(rootView);

        // A deep-link extra takes priority, and when it is present the update check is skipped for
        // this launch.
        pendingDeepLinkApp = getIntent().getStringExtra("deeplink_miniapp");
        if (pendingDeepLinkApp == null || "".equals(pendingDeepLinkApp)) {
            int skipDay = PrefsHelper.getInt(this, "SKIP_FRAME_UPDATE", -1);
            // The default -1 never equals an eight-digit day, so a fresh install always checks;
            // debuggable builds check on every launch.
            if (Integer.parseInt(DateFormatter.format("yyyyMMdd")) != skipDay || (AppInfo.isDebuggable())) {
                frameUpdateShown = checkFrameUpdate();
            }
        } else {
            pendingDeepLinkData = getIntent().getStringExtra("deeplink_miniapp_data");
            pendingDeepLinkPage = getIntent().getStringExtra("deeplink_page_name");
            openDeepLink();
        }

        // Both monitors are unregistered in onDestroy, so they stay active only while this
        // activity exists.
        VolumeMonitor.getInstance().init(getApplicationContext());
        DateChangeMonitor.getInstance().init(getApplicationContext());

        // Package cleanup runs only when the launching intent asks for it, on a minimum-priority
        // thread; any exception ends it silently.
        boolean needGC = getIntent().getBooleanExtra("WebSDD_need_GC", false);
        if (needGC) {
            gcThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MiniAppFileCleaner.getInstance().deleteUnusedPackages();
                    } catch (Exception ex) {
                    }
                }
            });
            gcThread.setPriority(Thread.MIN_PRIORITY);
            gcThread.start();
        }

    }

    public Thread gcThread;
    /**
     * Static, so it is shared by all instances and holds the result of whichever instance last ran
     * the update check.
     */
    public static boolean frameUpdateShown = false;

    @Override
    public void onDestroy() {
        super.onDestroy();

        VolumeMonitor.getInstance().unregister();

        DateChangeMonitor.getInstance().unregister();

        // interrupt only sets the thread's interrupt flag; the cleanup stops early only if it
        // checks that flag or blocks in an interruptible call.
        if (gcThread != null &&
                !gcThread.isInterrupted()) {
            try {
                gcThread.interrupt();
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Makes the saved-order check in onResume run only on the first resume of each activity
     * instance.
     */
    public AtomicBoolean orderChecked = new AtomicBoolean(false);

    // Back closes a visible loading popup first, otherwise needs a second press within 2s to exit
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {

            long now = System.currentTimeMillis();
            boolean handled = true;
            // A popup shown within the last second is left alone and the press falls through to
            // the exit logic. An older popup that is still showing is closed instead, and that
            // press does not count toward exit.
            if (now - LoadingPopup.getInstance().getShowTime() > 1000L) {
                if (LoadingPopup.getInstance().isShowing()) {
                    // Closing the popup also releases the navigation lock and returns the pending
                    // preloaded web view to the pool, then clears the reference so it is not
                    // recycled twice.
                    SDDActivity.navigationLock.compareAndSet(true, false);
                    if (SDDActivity.pendingPreload != null) {
                        WebViewPool.getInstance().recycle(SDDActivity.pendingPreload);
                        SDDActivity.pendingPreload = null;
                    }
                    LoadingPopup.getInstance().dismiss();
                    handled = false;
                }
            }

            if (handled) {
                long sinceLastPress = (now - lastBackPressTime);
                // Example: two presses 1500 ms apart exit the app; two presses 2500 ms apart show
                // the toast again and restart the two-second window.
                if (sinceLastPress > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = now;
                } else {
                    finish();
                    System.exit(0);
                }
            }

            // Every back press is consumed here, so the default back handling never runs for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Missing network permissions open the permission screen only on the first resume that
        // finds them missing.
        if (permissionChecker.hasMissingPermission(PermissionChecker.NETWORK_PERMISSIONS)) {
            if (permissionRequested.compareAndSet(false, true)) {
                requestPermissions();
            }
        }

        // Every resume releases SDDActivity's navigation lock if it is held.
        SDDActivity.navigationLock.compareAndSet(true, false);


        if (orderChecked.compareAndSet(false, true)) {
            // A non-empty saved order string opens SDDActivity's index page with a fixed id; an
            // empty or missing value opens nothing.
            String orderString = PrefsHelper.getString(this, "gpt_order_info", "");
            if (!"".equals(orderString)) {
                SDDActivity.openIndexPage(this, 20000);
            }
        }
    }
}
