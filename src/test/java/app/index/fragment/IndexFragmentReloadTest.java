package app.index.fragment;

import static app.index.fragment.IndexFragmentTest.card;
import static app.index.fragment.IndexFragmentTest.engine;
import static app.index.fragment.IndexFragmentTest.index;
import static app.index.fragment.IndexFragmentTest.pageEvent;
import static app.index.fragment.IndexFragmentTest.position;
import static app.index.fragment.IndexFragmentTest.row;
import static app.index.fragment.IndexFragmentTest.tabPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solsator.base.R;
import com.solsator.base.activity.MainActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.card.holder.CardListHolder;
import app.card.holder.ListStyle2ViewHolder;
import app.card.holder.WebViewHolder;
import app.card.model.CardInfo;
import app.card.model.ItemList;
import app.infra.RecentUseStore;
import stubs.host.AppHost;

/** The web card's retry, and the recent group's reload broadcasts and edit mode, on one started app. */
@RunWith(RobolectricTestRunner.class)
public class IndexFragmentReloadTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    static List<Integer> ids(MainActivity main, int gid) {
        List<Integer> ids = new ArrayList<>();
        for (CardInfo info : ((ItemList) index(main).indexAdapter.getItems().get(position(main, gid))).getItems()) {
            ids.add(info.getId());
        }
        return ids;
    }

    static void waitFor(MainActivity main, int gid, String expected) {
        assertEquals(expected, AppHost.until(5000, () -> ids(main, gid).toString().equals(expected) ? expected : null));
    }

    /** The page reports the use of an app (event_recent_use_change), as a mini app's page does. */
    static void used(MainActivity main, int appId) throws Exception {
        pageEvent(tabPage(main), "eventType", "event_recent_use_change", "appid", String.valueOf(appId));
    }

    @Test
    public void webCardRetriesThenRecentGroupFollowsReloadAddAndEditModeDelete() throws Exception {
        MainActivity main = AppHost.startToMain();

        // Card 60: a page still loading after 15 s is loaded again (state 1 -> 3), then finishes (-> 2).
        RecyclerView list = main.findViewById(R.id.index_recyclerView);
        int position = position(main, 6);
        list.scrollToPosition(position);
        // Laid out now, without running the main looper, so that the load stays unfinished.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        WebViewHolder web = (WebViewHolder) list.findViewHolderForAdapterPosition(position);
        AtomicInteger state = (AtomicInteger) web.webView.getTag();
        assertEquals(1, state.get());
        long end = System.currentTimeMillis() + 20000;
        while (state.get() != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(3, state.get());
        assertEquals(2, (int) AppHost.until(2000, () -> state.get() == 2 ? 2 : null));

        // Reload "add": the used app goes first in the recent group, once, and leaves groups 20 and 30;
        // an app of the first (search, 70) group stays out of the recent group.
        waitFor(main, 999999, "[]");
        used(main, 10004);
        waitFor(main, 999999, "[10004]");
        used(main, 10005);
        waitFor(main, 999999, "[10005, 10004]");
        used(main, 10004);
        waitFor(main, 999999, "[10004, 10005]");
        assertEquals("[10001, 10002, 10003]", ids(main, 3).toString());
        assertEquals("[10001, 10002, 10003]", ids(main, 4).toString());
        used(main, 10001);
        waitFor(main, 3, "[10002, 10003]");
        assertEquals("[10004, 10005]", ids(main, 999999).toString());

        // Edit mode: 整理 shows the delete icons; a delete removes the row and the stored use, and the
        // reload "del" gives the app back to groups 20 and 30; the emptied group reads 整理 again.
        CardListHolder recent = card(main, 999999, CardListHolder.class);
        assertEquals("整理", recent.opView.getText().toString());
        recent.opView.performClick();
        assertEquals("完成", recent.opView.getText().toString());
        ListStyle2ViewHolder loan = AppHost.until(3000, () -> {
            ListStyle2ViewHolder r = (ListStyle2ViewHolder) recent.recyclerView.findViewHolderForAdapterPosition(1);
            return r != null && r.deleteIcon.getVisibility() == View.VISIBLE ? r : null;
        });
        loan.deleteIcon.performClick();
        assertEquals("[10004]", ids(main, 999999).toString());
        assertNotNull(AppHost.until(5000, () -> RecentUseStore.getInstance().getRecentAppIds().contains(10005) ? null : true));
        waitFor(main, 4, "[10002, 10003, 10005]");
        row(recent.recyclerView, 0, ListStyle2ViewHolder.class).deleteIcon.performClick();
        waitFor(main, 3, "[10002, 10003, 10004]");
        assertTrue(ids(main, 999999).isEmpty());
        assertEquals("整理", AppHost.until(3000, () -> "整理".equals(recent.opView.getText().toString()) ? "整理" : null));
        assertFalse(RecentUseStore.getInstance().getRecentAppIds().contains(10004));
    }
}
