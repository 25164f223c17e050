/*
 * A RecyclerView adapter that shows the cards of one ItemList. bindDataSource must run before the
 * list is shown, because it sets both the data source and the inflater that the other methods use.
 * Every position reports the list's own type, so all rows share one layout: 20 gives style-1
 * holders and 30 gives style-2 holders. The list reports single inserts and removals back through
 * CardAdapterListener. Each bind also stores an attach listener in the row's tag, which makes the
 * style-2 icon wobble while its card is in edit mode.
 */
package app.card.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.card.holder.ListStyle1ViewHolder;
import app.card.holder.ListStyle2ViewHolder;
import app.card.holder.CardViewHolder;
import app.card.model.BaseItem;
import app.card.model.CardInfo;
import app.card.model.ItemList;

import com.solsator.base.R;
import com.solsator.base.component.SDDImageView;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Activity activity;
    public LayoutInflater inflater;
    // 数据源
    public ItemList dataSource;

    public CardAdapter(Activity activity) {
        this.activity = activity;
    }

    public ItemList getDataSource() {
        return this.dataSource;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Scans the items in order and returns the index of the first card whose getId equals id, or
     * -1 if none does. Needs bindDataSource first, because dataSource is null until then.
     */
    public int indexOfId(int id) {
        List<CardInfo> items = this.dataSource.getItems();

        for(int i = 0; i < items.size(); ++i) {
            CardInfo item = items.get(i);
            if (item.getId() == id) {
                return i;
            }
        }

        return -1;
    }

    public void bindDataSource(BaseItem item) {
        // The cast requires an ItemList; any other BaseItem throws ClassCastException. Setting the
        // listener here lets later list changes reach this adapter.
        dataSource = (ItemList) item;
        dataSource.setListener(new CardAdapterListener());
        // The inflater is created only here, so onCreateViewHolder depends on this call having
        // been made.
        inflater = LayoutInflater.from(activity);
        notifyDataSetChanged();
    }

    public class CardAdapterListener implements ItemList.ItemListener {
        @Override
        public void onItemInserted(int index) {
            // Each change covers exactly one index, so it is sent as a range of size one.
            CardAdapter.this.notifyItemRangeInserted(index, 1);
        }

        @Override
        public void onItemRemoved(int index) {
            CardAdapter.this.notifyItemRangeRemoved(index, 1);
        }
    }

    @Override
    public int getItemCount() {
        return this.dataSource.getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored, and every row gets the list's type.
        return this.dataSource.getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final CardInfo cardInfo = this.dataSource.getItems().get(position);
        // A recycled row may still carry the listener from its previous card. Removing it keeps
        // that card's edit mode from starting the animation on the new one.
        if (holder.itemView.getTag() != null) {
            holder.itemView.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener)holder.itemView.getTag());
        }

        // The check runs when the view enters the window rather than at bind time, so a row that
        // is bound but not yet attached starts no animation.
        View.OnAttachStateChangeListener stateChangeListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                SDDImageView imageView = v.findViewById(R.id.list_style2_icon);
                // Only the style-2 layout has this icon, and only cards in edit mode animate.
                if (imageView != null && cardInfo.getEditMode() == 1) {
                    // Rotates 0 to 5 degrees about the view's top-left corner. It takes 150 ms
                    // each way, and an infinite reversing repeat swings back
                    // and forth every 300 ms.
                    RotateAnimation rotateAnimation = new RotateAnimation(0.0F, 5.0F);
                    rotateAnimation.setDuration(150L);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setRepeatMode(Animation.REVERSE);
                    imageView.startAnimation(rotateAnimation);
                }

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        };
        holder.itemView.addOnAttachStateChangeListener(stateChangeListener);
        // The tag holds the listener so that the next bind of this view can find and remove it.
        holder.itemView.setTag(stateChangeListener);
        ((CardViewHolder)holder).bind(cardInfo);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // 20 uses layout style 1 and 30 uses layout style 2; the holders get this adapter as well.
        if (viewType == 20) {
            holder = new ListStyle1ViewHolder(inflater.inflate(R.layout.card_20_30_item_style_1, parent, false), this);
        } else if (viewType == 30) {
            holder = new ListStyle2ViewHolder(inflater.inflate(R.layout.card_20_30_item_style_2, parent, false), this);
        }

        return holder;
    }
}
