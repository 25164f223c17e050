/*
 * Drives the save-image page event through a hosted SDDActivity and checks the storage permission
 * path from end to end. A first request is denied: the help dialog must appear, its positive
 * button must open the app's system settings, and nothing is written. A second request is granted:
 * the decoded PNG must reach the gallery stream, and only that request is answered. PageHost
 * supplies the page, posting and gallery capture, and AppHost keeps the host up for the class.
 */
package app.infra;

import static app.infra.PageHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.solsator.base.R;
import com.solsator.base.activity.SDDActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import app.util.PermissionChecker;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {
    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void saveImgAsksForStorageDeniedShowsSettingsHelpGrantedSavesToGallery() throws Exception {
        SDDActivity sdd = openPage();
        ByteArrayOutputStream file = galleryFile(sdd);
        ShadowWebViewEngine page = post(sdd, "event_save_img", "dataurl", pngDataUrl(7, 5), "callback", "cb", "request_id", "r4");
        ShadowActivity.PermissionsRequest asked = shadowOf(sdd).getLastRequestedPermission();
        assertArrayEquals(PermissionChecker.STORAGE_PERMISSIONS, asked.requestedPermissions);
        // Only the first requested permission is denied (0 is PERMISSION_GRANTED), which is enough
        // to take the denied branch.
        sdd.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, 0});
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sdd.getString(R.string.string_help_text), shadowOf(help).getMessage().toString());
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The lambda gives null until a started activity carries the app-details action, so other
        // started intents are passed over.
        Intent settings = AppHost.until(2000, () -> {
            Intent next = shadowOf(sdd).getNextStartedActivity();
            return next != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction()) ? next : null;
        });
        assertEquals(Uri.parse("package:com.solsator.calc"), settings.getData());
        assertEquals(0, file.size());

        post(sdd, "event_save_img", "dataurl", pngDataUrl(7, 5), "callback", "cb", "request_id", "r5");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.STORAGE_PERMISSIONS);
        // Reuses the first request's code and permission array, with both permissions granted this
        // time.
        sdd.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        assertSavedToGallery(sdd, file, 7, 5);
        assertTrue(answered(page, "r5", 0));
        // The denied request r4 never gets a callback script.
        assertTrue(page.getScripts().stream().noneMatch(s -> s.contains("'r4'")));
    }
}
