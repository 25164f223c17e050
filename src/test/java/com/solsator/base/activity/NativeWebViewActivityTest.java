/*
 * Opens NativeWebViewActivity in three ways and checks what its WebView loads. The first link in
 * the splash's agreement dialog loads an asset page by base URL. An open-link event loads a remote
 * URL, and a failure of that URL, but not of an image, turns into an error page with a back link.
 * A local link posted from a tab's page loads the file from the installed package. In each case
 * the activity is built from the intent the previous activity started, and the shadow engine plays
 * the page's script calls.
 */
package com.solsator.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solsator.base.R;
import com.solsator.base.component.SDDURLSpan;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import app.database.ResourceLoader;
import app.index.fragment.MiniAppFragment;
import app.jsbridge.action.event.NativeEventRegistry;
import app.miniapp.MiniAppRepository;
import app.util.Base64Util;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class NativeWebViewActivityTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void agreementLinkOpensItsPageFromAssetsAndBackClosesIt() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView content = AppHost.until(5000, () -> AppHost.dialog("服务协议和隐私政策")).findViewById(R.id.sdd_dialog_content);
        SDDURLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), SDDURLSpan.class);
        // Clicking the span starts NativeWebViewActivity, which the next line finds among the
        // splash's started intents.
        links[0].onClick(content);

        Intent intent = AppHost.started(splash, NativeWebViewActivity.class);
        NativeWebViewActivity page = Robolectric.buildActivity(NativeWebViewActivity.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page.web_view).getLastLoadDataWithBaseURL();
        assertEquals("web_sdd/agreement/user_agreement.html", loaded.baseUrl);
        // The loaded data is the asset's own text, and the base URL doubles as its asset path.
        assertEquals(new String(page.getAssets().open(loaded.baseUrl).readAllBytes()), loaded.data);

        ShadowWebViewEngine engine = Shadow.extract(page.web_view);
        // The page's back() call through the android interface closes the activity.
        engine.callJavascriptInterface("android", "back");
        assertTrue(page.isFinishing());
    }

    @Test
    public void loadErrorShowsPageWithBackLink() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String link = "https://www.appsite.example/gone.html";
        // Calls the event handler directly with a null first argument and a map holding the link.
        NativeEventRegistry.lookup("event_open_link").handle(null, Collections.singletonMap("link", link));
        NativeWebViewActivity page = Robolectric.buildActivity(NativeWebViewActivity.class,
                AppHost.started(splash, NativeWebViewActivity.class)).setup().get();
        assertEquals(link, shadowOf(page.web_view).getLastLoadedUrl());

        // an image of the page that fails leaves the page as it is
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        shadowOf(page.web_view).getWebViewClient().onReceivedError(page.web_view, image, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            public CharSequence getDescription() {
                return "net::ERR_FILE_NOT_FOUND";
            }
        });
        // No data was loaded, so the failing image left the page as it was.
        assertNull(shadowOf(page.web_view).getLastLoadData());

        ShadowWebViewEngine engine = Shadow.extract(page.web_view);
        // A failure of the page's own URL replaces it with an error page. The page has a heading
        // that calls android.back() and shows the error description in brackets.
        engine.reportError(link, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED");
        String html = shadowOf(page.web_view).getLastLoadData().data;
        assertTrue(html, html.contains("<h3 onclick='android.back();'>返回</h3>"));
        assertTrue(html, html.contains("(net::ERR_NAME_NOT_RESOLVED)"));
    }

    @Test
    public void miniAppLinkOpensLocalPageFromInstalledPackage() throws Exception {
        MainActivity main = AppHost.startToMain();
        // The path is relative to the web dir: the package folder, app 10001 and its index page.
        String path = MiniAppRepository.getInstance().getPackageTime() + "/10001/index.sdd";
        MiniAppFragment tab = (MiniAppFragment) main.fragments.get(1);
        WebView tabPage = AppHost.until(5000, () -> tab.loader == null ? null : tab.loader.getWebView());
        ((ShadowWebViewEngine) Shadow.extract(tabPage)).callJavascriptInterface("android", "postMessage",
                "sdd://webview_event?eventType=" + Base64Util.encode("event_open_link") + "&link=" + Base64Util.encode("local://" + path));

        NativeWebViewActivity page = Robolectric.buildActivity(NativeWebViewActivity.class,
                AppHost.started(main, NativeWebViewActivity.class)).setup().get();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page.web_view).getLastLoadDataWithBaseURL();
        assertEquals(path, loaded.baseUrl);
        // The loaded data is the file's text read from the web dir, with the relative path as the
        // base URL.
        assertEquals(new String(Files.readAllBytes(new File(ResourceLoader.getInstance().getWebDir(), path).toPath())), loaded.data);
    }
}
