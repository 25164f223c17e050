/*
 * Sets the stub server to report a newer framework version with forced update, then checks the
 * update dialog MainActivity shows. The dialog has no visible close button. Its OK opens the store
 * page and stores today's date, so a second MainActivity start on the same day shows no dialog.
 */
package com.solsator.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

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
public class FrameUpdateTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void newerFrameworkAsksForTheStoreAndIsNotAskedAgainThatDay() {
        AppHost.server.frameVersion = 2;
        AppHost.server.frameForceUpdate = "1";
        Intent main = UpgradeTest.startSplash(null, true, MainActivity.class);
        assertNotNull(main);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // AppHost.dialog looks the showing dialog up by its title.
        Dialog dialog = AppHost.dialog("框架更新");
        assertNotNull(dialog);
        // With forced update the close button is invisible, leaving OK as the only way on.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.sdd_dialog_close).getVisibility());

        dialog.findViewById(R.id.sdd_dialog_ok).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.solsator.calc", store.getDataString());
        // The skip marker is today's date as a yyyyMMdd integer; the default -1 would mean it was
        // never stored.
        assertEquals(Integer.parseInt(DateFormatter.format("yyyyMMdd")),
                PrefsHelper.getInt(RuntimeEnvironment.getApplication(), "SKIP_FRAME_UPDATE", -1));

        // A second start on the same day reads the marker, so no dialog with that title shows.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertNull(AppHost.dialog("框架更新"));
    }
}
