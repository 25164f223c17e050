/*
 * Sends one page event after another from the page of app 10001 and checks each answer and its
 * effect on the app. The events cover storage on tb_sys_user_setting, user info and logout in
 * preferences, the clipboard, shared preferences, the main tab bar and the app list. They also
 * cover store rating, permissions, the keyboard, remote requests, and the save and WeChat-group
 * events. All events share one main screen and one page, so later checks see the state earlier
 * ones leave, such as the row for k.
 */
package app.jsbridge;

import static app.jsbridge.PageScript.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solsator.base.activity.MainActivity;
import com.solsator.base.activity.SDDActivity;
import com.solsator.base.manager.KSC;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.index.fragment.MiniAppFragment;
import app.util.PermissionChecker;
import app.util.Base64Util;
import app.util.PrefsHelper;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    // One start per JVM (a second startToMain would meet the first one's singletons): one test, a
    // group of events a paragraph.
    @Test
    public void eachNativeEventGetsItsEffectAndAnswer() throws Exception {
        MainActivity main = AppHost.startToMain();
        ActivityController<SDDActivity> page = open(main, 10001);
        Activity a = page.get();
        PooledWebView v = view(page);

        String table = "\"table\":\"tb_sys_user_setting\"";
        String where = ",\"condition\":\"setting_key=?\",\"conditionargs\":[\"k\"]";
        // Insert answers a JSON array of the new row ids, for example [1].
        assertTrue(call(v, "storage", "action", "insert", "storage_params", "[{" + table + ",\"params\":{\"setting_key\":\"k\",\"setting_value\":\"v1\"}}]")[1].matches("\\[\\d+\\]"));
        // Update answers the affected rows per statement index: statement 0 changed 1 row.
        assertEquals("{\"0\":1}", call(v, "storage", "action", "update", "storage_params", "[{" + table + ",\"params\":{\"setting_value\":\"v2\"}" + where + "}]")[1]);
        assertTrue(call(v, "storage", "action", "select", "storage_params", "{" + table + where + "}")[1].contains("\"setting_value\":\"v2\""));
        // The update part matches no row for k2, so number_rows_affected is 0, and the insert part
        // runs and reports its increment_id.
        String upsert = call(v, "storage", "action", "insertOrUpdate", "storage_params", "{\"update\":{" + table + ",\"params\":{\"setting_value\":\"v3\"}"
                + where.replace("\"k\"", "\"k2\"") + "},\"insert\":{" + table + ",\"params\":{\"setting_key\":\"k2\",\"setting_value\":\"v3\"}}}")[1];
        assertTrue(upsert, upsert.contains("\"number_rows_affected\":0,\"increment_id\""));
        // Delete answers the count of removed rows; only k matches, so the count is 1.
        assertEquals("1", call(v, "storage", "action", "delete", "storage_params", "{" + table + where + "}")[1]);

        // Only the code is checked here; the stored content is checked through E_G_U_I.
        assertEquals("0", call(v, KSC.E_U_U_I, KSC.G_U_KEY, "{\"ukey\":\"u1\",\"nickname\":\"Ann\"}")[0]);
        assertNotEquals("", PrefsHelper.getString(main, KSC.G_U_KEY, ""));
        assertTrue(call(v, KSC.E_G_U_I)[1].contains("\"nickname\":\"Ann\""));
        // Logout clears that preference and answers a guest user whose ukey is empty.
        String guest = call(v, "event_logout")[1];
        assertEquals("", PrefsHelper.getString(main, KSC.G_U_KEY, ""));
        assertTrue(guest, guest.contains("\"ukey\":\"\""));

        // a message with no query part is answered
        assertEquals("postMessage", engine(v).callJavascriptInterface("android", "postMessage", "sdd://webview_event"));
        // a view destroyed before the interface set from another thread reaches it
        PooledWebView spare = new PooledWebView(a);
        // setJsInterface runs off the main thread, and destroy follows at once. Idling the main
        // looper runs any work still queued after the view is gone, which must not throw.
        Thread t = new Thread(() -> spare.setJsInterface(new com.solsator.base.webview.JSInterface()));
        t.start();
        t.join();
        spare.destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("true", call(v, "event_setclipboard", "clipboardText", "12.5")[1]);
        assertEquals("12.5", call(v, "event_getclipboard")[1]);

        // The value is written to the app's preferences under the given key and read back through
        // the get action.
        assertEquals("true", call(v, "event_shared_preferences", "action", "set", "key", "gpt_order_info", "value", "{\"id\":1}")[1]);
        assertEquals("{\"id\":1}", PrefsHelper.getString(main, "gpt_order_info", ""));
        assertEquals("{\"id\":1}", call(v, "event_shared_preferences", "action", "get", "key", "gpt_order_info")[1]);

        // the 我的 tab's page hides and shows the main tab bar
        MiniAppFragment mine = (MiniAppFragment) main.fragments.get(2);
        // The tab page is reached through its loader's host view rather than v.
        event(mine.loader.getHost(), "event_tabhost", "ext", "hide");
        assertNotNull(AppHost.until(2000, () -> main.tabLayout.getVisibility() == View.GONE ? true : null));
        event(mine.loader.getHost(), "event_tabhost", "ext", "show");
        assertNotNull(AppHost.until(2000, () -> main.tabLayout.getVisibility() == View.VISIBLE ? true : null));

        assertTrue(call(v, "event_get_applist")[1].contains("房贷计算"));

        assertEquals("0", call(v, "event_score")[1]);
        // Scoring answers 0 and opens the store page through a market URI.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().startsWith("market://details"));
        // "1": some are missing
        assertEquals("1", call(v, "event_lacks_permissions", "permissions", "[\"android.permission.CAMERA\"]")[1]);
        event(v, "native_keyboard_show");
        assertNotNull(AppHost.until(2000, () -> shadowOf(a.getSystemService(InputMethodManager.class)).isSoftInputVisible() ? true : null));

        // Code 0 comes with the fetched script text as data.
        String[] file = call(v, "request_remote_url", "url", "https://openfile.appsite.example/js/page_tools.js");
        assertEquals("0", file[0]);
        assertTrue(file[1].contains("page_tools_back"));
        // a POST body reaches the server: the key exchange reads its word order from it
        String body = "{\"pf\":\"page\",\"data\":\"" + Base64Util.encode("{\"o\":\"key\"}") + "\"}";
        String[] posted = call(v, "request_remote_url", "url", "https://api.service.example/api/gk", "method", "POST", "post_data", body);
        assertEquals("0", posted[0]);
        // A 400 with bad out_order shows the body arrived and was read.
        assertTrue(posted[1], posted[1].contains("\"code\":400,\"message\":\"bad out_order\""));
        assertTrue(AppHost.server.requests().contains("POST api.service.example /api/gk"));
        String[] echo = call(v, KSC.E_R_SDD_S, "api_name", "echo", "api_params", "{\"a\":1}");
        assertEquals("200", echo[0]);
        // The echo holds the api_params JSON as an escaped string inside the answer.
        assertTrue(echo[1], echo[1].contains("\\\"a\\\":1"));

        // saving is reached (its work is SaveImageTest's)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.STORAGE_PERMISSIONS);
        // Without a dataurl, save answers -1 even with storage granted.
        assertEquals("-1", call(v, "event_save_img")[0]);
        event(v, "event_invite_wx_group");
        // Inviting to the WeChat group sets the SDD_WX_GROUP_FLAG preference to 1.
        assertEquals(1, PrefsHelper.getInt(a, "SDD_WX_GROUP_FLAG", 0));
    }
}
