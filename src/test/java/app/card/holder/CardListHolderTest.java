/*
 * Checks that a CardListHolder bound several times to one list sizes itself once per change of
 * that list, not once per bind.
 */
package app.card.holder;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsator.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import app.card.adapter.MultiTypeCardAdapter;
import app.card.model.CardInfo;
import app.card.model.ItemList;

@RunWith(RobolectricTestRunner.class)
public class CardListHolderTest {

    @Test
    public void aReboundCardSizesItselfOncePerChangeOfItsList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiTypeCardAdapter cards = new MultiTypeCardAdapter(activity, null);
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        AtomicInteger sizings = new AtomicInteger();
        // The anonymous subclass counts adjustHeight calls instead of sizing anything.
        CardListHolder holder = new CardListHolder(LayoutInflater.from(activity)
                .inflate(R.layout.card_20_30, parent, false), cards, 20) {
            @Override
            public void adjustHeight(int miniAppSize, boolean isRoll) {
                sizings.incrementAndGet();
            }
        };
        ItemList list = new ItemList(20, 1);
        list.add(new CardInfo());
        // Three binds of the same list.
        holder.bind(list);
        holder.bind(list);
        holder.bind(list);
        // The count is reset so only the reaction to the single change below is measured; binds
        // that each reacted would push it past 1.
        sizings.set(0);
        holder.adapter.notifyItemChanged(0);
        assertEquals(1, sizings.get());
    }
}
