/*
 * Shows one group of CardInfo rows inside the outer list, using its own CardAdapter. Mode 30 lays
 * the rows out as a grid; any other mode uses a vertical list with spacing. bind hands the
 * ItemList to the inner adapter and registers an observer so that every insert, change or removal
 * resizes the card through adjustHeight. For group 999999, bind also wires an edit toggle.
 * adjustHeight works out the target height from the item count and mode, then either animates
 * toward it through HeightAnimatorListener or sets it at once on the main thread.
 */
package app.card.holder;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.card.adapter.CardAdapter;
import app.card.adapter.MultiTypeCardAdapter;
import app.card.model.BaseItem;
import app.card.model.CardInfo;
import app.card.model.ItemList;
import app.jsbridge.ThreadUtils;
import com.solsator.base.R;
import com.solsator.base.activity.SplashActivity;
import com.solsator.base.component.CustomGridLayoutManager;
import com.solsator.base.component.CustomLinearLayoutManager;

import java.util.List;

public class CardListHolder extends BaseViewHolder {

    public int mode;
    public TextView titleView;
    public TextView opView;
    public RecyclerView recyclerView;
    public CardAdapter adapter;
    public ItemList cardList;
    /**
     * -1 means the column count is not yet computed. It is worked out once from the screen width
     * and then reused by adjustHeight.
     */
    public int columns = -1;
    /**
     * One-shot flag. Only the next bind reads it, and bind then clears it.
     */
    public boolean animating;
    /**
     * Kept so that the next bind can unregister it before adding a new one.
     */
    public RecyclerView.AdapterDataObserver dataObserver;
    public CardListHolder(final View itemView, MultiTypeCardAdapter parentAdapter, int mode) {
        super(itemView, parentAdapter.getActivity());
        this.mode = mode;
        titleView = itemView.findViewById(R.id.card_name_text_view);

        opView = itemView.findViewById(R.id.op_text_view);

        recyclerView = itemView.findViewById(R.id.card20_30_recyclerView);
        adapter = new CardAdapter(activity);
        recyclerView.setAdapter(adapter);
        if (mode == 30) {
            if (columns == -1) {
                // The count is the screen width divided by dp_80 in pixels, truncated. For
                // example, 1080 px / 240 px = 4.5 gives 4 columns.
                columns = (int) (SplashActivity.displayMetrics.widthPixels / activity.getResources().getDimension(R.dimen.dp_80));
            }
            CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(activity, columns);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(activity, CustomLinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            float rootTopMargin = activity.getResources().getDimension(R.dimen.dp_5);
            float bottomMargin = activity.getResources().getDimension(R.dimen.dp_10);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Only the first adapter position gets the extra top space. Every row,
                    // including the last, gets the bottom space.
                    int position = parent.getChildAdapterPosition(view);
                    if (position == 0) {
                        outRect.top = (int) rootTopMargin;//add space for top item
                    }
                    outRect.bottom = (int) bottomMargin;//add space below every item
                }
            });
        }

    }

    @Override
    public void bind(BaseItem item) {
       // The cast requires an ItemList. cardList is kept for refreshHeight.
       cardList = (ItemList)  item;
       titleView.setText(item.getTitle());

       // Group id 999999 turns on the edit toggle. Each bind returns every card to normal mode.
       if (item.getId() == 999999) {
           List<CardInfo> miniApps = cardList.getItems();
           for (int index = 0; index <miniApps.size(); index++) {
                miniApps.get(index).setEditMode(0);
           }
           opView.setText("整理");
           opView.setVisibility(View.VISIBLE);

           opView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                    // After bind, the data source is cardList, so this flips the same CardInfo
                    // objects that bind reset.
                    List<CardInfo> miniApps = adapter.getDataSource().getItems();

                    // The toggle state lives only in the button's label: the first label switches
                    // to edit mode (1), and any other label switches back to 0.
                    if ("整理".equals(opView.getText().toString())) {
                        for (int index = 0; index <miniApps.size(); index++) {
                            miniApps.get(index).setEditMode(1);
                        }
                        opView.setText("完成");
                    } else {
                        for (int index = 0; index <miniApps.size(); index++) {
                            miniApps.get(index).setEditMode(0);
                        }
                        opView.setText("整理");
                    }

                    // Rebinds every row so each one renders its new editMode. This also fires
                    // onItemRangeChanged below, which resizes the card with animation.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
               }
           });

       }

        // A rebind replaces the observer of the previous bind rather than adding another.
        if (dataObserver != null) adapter.unregisterAdapterDataObserver(dataObserver);
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Insert and change notices both recompute the height from the adapter's current
                // count and always animate.
                adjustHeight(adapter.getItemCount(), true);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {


                adjustHeight(adapter.getItemCount(), true);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // When the edit group is emptied, the label goes back to its normal-mode text so
                // the toggle starts over.
                int groupId = adapter.getDataSource().getId();
               int count =  adapter.getItemCount();
               if (groupId == 999999 && count == 0) {
                    opView.setText("整理");
               }
               adjustHeight(count, true);
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);

        // The adapter must hold the new list before notifyDataSetChanged redraws it.
        adapter.bindDataSource(cardList);
        // The first sizing after a bind animates only when setAnimating(true) came before it.
        int count = cardList.getItems().size();
        // This fires onChanged, which the observer does not override, so only the adjustHeight
        // call below resizes the card here.
        adapter.notifyDataSetChanged();
        adjustHeight(count, animating);
        animating = false;
    }

    /**
     * Returns 0 height for no items or an unknown mode. In mode 20, the height is dp_65 plus dp_80
     * per row; for example, 3 items give dp_65 + 3 × dp_80. In mode 30, the height is dp_65 plus
     * dp_100 when the items fit in one row, and dp_200 for anything longer.
     */
    public void adjustHeight(int miniAppSize, boolean isRoll) {
        int reMeasuredHeight = 0;
        if (mode == 20) {

            if (miniAppSize > 0) {
                reMeasuredHeight = (int) activity.getResources().getDimension(R.dimen.dp_65);
                // The float sum is truncated to int by the compound assignment.
                reMeasuredHeight += miniAppSize * activity.getResources().getDimension(R.dimen.dp_80);
            }

        } else if (mode == 30) {
            if (miniAppSize > 0) {
                // Computed here as well, in case the count was not set when the holder was built.
                if (columns == -1) {
                    columns = (int) (SplashActivity.displayMetrics.widthPixels / activity.getResources().getDimension(R.dimen.dp_80));
                }

                reMeasuredHeight = (int) activity.getResources().getDimension(R.dimen.dp_65);
                if (miniAppSize <= columns) {
                    reMeasuredHeight += activity.getResources().getDimension(R.dimen.dp_100);
                } else {
                    reMeasuredHeight += activity.getResources().getDimension(R.dimen.dp_200);
                }
            }
        }

        // container comes from BaseViewHolder. Its current height is the animation's start point.
        int curComponentHeight = container.getLayoutParams().height;

        final  RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) container.getLayoutParams();
        float cardHeightPadding = activity.getResources().getDimension(R.dimen.dp_20);
        // Animates only when asked and when the height actually changes. Otherwise the new size is
        // applied directly, which also covers an unchanged height.
        if (isRoll && curComponentHeight != reMeasuredHeight) {
            ValueAnimator heightAnimator = ValueAnimator.ofFloat(curComponentHeight, reMeasuredHeight);
            // The listener mutates this same params object on every frame.
            heightAnimator.addUpdateListener(new HeightAnimatorListener(this, params, cardHeightPadding));

            heightAnimator.setDuration(300);
            heightAnimator.start();
        } else {

            // A collapsed card drops its bottom margin so that it takes no space at all.
            if (reMeasuredHeight == 0) {
                params.bottomMargin = 0;
            } else {
                params.bottomMargin = (int) cardHeightPadding;
            }

            params.height = reMeasuredHeight;
            // The layout change is applied on the main thread. The root redraw follows so that the
            // outer list picks up the new size.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    container.setLayoutParams(params);
                    recyclerView.getRootView().postInvalidate();
                }
            });
        }

    }

    /**
     * Call this before bind to make the first sizing after that bind animate.
     */
    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    /**
     * Does nothing before the first bind, because cardList is still null.
     */
    public void refreshHeight(boolean isRoll) {
        if (cardList != null) {
            adjustHeight(cardList.getItems().size(), isRoll);
        }
    }

}
