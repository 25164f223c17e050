/*
 * Starts the app once and walks one long scenario through mini app pages. For each tab, the pooled
 * view gets the app injected, receives the mount event and is then placed in the tab's root view.
 * A page in SDDActivity is then checked for what the shadow engine serves: template assets, remote
 * scripts matched by md5, the app's own files, and a page file parsed into parts. Last come volume
 * changes reaching the page, Back and navigate_back closing it, the pause that releases its view,
 * and a page that waits for a template while the pool is empty.
 */
package app.miniapp;

import static app.jsbridge.PageScript.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

import com.solsator.base.activity.MainActivity;
import com.solsator.base.activity.SDDActivity;
import com.solsator.base.miniapp.MiniAppInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.index.fragment.MiniAppFragment;
import app.jsbridge.PooledWebView;
import app.jsbridge.WebViewPool;
import app.util.Md5Util;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class MiniAppPageTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    /**
     * Checks the response's MIME type and returns its body decoded as UTF-8, so callers can search
     * the text.
     */
    static String served(WebResourceResponse response, String mime) throws Exception {
        assertEquals(mime, response.getMimeType());
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    // One start per JVM (a second startToMain would meet the first one's singletons): one test.
    @Test
    public void pagesShowInTabsAndSddActivityAreServedAndAnswerVolumeBackAndExit() throws Exception {
        MainActivity main = AppHost.startToMain();
        for (int tab = 1; tab <= 2; tab++) {
            MiniAppFragment fragment = (MiniAppFragment) main.fragments.get(tab);
            PooledWebView v = AppHost.until(10000, () -> fragment.loader == null ? null : fragment.loader.getHost());
            // The host script must already have called inject_mini_app. The test then sends the
            // mount event and waits for the view to be attached under the fragment's root view.
            assertNotNull(last(v, "inject_mini_app("));
            event(v, "mini_app_mounted");
            assertSame(fragment.rootView, AppHost.until(2000, () -> v.getWebView().getParent()));
        }
        ActivityController<SDDActivity> page = open(main, 10005);
        SDDActivity sdd = page.get();
        PooledWebView v = view(page);
        assertSame(sdd.container, v.getWebView().getParent());

        ShadowWebViewEngine e = engine(v);
        String template = served(e.getLastPage(), "text/HTML");
        assertTrue(template.contains("function inject_mini_app("));
        // base is the page URL up to the template's file name, so asset paths below resolve
        // relative to the template's folder.
        String base = PooledWebView.getUrl(v).substring(0, PooledWebView.getUrl(v).indexOf("mini_app_template.html"));
        assertTrue(served(e.request(base + "assets/img/loan.svg"), "image/svg+xml").contains("<svg"));
        assertTrue(served(e.request(base + "assets/css/page.css"), "text/css").contains(".page .out"));
        assertTrue(served(e.request(base + "assets/js/tools.js"), "text/javascript").contains("sdd_tools"));
        // A wasm file begins with the bytes \0asm, so the decoded text starts with them.
        assertTrue(served(e.request(base + "assets/wasm/calc.wasm"), "application/wasm").startsWith("\0asm"));
        String script = new String(Files.readAllBytes(Paths.get("stubs/server/files/js/page_tools.js")), StandardCharsets.UTF_8);
        String remote = "http://openfile.appsite.example/js/page_tools.js?load_method=remote&protocol=https&md5=";
        // A remote script is served only when its md5 parameter matches the content. With the real
        // hash it is fetched from the stub server and arrives unchanged. A wrong hash ("0") or no
        // md5 at all gives null.
        assertEquals(script, served(e.request(remote + Md5Util.md5(script)), "text/javascript"));
        assertTrue(AppHost.server.requests().contains("GET openfile.appsite.example /js/page_tools.js"));
        assertNull(e.request(remote + "0"));
        assertNull(e.request(remote.replace("&md5=", "")));
        // the app's own files: a name with capitals, and a script its package leaves unencrypted
        String dir = sdd.webPage.appInfo.getPath() + "/" + sdd.webPage.version + "/";
        String web = app.database.ResourceLoader.getInstance().getWebDir() + "/";
        Files.write(Paths.get(web + dir + "Logo.svg"), "<svg/>".getBytes());
        assertEquals("<svg/>", served(e.request(base + "Logo.svg"), "image/svg+xml"));
        Files.write(Paths.get(web + dir + "plain.js"), "var p=1;".getBytes());
        MiniAppRepository.getInstance().encryptExcludeList.add(sdd.webPage.version + "/plain.js");
        assertEquals("var p=1;", served(e.request(base + "plain.js"), "text/javascript"));
        // a page file with no DTD declaring its ids
        String sddFile = "<sdd><template id=\"sdd_htmlcode\">h</template><style id=\"sdd_css\">c</style><script id=\"sdd_script\">s</script></sdd>";
        Files.write(Paths.get(web + dir + "plain.sdd"), sddFile.getBytes());
        MiniAppInfo info = new MiniAppInfo();
        // Registers app 77777 from a JSON array whose last entry maps plain to the md5 of the page
        // file written above.
        info.parseFromJson(new JSONObject().put("77777", new JSONArray().put("").put("").put("").put("").put(0).put("{}")
                .put("").put("").put("").put("{\"plain\":\"" + Md5Util.md5(sddFile) + "\"}")));
        MiniAppRepository.getInstance().miniAppsById.put(77777, info);
        MiniAppPageParser parser = new MiniAppPageParser(77777, "plain.sdd");
        parser.parse(dir + "plain.sdd");
        // The parser takes the sdd_htmlcode, sdd_css and sdd_script elements by id, so joining
        // html, css and script gives "hcs".
        assertEquals("hcs", parser.getHtml() + parser.getCss() + parser.getScript());
        // a pooled view serves the template's own requests
        ShadowWebViewEngine pooled = engine(WebViewPool.getInstance().pool.get(0));
        assertTrue(served(pooled.request(base + "sdd_compatible.css"), "text/css").length() > 0);
        assertTrue(served(pooled.request(base + "assets/js/tools.js"), "text/javascript").contains("sdd_tools"));

        AudioManager audio = sdd.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        sdd.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        // The page gets the volume as a percent of the stream's maximum, using integer division.
        // If the maximum were 15, then 300 / 15 would give "20".
        String percent = "" + 300 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The broadcast is handled later, so the test waits until the changeVolume call seen by
        // the page carries that percent.
        assertEquals(percent, AppHost.until(2000, () -> percent.equals(nativeCall(v, "changeVolume")) ? percent : null));
        // Back goes to the page; the template's own handler for it sends navigate_back, played here
        // as the page sends it, and that closes the page
        sdd.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back reaches the page as a key_back call with an empty argument, and the activity does
        // not finish by itself.
        assertEquals("", AppHost.until(2000, () -> nativeCall(v, "sdd_nevent$key_back")));
        assertFalse(sdd.isFinishing());
        assertTrue(template.contains("'sdd_nevent$key_back': function () { sdd.post('open_webview', {route_type: 'navigate_back'}); }"));
        post(v, "open_webview", "route_type", "navigate_back");
        assertTrue(sdd.isFinishing());
        // the finishing pause tells the page, then gives the used view back to the pool (destroyed)
        java.util.List<String> scripts = e.getScripts();
        page.pause();
        // exit_page() is the last script run on the engine before the view is released.
        assertEquals("exit_page()", scripts.get(scripts.size() - 1));
        assertTrue(v.isDestroyed());

        // with every pooled view in use, a page opened from its intent waits for the next template
        while (WebViewPool.getInstance().acquire() != null) {
        }
        Intent intent = new Intent(main, SDDActivity.class).putExtra("app_id", "10002").putExtra("page_name", "index.sdd");
        SDDActivity waiting = Robolectric.buildActivity(SDDActivity.class, intent).setup().get();
        // The test waits for webPage to be set, then sends the mount event to its host and waits
        // for the view to be attached.
        MiniAppView later = AppHost.until(10000, () -> waiting.webPage);
        event(later.getHost(), "mini_app_mounted");
        assertSame(waiting.container, AppHost.until(2000, () -> later.getWebView().getParent()));
    }
}
