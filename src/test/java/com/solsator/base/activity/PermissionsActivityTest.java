/*
 * Reaches PermissionsActivity the way the app does: it agrees to the splash's agreement dialog
 * without network permission, then plays the system's answers to the screen's permission request.
 * Granting finishes the screen with result code 201 and a result extra of 0. Denying shows a help
 * dialog. After that, a plain resume does not ask again, but returning from the app details
 * settings opened by the help dialog does.
 */
package com.solsator.base.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import com.solsator.base.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import app.util.PermissionChecker;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    /** Starts the app without network permission and agrees, so SplashActivity opens the permission screen. */
    private static ActivityController<PermissionsActivity> permissionScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.until(5000, () -> AppHost.dialog("服务协议和隐私政策")).findViewById(R.id.sdd_dialog_ok).performClick();
        Intent request = AppHost.until(5000, () -> AppHost.started(splash, PermissionsActivity.class));
        // setup takes the screen through create, start and resume, and by then it has made its
        // first request.
        return Robolectric.buildActivity(PermissionsActivity.class, request).setup();
    }

    @Test
    public void grantingTheRequestedPermissionsAnswersResultZero() {
        PermissionsActivity screen = permissionScreen().get();
        ListView rows = screen.findViewById(R.id.permission_listView);
        // The list shows two rows, read by their title entries, while the request below holds the
        // network permissions.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("存储权限", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("title"));
        assertEquals("网络权限", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("title"));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(PermissionChecker.NETWORK_PERMISSIONS, asked.requestedPermissions);

        // Grants the permissions in the test environment before delivering the result that reports
        // them granted.
        AppHost.grantNetwork();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        assertEquals(201, shadowOf(screen).getResultCode());
        // The result extra is 0; the default of 1 would show it was missing.
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("result", 1));
    }

    @Test
    public void denialShowsHelpWhoseSettingsOpensAppDetailsAndAsksAgainOnReturn() {
        ActivityController<PermissionsActivity> controller = permissionScreen();
        PermissionsActivity screen = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // One denied entry among the answers is enough to show the help dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(screen.getString(R.string.string_help_text), shadowOf(help).getMessage().toString());

        // The system dialog closing resumes the screen: it does not ask again over the help dialog.
        controller.pause().resume();
        // The same request object means no new request was made on resume.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        assertFalse(screen.isFinishing());

        // Clearing earlier starts makes the next started intent the one from the help dialog's
        // button.
        shadowOf(screen).clearNextStartedActivities();
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.solsator.calc"), details.getData());

        // Back from the settings screen, still without the permissions: it asks again.
        controller.pause().resume();
        // A different request object means the screen asked again.
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());
    }
}
