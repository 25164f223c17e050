/*
 * A forced upgrade whose download fails its md5 check. One byte is appended to the zip after its
 * md5 has been taken, and the user accepts the offer. The app must still reach MainActivity on the
 * old bundled package. It must also drop the new package's config and directory.
 */
package com.solsator.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.solsator.base.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import app.database.ResourceLoader;
import app.infra.KeyRegistry;
import app.miniapp.MiniAppRepository;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRefusalTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void forcedUpdateHidesCloseAndADownloadNotMatchingItsMd5IsRefused() throws Exception {
        String name = AppHost.server.addNewerPackage("202501010000", "1.1.0");
        // A value of "1" makes the update forced, which is why the dialog's close button must be
        // invisible.
        AppHost.server.zipForceUpdate = "1";
        // The download comes with a byte more than the package the md5 was taken of.
        Files.write(AppHost.server.getPackage(name).zip.toPath(), new byte[]{0}, StandardOpenOption.APPEND);
        Intent offer = UpgradeTest.startSplash(null, true, UpgradeActivity.class);
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, offer).setup().get();
        Dialog dialog = AppHost.until(5000, () -> AppHost.dialog("应用更新"));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.sdd_dialog_close).getVisibility());

        dialog.findViewById(R.id.sdd_dialog_ok).performClick();
        // Even though the package is refused, the screen still moves on to MainActivity once the
        // download has run to 100 percent.
        Intent main = AppHost.until(60000, () -> AppHost.started(upgrade, MainActivity.class));
        assertNotNull(main);
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.progress_bar)).getProgress());
        // The default here is true, so this passes only when the extra is explicitly set to false.
        assertFalse(main.getBooleanExtra("WebSDD_need_GC", true));
        assertEquals("sdd_p_202406010000", MiniAppRepository.getInstance().getPackageTime());
        // No config is left under the new name, and no directory, so the rejected package does not
        // survive the attempt.
        assertNull(KeyRegistry.getInstance().getConfig(name));
        assertFalse(new File(ResourceLoader.getInstance().getWebDir(), name).exists());
    }
}
