/*
 * Opens an SDD page screen over a main screen and checks three things: that it follows the soft
 * keyboard, that it answers a permission query from the page, and that it reports an unavailable
 * app with a toast. It then checks that the back key is still handled while no web page could be
 * attached. The helpers open, view, nativeCall and call come from PageScript. AppHost.until polls
 * a lambda until it answers non-null or the time runs out.
 */
package com.solsator.base.activity;

import static app.jsbridge.PageScript.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;

import app.jsbridge.PooledWebView;
import app.jsbridge.WebViewPool;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SDDActivityTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    // One start per JVM (a second startToMain would meet the first one's singletons): one test.
    @Test
    public void keyboardResizesThePagePermissionsAnswerUnavailableAppToastsAndBackWaitsForNoPage() {
        MainActivity main = AppHost.startToMain();
        ActivityController<SDDActivity> page = open(main, 10001);
        SDDActivity sdd = page.get();
        PooledWebView v = view(page);

        // The soft keyboard opens (the visible frame loses 300 px), then closes.
        View decor = sdd.getWindow().getDecorView();
        ShadowDisplay display = Shadow.extract(ShadowDisplay.getDefaultDisplay());
        // The first layout pass runs at full height, so the screen has a baseline before the frame
        // shrinks.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        display.setHeight(sdd.screenHeight - 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // The page is told the new visible height as a string: with a screenHeight of 1920 it gets
        // "1620", and the WebView is resized to the same 1620.
        assertEquals("" + (sdd.screenHeight - 300), nativeCall(v, "sdd_nevent$keyboard_show"));
        assertEquals(sdd.screenHeight - 300, v.getWebView().getLayoutParams().height);
        display.setHeight(sdd.screenHeight);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("" + sdd.screenHeight, nativeCall(v, "sdd_nevent$keyboard_hide"));
        assertEquals(sdd.screenHeight, v.getWebView().getLayoutParams().height);

        // "0": none of them lacks
        assertEquals("0", call(v, "event_lacks_permissions", "permissions", "[\"android.permission.INTERNET\"]")[1]);

        SDDActivity.openIndexPage(main, 10014);
        // The lambda answers null until the toast has been shown, so a non-null result means the
        // toast appeared within 5000 ms.
        assertNotNull(AppHost.until(5000, () -> ShadowToast.showedToast("日期计算当前不可用") ? true : null));

        // with every pooled view in use the page waits for a template; back meanwhile goes to the
        // screen itself
        while (WebViewPool.getInstance().acquire() != null) {
        }
        Intent intent = new Intent(main, SDDActivity.class).putExtra("app_id", "10002").putExtra("page_name", "index.sdd");
        SDDActivity waiting = Robolectric.buildActivity(SDDActivity.class, intent).create().get();
        assertNull(waiting.webPage);
        // A true result means the screen consumed the back key itself, even though webPage is
        // still null.
        assertTrue(waiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
