/*
 * Follows a view link through the splash to MainActivity and on to the mini app page it names. The
 * splash turns the link's query into extras for MainActivity, and MainActivity preloads a pooled
 * view. The test then plays the page's mount message on that view. The SDDActivity that
 * MainActivity starts next takes over the same view, with the link's app, page and data.
 */
package com.solsator.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import app.jsbridge.PooledWebView;
import app.util.Base64Util;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void openMiniAppLinkOpensThatPageWithItsData() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("solsator://calc/openminiapp?id=10005&page_name=index&data=from-link"));
        // Runs the splash with the link and returns the intent it starts for MainActivity. The
        // link has an id, a page name and data in its query.
        Intent main = UpgradeTest.startSplash(link, true, MainActivity.class);
        assertNotNull(main);
        // Not a first install, but a start from a link asks for no upgrade.
        assertFalse(AppHost.server.requests().stream().anyMatch(r -> r.endsWith(" /api/appver")));
        assertEquals("10005", main.getStringExtra("deeplink_miniapp"));
        // The page name index gets the .sdd extension added.
        assertEquals("index.sdd", main.getStringExtra("deeplink_page_name"));
        assertEquals("from-link", main.getStringExtra("deeplink_miniapp_data"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The preloaded view appears later, so until waits for SDDActivity.pendingPreload to be
        // set.
        PooledWebView preload = AppHost.until(10000, () -> SDDActivity.pendingPreload);
        assertNotNull(preload);
        // The page's script reports it has mounted, as the template does.
        ((ShadowWebViewEngine) Shadow.extract(preload.getWebView())).callJavascriptInterface("android", "postMessage",
                "sdd://webview_event?eventType=" + Base64Util.encode("mini_app_mounted"));
        Intent page = AppHost.until(10000, () -> AppHost.started(activity, SDDActivity.class));
        assertNotNull(page);
        SDDActivity sdd = Robolectric.buildActivity(SDDActivity.class, page).setup().get();
        assertEquals(10005, sdd.webPage.appId);
        // The page path joins the package folder, the app id and the page file.
        assertEquals("sdd_p_202406010000/10005/index.sdd", sdd.webPage.getPagePath());
        // The data reaches the page Base64-encoded.
        assertEquals(Base64Util.encode("from-link"), sdd.webPage.pageQuery);
        // The page uses the preloaded WebView rather than a new one.
        assertEquals(preload.getWebView(), sdd.webPage.getWebView());
    }
}
