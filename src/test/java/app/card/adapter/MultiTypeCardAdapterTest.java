/*
 * Robolectric tests of MultiTypeCardAdapter. They check id lookup across pages added one after
 * another, and ad cards removed by tapping their tips view.
 */
package app.card.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.card.holder.AdViewHolder;
import app.card.model.BaseItem;
import app.card.model.LinkItem;

@RunWith(RobolectricTestRunner.class)
public class MultiTypeCardAdapterTest {

    /**
     * A LinkItem carrying only an id is enough for indexOfId and getItems.
     */
    static BaseItem group(int gid) {
        LinkItem item = new LinkItem();
        item.setId(gid);
        return item;
    }

    @Test
    public void itemsOfALaterPageAreFoundAtTheirListPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiTypeCardAdapter adapter = new MultiTypeCardAdapter(activity, null);
        adapter.addItems(Arrays.asList(group(11), group(12)));
        adapter.addItems(Arrays.asList(group(13), group(14)));
        // Positions continue across addItems calls: 11 and 12 take 0 and 1, so 13 and 14 land at 2
        // and 3.
        assertEquals(1, adapter.indexOfId(12));
        assertEquals(2, adapter.indexOfId(13));
        assertEquals(3, adapter.indexOfId(14));
    }

    @Test
    public void closingTwoAdCardsRemovesEachOfThemOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiTypeCardAdapter adapter = new MultiTypeCardAdapter(activity, null);
        adapter.addItems(Arrays.asList(group(11), group(12), group(13), group(14)));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Each holder is made for view type 40 and bound at the position indexOfId reports at that
        // moment. The second close therefore uses the position as shifted by the first removal.
        for (int gid : new int[]{12, 13}) {
            AdViewHolder holder = (AdViewHolder) adapter.onCreateViewHolder(list, 40);
            adapter.onBindViewHolder(holder, adapter.indexOfId(gid));
            holder.tipsView.performClick();
        }
        // Four items minus ids 12 and 13 leave 11 and 14, with 14 moved from position 3 to 1.
        assertEquals(2, adapter.getItemCount());
        assertEquals(11, adapter.getItems().get(0).getId());
        assertEquals(14, adapter.getItems().get(1).getId());
        assertEquals(1, adapter.indexOfId(14));
    }
}
