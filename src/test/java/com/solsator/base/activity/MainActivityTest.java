/*
 * Starts the app to MainActivity and checks its tab bar and its Back handling. The selected tab's
 * icon is tinted with the dark primary colour and the others gray. Back first closes a showing
 * loading popup without a toast. On the bare main screen, the first Back shows a toast and the
 * second ends in an exit.
 */
package com.solsator.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.solsator.base.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.infra.LoadingPopup;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    // One start per JVM: a second startToMain in this class would meet the first one's singletons.
    @Test
    public void selectedTabIsTintedAndBackDismissesTheLoadingPopupElseExitsWhenPressedTwice() {
        MainActivity main = AppHost.startToMain();
        // PorterDuffColorFilter equality compares colour and mode, so new filters can be checked
        // against the icons' filters.
        PorterDuffColorFilter dark = new PorterDuffColorFilter(ContextCompat.getColor(main, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter gray = new PorterDuffColorFilter(ContextCompat.getColor(main, R.color.gray), PorterDuff.Mode.SRC_IN);
        assertEquals(dark, main.tabLayout.getTabAt(0).getIcon().getColorFilter());
        main.tabLayout.getTabAt(2).view.performClick();
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals(dark, main.tabLayout.getTabAt(2).getIcon().getColorFilter());
        assertEquals(gray, main.tabLayout.getTabAt(0).getIcon().getColorFilter());

        LoadingPopup.getInstance().show(main);
        // Waits until the popup has been showing for more than 1000 ms before Back is pressed.
        AppHost.until(3000, () -> LoadingPopup.getInstance().isShowing()
                && System.currentTimeMillis() - LoadingPopup.getInstance().getShowTime() > 1000 ? true : null);
        assertTrue(LoadingPopup.getInstance().isShowing());
        // Clearing toasts first lets the null check below show that this Back gave none.
        ShadowToast.reset();
        back(main);
        ShadowLooper.idleMainLooper();
        // Idling the main looper runs the dismissal that Back posted, so the popup is closed when
        // checked.
        assertFalse(LoadingPopup.getInstance().isShowing());
        assertNull(ShadowToast.getLatestToast());

        back(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // expectExit runs the second press and reports that it ended in the app's exit.
        assertTrue(AppHost.expectExit(() -> back(main)));
        assertTrue(main.isFinishing());
    }

    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
