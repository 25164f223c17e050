/*
 * Walks open_webview through a refusal, a navigation with a result and a redirect, starting from
 * an index page for app 10001. Each new screen is mounted from the preloaded web view that
 * PageScript.mount waits for. The steps therefore run in this order within one test.
 */
package app.jsbridge;

import static app.jsbridge.PageScript.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solsator.base.activity.SDDActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.util.Base64Util;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class OpenWebviewTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    // One start per JVM (a second startToMain would meet the first one's singletons): one test.
    @Test
    public void openWebviewRefusesNavigatesWithResultAndRedirects() {
        ActivityController<SDDActivity> a = open(AppHost.startToMain(), 10001);
        post(view(a), "open_webview", "app_id", "10014", "page_name", "index.sdd");
        // App 10014 is refused with a toast, and no screen is started.
        assertEquals("日期计算当前不可用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a.get()).peekNextStartedActivity());
        // a webview_event after an open_webview reaches its own action
        assertEquals("true", call(view(a), "event_setclipboard", "clipboardText", "x")[1]);

        // need_result makes the new page report back: set_webview_result stores 42, and
        // navigate_back finishes the page with result code 101.
        post(view(a), "open_webview", "app_id", "10002", "page_name", "index.sdd", "webview_params", "{\"n\":1}", "need_result", "1");
        ActivityController<SDDActivity> b = mount(a.get());
        assertTrue(last(view(b), "inject_mini_app(").endsWith("'" + Base64Util.encode("{\"n\":1}") + "')"));
        event(view(b), "set_webview_result", "result", "42");
        post(view(b), "open_webview", "route_type", "navigate_back");
        assertTrue(b.get().isFinishing());
        assertEquals(101, shadowOf(b.get()).getResultCode());
        // Between two separate controllers Robolectric does not route the result, so it is handed
        // to a by hand, and a then resumes to take it.
        shadowOf(a.get()).receiveResult(b.get().getIntent(), 101, shadowOf(b.get()).getResultIntent());
        a.pause().resume();
        // The result reaches a's page as the body of a refreshpage native_call.
        assertNotNull(AppHost.until(2000, () -> "42".equals(nativeCall(view(a), "sdd_nevent$refreshpage")) ? true : null));

        // as sdd.open(id) sends it without data: an empty webview_params
        post(view(a), "open_webview", "app_id", "10004", "page_name", "index.sdd", "webview_params", "", "route_type", "redirect");
        ActivityController<SDDActivity> c = mount(a.get());
        assertTrue((c.get().getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // 10004 shows the page of the version its v_app_map names
        assertTrue(c.get().webPage.getPagePath().endsWith("/10014/index.sdd"));
    }
}
