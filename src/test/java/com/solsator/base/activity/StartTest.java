/*
 * Covers a first launch through to the main screen and a second launch from the package that is
 * already installed. It also covers the two ways a refusal ends the app: declining the agreement,
 * and leaving the permission screen after every permission is denied. Every test goes through
 * AppHost. UI that appears later is polled with AppHost.until, and whether the process exits is
 * checked with AppHost.expectExit.
 */
package com.solsator.base.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.solsator.base.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.miniapp.MiniAppRepository;
import app.util.PermissionChecker;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void launcherInstallsPackageAndOpensMainWithThreeTabs() {
        MainActivity main = AppHost.startToMain();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("首页", tabs.getTabAt(0).getText().toString());
        String installed = MiniAppRepository.getInstance().getPackageTime();
        // The install is recorded as a package time with the "sdd_p_" prefix, and this value is
        // kept to compare against after the second launch.
        assertTrue(installed.startsWith("sdd_p_"));
        assertTrue(ShadowToast.showedToast("解压完成"));
        // The lambda answers null until the card list has an adapter with at least one item, so
        // cards is non-null only once it has been filled.
        RecyclerView cards = AppHost.until(5000, () -> {
            RecyclerView list = main.findViewById(R.id.index_recyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 ? list : null;
        });
        assertNotNull(cards);

        // A second run starts from the installed package: no reinstall, but the version check.
        ShadowToast.reset();
        // The request count is taken before the second launch, so the subList below holds only the
        // requests that launch made.
        int requests = AppHost.server.requests().size();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(AppHost.until(60000, () -> AppHost.started(splash, MainActivity.class)));
        assertFalse(UpgradeTest.listens(splash));
        assertFalse(ShadowToast.showedToast("正在解压"));
        // The package time is unchanged, which shows the second launch did not install again.
        assertEquals(installed, MiniAppRepository.getInstance().getPackageTime());
        assertTrue(AppHost.server.requests().subList(requests, AppHost.server.requests().size()).toString().contains("/api/appver"));
    }

    @Test
    public void refusingTheAgreementFinishesAndExits() {
        AppHost.grantNetwork();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog agreement = AppHost.until(5000, () -> AppHost.dialog("服务协议和隐私政策"));
        // expectExit answers true only if the cancel click ends the app.
        assertTrue(AppHost.expectExit(() -> agreement.findViewById(R.id.sdd_dialog_canel).performClick()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void quittingThePermissionScreenFinishesAndExits() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Accepting the agreement is what makes the splash screen go on to the permission screen.
        AppHost.until(5000, () -> AppHost.dialog("服务协议和隐私政策")).findViewById(R.id.sdd_dialog_ok).performClick();
        Intent request = AppHost.until(5000, () -> AppHost.started(splash, PermissionsActivity.class));
        assertNotNull(request);
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(PermissionChecker.NETWORK_PERMISSIONS, asked.requestedPermissions);
        // Every answer is a denial, which leads the screen to show its alert dialog.
        permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running the main looper lets the work queued by the negative button finish before
        // isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(permissions.isFinishing());
        // The permission screen's result code and data are handed back to splash by hand, as the
        // system would on return, and that delivery is what must make the app exit.
        assertTrue(AppHost.expectExit(() -> shadowOf(splash).receiveResult(request,
                shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent())));
        assertTrue(splash.isFinishing());
    }
}
