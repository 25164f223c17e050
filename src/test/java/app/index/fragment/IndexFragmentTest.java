package app.index.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.solsator.base.R;
import com.solsator.base.activity.MainActivity;
import com.solsator.base.activity.NativeWebViewActivity;
import com.solsator.base.activity.SDDActivity;
import com.solsator.base.component.SDDURLSpan;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.card.holder.AdViewHolder;
import app.card.holder.CardListHolder;
import app.card.holder.ListStyle1ViewHolder;
import app.card.holder.ListStyle2ViewHolder;
import app.card.holder.MiniAppHolder;
import app.card.holder.SearchViewHolder;
import app.card.holder.TextViewHolder;
import app.card.holder.WebViewHolder;
import app.card.model.BaseItem;
import app.jsbridge.PooledWebView;
import app.util.Base64Util;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

/** The index tab's cards, title line, logo and feature poster, on the app started from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class IndexFragmentTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    static IndexFragment index(MainActivity main) {
        return (IndexFragment) main.getSupportFragmentManager().getFragments().get(0);
    }

    static int position(MainActivity main, int gid) {
        List<BaseItem> items = index(main).indexAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == gid) {
                return i;
            }
        }
        return -1;
    }

    /** The holder that shows the group with id gid (0: the footer), scrolled into view. */
    static <T> T card(MainActivity main, int gid, Class<T> type) {
        RecyclerView list = main.findViewById(R.id.index_recyclerView);
        int position = position(main, gid);
        list.scrollToPosition(position);
        return row(list, position, type);
    }

    static <T> T row(RecyclerView rows, int position, Class<T> type) {
        return AppHost.until(5000, () -> type.isInstance(rows.findViewHolderForAdapterPosition(position))
                ? type.cast(rows.findViewHolderForAdapterPosition(position)) : null);
    }

    /** The web view of tab 1's page (55555), which the index asks for its title and poster. */
    static WebView tabPage(MainActivity main) {
        return ((MiniAppFragment) main.getSupportFragmentManager().getFragments().get(1)).getPooledWebView().getWebView();
    }

    static ShadowWebViewEngine engine(WebView view) {
        return Shadow.extract(view);
    }

    /** Sends a webview_event from the page in view, as the template's sdd.event does. */
    static void pageEvent(WebView view, String... keyValues) throws Exception {
        StringBuilder url = new StringBuilder("sdd://webview_event?");
        for (int i = 0; i < keyValues.length; i += 2) {
            url.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(Base64Util.encode(keyValues[i + 1]));
        }
        engine(view).callJavascriptInterface("android", "postMessage", url.toString());
    }

    /** The SDDActivity intent a tap led to: straight, or once the preloaded page reports its mount. */
    static Intent opened(MainActivity main) throws Exception {
        Object seen = AppHost.until(10000, () -> {
            Intent page = AppHost.started(main, SDDActivity.class);
            PooledWebView p = SDDActivity.pendingPreload;
            return page != null ? page : p != null && engine(p.getWebView()).getScripts().toString().contains("inject_mini_app") ? p : null;
        });
        if (seen instanceof PooledWebView) {
            pageEvent(((PooledWebView) seen).getWebView(), "eventType", "mini_app_mounted");
            return AppHost.until(10000, () -> AppHost.started(main, SDDActivity.class));
        }
        return (Intent) seen;
    }

    /** The user comes back to the index from the opened page. */
    static void back(MainActivity main) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    // One start per JVM (a second startToMain in a class meets the first one's singletons), so the
    // cards, the title line, the logo and the poster are taken in turn on one started app.
    @Test
    public void eachCardShowsThePackageAndEachTapReachesItsTarget() throws Exception {
        MainActivity main = AppHost.startToMain();

        // Logo: pulses until tapped; the tap reaches the customer-service chat (WeChat is not
        // installed here, which openCustomerServiceChat tells the user) and the pulse stays off.
        ImageView logo = index(main).brandImageView;
        assertNotNull(logo.getAnimation());
        logo.performClick();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        // Card 70: shortcut slots, then the rotating hint: first the package's mini app that has no
        // index entry, which switches to tab 1 and hands the text to its page.
        SearchViewHolder search = card(main, 1, SearchViewHolder.class);
        TextView hint = search.itemView.findViewById(R.id.search_text_view);
        assertNotNull(AppHost.until(21000, () -> "汇率换算".equals(hint.getText().toString()) ? hint : null));
        hint.performClick();
        AppHost.until(300, () -> null);
        assertEquals(1, main.tabLayout.getSelectedTabPosition());
        assertTrue(engine(tabPage(main)).getScripts().contains("native_call('search_text_click','"
                + Base64Util.encode("{\"search_text\":\"汇率换算\",\"ext\":\"\"}") + "')"));
        main.selectTab(0);
        AppHost.until(300, () -> null);
        assertNull(logo.getAnimation());
        TextView slot = search.itemView.findViewById(R.id.title_text_view3);
        assertEquals("折扣计算", slot.getText().toString());
        slot.performClick();
        assertEquals("10003", opened(main).getStringExtra("app_id"));
        back(main);

        // Card 10.
        MiniAppHolder app = card(main, 2, MiniAppHolder.class);
        assertEquals("房贷计算", app.titleView.getText().toString());
        assertEquals("等额本息月供", app.descView.getText().toString());
        assertNotNull(AppHost.until(5000, () -> app.bigImageView.getDrawable()));
        assertNotNull(AppHost.until(5000, () -> app.iconView.getDrawable()));
        app.openButton.performClick();
        assertEquals("10005", opened(main).getStringExtra("app_id"));
        back(main);

        // Cards 20 (rows with name and description) and 30 (icons with names).
        CardListHolder tools = card(main, 3, CardListHolder.class);
        assertEquals("常用工具", tools.titleView.getText().toString());
        assertEquals(4, tools.adapter.getItemCount());
        ListStyle1ViewHolder unit = row(tools.recyclerView, 1, ListStyle1ViewHolder.class);
        assertEquals("单位换算", unit.titleView.getText().toString());
        assertEquals("长度与重量换算", unit.descView.getText().toString());
        unit.openButton.performClick();
        assertEquals("10002", opened(main).getStringExtra("app_id"));
        back(main);
        CardListHolder all = card(main, 4, CardListHolder.class);
        assertEquals(5, all.adapter.getItemCount());
        ListStyle2ViewHolder loan = row(all.recyclerView, 4, ListStyle2ViewHolder.class);
        assertEquals("房贷计算", loan.titleView.getText().toString());
        loan.iconView.performClick();
        assertEquals("10005", opened(main).getStringExtra("app_id"));
        back(main);

        // Card 70 again: a configured text opens its app with the text as the page's data.
        assertNotNull(AppHost.until(21000, () -> "房贷月供怎么算".equals(hint.getText().toString()) ? hint : null));
        hint.performClick();
        Intent searched = opened(main);
        assertEquals("10005", searched.getStringExtra("app_id"));
        assertEquals("{\"search_text\":\"房贷月供怎么算\",\"ext\":\"\"}", searched.getStringExtra("webview_params"));
        back(main);

        // Card 40: the image comes from the server; the close text removes the card.
        AdViewHolder ad = card(main, 5, AdViewHolder.class);
        assertEquals("房贷利率更新", ad.titleView.getText().toString());
        assertEquals("用最新利率算一算月供", ad.descView.getText().toString());
        assertNotNull(AppHost.until(10000, () -> ad.imageView.getDrawable()));
        assertTrue(AppHost.server.requests().toString().contains("/img/card40_banner.png"));
        ad.tipsView.performClick();
        assertTrue(index(main).indexAdapter.getItems().stream().noneMatch(i -> i.getType() == 40));

        // Card 60 loads its page once (state 2: finished), and card 900 ends the list.
        WebViewHolder web = card(main, 6, WebViewHolder.class);
        assertEquals(2, (int) AppHost.until(3000, () -> ((AtomicInteger) web.webView.getTag()).get() == 2 ? 2 : null));
        assertEquals("https://www.baidu.com/", engine(web.webView).getLastLoadedUrl());
        TextViewHolder footer = card(main, 0, TextViewHolder.class);
        assertEquals(index(main).indexAdapter.getItemCount() - 1, footer.getAdapterPosition());
        assertEquals("我也是有底线的", ((TextView) footer.itemView.findViewById(R.id.text)).getText().toString());

        // Title line: empty until tab 1's page answers get_title_html; its links open an app or an
        // agreement's page.
        TextView title = index(main).solarDateTipsView;
        assertEquals("", title.getText().toString());
        AtomicInteger titled = new AtomicInteger();
        title.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                titled.incrementAndGet();
            }
        });
        WebView page = tabPage(main);
        assertTrue(engine(page).getScripts().contains("get_title_html()"));
        pageEvent(page, "eventType", "event_get_title_html", "ext", "6月1日 <a href=\"sdd://open_mini_app?id=10004\">日期计算</a>"
                + " <a href=\"sdd://open_protocol?name=user_agreement\">协议</a>");
        assertNotNull(AppHost.until(3000, () -> title.getText().toString().startsWith("6月1日 日期计算") ? title : null));
        ShadowLooper.idleMainLooper();
        assertEquals(1, titled.get()); // once, however often the index has resumed
        SDDURLSpan[] links = ((Spanned) title.getText()).getSpans(0, title.length(), SDDURLSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(title);
        assertEquals("localassets://web_sdd/agreement/user_agreement.html",
                AppHost.started(main, NativeWebViewActivity.class).getStringExtra("url"));
        links[0].onClick(title);
        assertEquals("10004", opened(main).getStringExtra("app_id"));
        back(main);

        // Feature poster: shown once per id; a tap on it opens its app.
        assertTrue(engine(page).getScripts().contains("get_feature_poster()"));
        String poster = "{\"id\":\"7\",\"poster_file\":\"feature_7.webp\",\"miniapp_id\":10005}";
        pageEvent(page, "eventType", "event_get_feature_poster", "feature_poster_info", poster);
        Dialog dialog = AppHost.until(3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null);
        ImageView image = dialog.findViewById(R.id.poster_image_view);
        assertNotNull(AppHost.until(5000, () -> image.getDrawable()));
        dialog.findViewById(R.id.poster_dialog_close).performClick();
        assertFalse(dialog.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        pageEvent(page, "eventType", "event_get_feature_poster", "feature_poster_info", poster);
        ShadowLooper.idleMainLooper();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        pageEvent(page, "eventType", "event_get_feature_poster", "feature_poster_info", poster.replace("\"7\"", "\"8\""));
        ShadowLooper.idleMainLooper();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.poster_image_view).performClick();
        assertEquals("10005", opened(main).getStringExtra("app_id"));

        // A search card taken off the window stops its hint timer.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SearchViewHolder spare = (SearchViewHolder) index(main).indexAdapter.onCreateViewHolder(main.findViewById(R.id.index_recyclerView), 70);
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        content.addView(spare.itemView);
        content.removeView(spare.itemView);
        timer.join(3000);
        assertFalse(timer.isAlive());
    }
}
