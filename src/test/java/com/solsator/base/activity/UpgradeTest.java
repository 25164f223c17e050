package com.solsator.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsator.base.R;
import com.solsator.base.receiver.SDDBroadcastReceiver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import app.database.ResourceLoader;
import app.jsbridge.WebViewPool;
import app.miniapp.MiniAppRepository;
import app.util.PrefsHelper;
import stubs.host.AppHost;

/**
 * The upgrade jobs, each in its own class: the app's singletons hold one process's state (the WebView pool,
 * the loaded package), and the app ends its process on exit, so an upgrade runs in a start of a fresh JVM.
 * That start follows an earlier install: startSplash stores the install id the first start leaves, and the
 * start then installs the bundled package and asks the server for a newer one.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    /** Starts SplashActivity with launch (from the launcher when null), agrees if asked, and answers the
     * intent it opens next if that is of type. With installedBefore the install id an earlier start leaves
     * is stored first, so this start is no first install and checks for an upgrade. */
    static Intent startSplash(Intent launch, boolean installedBefore, Class<?> type) {
        if (installedBefore) {
            PrefsHelper.putString(RuntimeEnvironment.getApplication(), SplashActivity.APP_INSTALL_ID_KEY, "earlier");
        }
        AppHost.grantNetwork();
        SplashActivity splash = (launch == null ? Robolectric.buildActivity(SplashActivity.class)
                : Robolectric.buildActivity(SplashActivity.class, launch)).setup().get();
        return AppHost.until(60000, () -> {
            Dialog agreement = AppHost.dialog("服务协议和隐私政策");
            if (agreement != null) {
                agreement.findViewById(R.id.sdd_dialog_ok).performClick();
            }
            return AppHost.started(splash, type);
        });
    }

    /** Whether a template receiver reporting to listener is still registered. */
    static boolean listens(Object listener) {
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers");
        return receivers.keySet().stream().anyMatch(r -> r instanceof SDDBroadcastReceiver && ((SDDBroadcastReceiver) r).listener == listener);
    }

    @Test
    public void newerPackageIsDownloadedCheckedInstalledAndUsedAndTheOldFilesGo() throws Exception {
        String name = AppHost.server.addNewerPackage("202501010000", "1.1.0");
        AppHost.server.frameVersion = 2; // a newer framework too: upgrade "3"
        Intent offer = startSplash(null, true, UpgradeActivity.class);
        assertNotNull(offer);
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, offer).setup().get();
        Dialog dialog = AppHost.until(5000, () -> AppHost.dialog("应用更新"));
        assertNotNull(dialog);
        String size = ResourceLoader.getInstance().formatSize(AppHost.server.getPackage(name).size);
        assertEquals("1.1.0", ((TextView) upgrade.findViewById(R.id.package_time_text_view)).getText().toString());
        assertEquals("1.1.0 (" + name + ")", ((TextView) upgrade.findViewById(R.id.upgrade_info_text_view)).getText().toString().trim());
        assertEquals("总文件大小:" + size, ((TextView) upgrade.findViewById(R.id.total_info)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.sdd_dialog_content)).getText().toString().startsWith("更新文件" + size));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sdd_dialog_close).getVisibility());

        dialog.findViewById(R.id.sdd_dialog_ok).performClick();
        Intent main = AppHost.until(60000, () -> AppHost.started(upgrade, MainActivity.class));
        assertNotNull(main);
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.progress_bar)).getProgress());
        assertTrue(AppHost.server.requests().contains("GET openfile.appsite.example /packages/" + name + ".zip"));
        assertTrue(main.getBooleanExtra("WebSDD_need_GC", false));
        assertEquals(name, MiniAppRepository.getInstance().getPackageTime());
        assertEquals("1.1.0", MiniAppRepository.getInstance().getVersion());
        assertTrue(WebViewPool.getInstance().templateUrl.contains("/" + name + "/mini_app_template.html"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertNotNull(AppHost.dialog("框架更新"));
        activity.gcThread.join(10000);
        File web = new File(ResourceLoader.getInstance().getWebDir());
        assertFalse(new File(web, "sdd_p_202406010000").exists());
        assertFalse(new File(web, "mini_app_ver_202406010000.json").exists());
        assertTrue(new File(web, name + "/mini_app_template.html").isFile());
        assertTrue(new File(web, "mini_app_ver_202501010000.json").isFile());
        assertTrue(new File(web, "assets/img").isDirectory());
    }
}
