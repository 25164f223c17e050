/*
 * Checks PageClient in NativeWebViewActivity pages launched from a mini app tab. A script named in
 * the launch event is fetched and run when it comes from the expected host. For the other host
 * shown, an empty script runs and no request is made. A second test checks that readStream decodes
 * UTF-8 without breaking multibyte characters.
 */
package com.solsator.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import app.index.fragment.MiniAppFragment;
import app.util.Base64Util;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class PageClientTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    /** The page a mini app page opens with event_launch_nativewebview, once the script at rjs was handled. */
    private static ShadowWebViewEngine launch(MainActivity main, String url, String rjs) throws Exception {
        MiniAppFragment tab = (MiniAppFragment) main.fragments.get(1);
        WebView tabPage = AppHost.until(5000, () -> tab.loader == null ? null : tab.loader.getWebView());
        ((ShadowWebViewEngine) Shadow.extract(tabPage)).callJavascriptInterface("android", "postMessage",
                "sdd://webview_event?eventType=" + Base64Util.encode("event_launch_nativewebview") + "&url=" + Base64Util.encode(url)
                        + "&filter_url=" + Base64Util.encode(url) + "&rjs=" + Base64Util.encode(rjs));
        NativeWebViewActivity page = Robolectric.buildActivity(NativeWebViewActivity.class,
                AppHost.started(main, NativeWebViewActivity.class)).setup().get();
        ShadowWebViewEngine engine = Shadow.extract(page.web_view);
        assertEquals(url, engine.getLastLoadedUrl());
        // Allows up to 15000 for the first script, since it may first be fetched from the stub
        // server.
        return AppHost.until(15000, () -> engine.getScripts().isEmpty() ? null : engine);
    }

    @Test
    public void filterUrlRunsScriptFromTrustedHostOnlyAndRefusesOtherHosts() throws Exception {
        MainActivity main = AppHost.startToMain();
        String script = new String(Files.readAllBytes(new File("stubs/server/files/js/page_tools.js").toPath()));
        ShadowWebViewEngine trusted = launch(main, "https://www.appsite.example/tools.html",
                "https://www.appsite.example/js/page_tools.js");
        // The text of the stub server's file is run once, exactly as served.
        assertEquals(Collections.singletonList(script), trusted.getScripts());

        ShadowWebViewEngine refused = launch(main, "https://ai.appsite.example/tools.html",
                "https://untrusted.appsite.example/js/page_tools.js");
        // For the other host an empty string runs in place of the script, and the request log
        // below shows that the host was never contacted.
        assertEquals(Collections.singletonList(""), refused.getScripts());
        List<String> requests = AppHost.server.requests();
        assertTrue(requests.toString(), requests.contains("GET www.appsite.example /js/page_tools.js"));
        assertFalse(requests.toString(), requests.toString().contains("untrusted.appsite.example"));
    }

    @Test
    public void readStreamKeepsCharactersThatStraddleItsReads() {
        // Each 算 takes three bytes in UTF-8, so 400 of them make 1200 bytes and a read boundary
        // can fall inside a character. The string must still come back unchanged.
        String script = "var t = '" + "算".repeat(400) + "';";
        assertEquals(script, new PageClient(null).readStream(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8))));
    }
}
