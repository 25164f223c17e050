package app.jsbridge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solsator.base.activity.SDDActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

import app.util.Base64Util;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

/** The page's script on this machine: sends what the bundled template sends and reads the app's answers. */
public class PageScript {
    /**
     * Counts calls across the JVM, so each call waits for a callback with its own id.
     */
    private static int requestId;

    public static ShadowWebViewEngine engine(PooledWebView view) {
        return Shadow.extract(view.getWebView());
    }

    /** window.android.postMessage("sdd://action?key=base64&..."). */
    public static void post(PooledWebView view, String action, String... kv) {
        StringBuilder url = new StringBuilder("sdd://" + action + "?");
        for (int i = 0; i < kv.length; i += 2) {
            url.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(Base64Util.encode(kv[i + 1]));
        }
        try {
            engine(view).callJavascriptInterface("android", "postMessage", url.toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** sdd.event(type, params). */
    public static void event(PooledWebView view, String type, String... kv) {
        String[] all = new String[kv.length + 2];
        all[0] = "eventType";
        all[1] = type;
        System.arraycopy(kv, 0, all, 2, kv.length);
        post(view, "webview_event", all);
    }

    /** sdd.event(type, params, cb): the code and decoded data of its JSBridge_callback. */
    public static String[] call(PooledWebView view, String type, String... kv) {
        String rid = "" + ++requestId;
        String[] all = new String[kv.length + 4];
        System.arraycopy(new String[]{"callback", "sdd", "request_id", rid}, 0, all, 0, 4);
        System.arraycopy(kv, 0, all, 4, kv.length);
        event(view, type, all);
        // The prefix includes the opening quote of the third argument, so id 1 cannot match a
        // callback for id 12.
        String js = AppHost.until(10000, () -> last(view, "JSBridge_callback('sdd','" + rid + "','"));
        assertNotNull(type + " answered", js);
        // Splitting JSBridge_callback('sdd','7','0','<b64>') on quotes puts the code at index 5
        // and the Base64 data at index 7; Base64 never contains a quote.
        String[] parts = js.split("'");
        return new String[]{parts[5], Base64Util.decode(parts[7])};
    }

    public static String last(PooledWebView view, String prefix) {
        List<String> scripts = engine(view).getScripts();
        // Scans from the newest script, so the latest match wins.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).startsWith(prefix)) return scripts.get(i);
        }
        return null;
    }

    /** The decoded body of the last native_call(type, body), or null. */
    public static String nativeCall(PooledWebView view, String type) {
        String js = last(view, "native_call('" + type + "','");
        // In native_call('type','<b64>'), index 3 of the split is the Base64 body.
        return js == null ? null : Base64Util.decode(js.split("'")[3]);
    }

    /** Plays the mini_app_mounted of the page SDDActivity preloads and opens the screen that starts. */
    public static ActivityController<SDDActivity> mount(Activity from) {
        // Waits until a preload exists and has been injected with its mini app before the mounted
        // event is sent to it.
        PooledWebView view = AppHost.until(10000, () -> SDDActivity.pendingPreload != null
                && last(SDDActivity.pendingPreload, "inject_mini_app(") != null ? SDDActivity.pendingPreload : null);
        assertNotNull("page preloaded", view);
        event(view, "mini_app_mounted");
        Intent intent = AppHost.until(5000, () -> shadowOf(from).peekNextStartedActivity());
        assertNotNull("SDDActivity started", AppHost.started(from, SDDActivity.class));
        ActivityController<SDDActivity> page = Robolectric.buildActivity(SDDActivity.class, intent).setup();
        // Called by hand, since the controller's setup does not reach it.
        page.get().onEnterAnimationComplete();
        assertSame("the preloaded page, from the cache", view, page.get().webPage.getHost());
        return page;
    }

    /** A page opened as the index's cards open one. */
    public static ActivityController<SDDActivity> open(Activity from, int appId) {
        SDDActivity.openIndexPage(from, appId);
        return mount(from);
    }

    public static PooledWebView view(ActivityController<SDDActivity> page) {
        return page.get().webPage.getHost();
    }
}
