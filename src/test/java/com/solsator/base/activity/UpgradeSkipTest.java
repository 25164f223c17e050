/*
 * Closing an optional upgrade offer lets the app go on to MainActivity without installing. Closing
 * it also stores today's date in the preference skip_zip_update. A later start on the same day
 * still asks the server for a version, but goes straight to MainActivity.
 */
package com.solsator.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;

import com.solsator.base.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.DateFormatter;
import app.util.PrefsHelper;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class UpgradeSkipTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void closingTheOfferEntersTheAppAndSkipsItForTheRestOfTheDay() throws Exception {
        AppHost.server.addNewerPackage("202501010000", "1.1.0");
        Intent offer = UpgradeTest.startSplash(null, true, UpgradeActivity.class);
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, offer).setup().get();
        Dialog dialog = AppHost.until(5000, () -> AppHost.dialog("应用更新"));
        dialog.findViewById(R.id.sdd_dialog_close).performClick();
        Intent main = AppHost.until(60000, () -> AppHost.started(upgrade, MainActivity.class));
        assertNotNull(main);
        assertFalse(UpgradeTest.listens(upgrade));
        assertFalse(main.getBooleanExtra("WebSDD_need_GC", true));
        // The date is stored as yyyyMMdd read as an int, and the default of -1 makes a missing
        // preference fail the check.
        assertEquals(Integer.parseInt(DateFormatter.format("yyyyMMdd")),
                PrefsHelper.getInt(RuntimeEnvironment.getApplication(), "skip_zip_update", -1));

        // The next start the same day gets the offer again but goes straight to MainActivity.
        assertNotNull(UpgradeTest.startSplash(null, false, MainActivity.class));
        // Each of the two starts made one version request, so both show up in the count.
        assertEquals(2, AppHost.server.requests().stream().filter(r -> r.endsWith(" /api/appver")).count());
    }
}
