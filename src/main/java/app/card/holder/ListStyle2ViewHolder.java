/*
 * Shows one CardInfo as an icon and title. When editMode is 1, the row shows a delete icon and the
 * icon wobbles. Deleting removes the card from the adapter's data source and notifies the removal.
 * A background task then deletes the id from the recent-use store and broadcasts a reload with
 * action "del".
 */
package app.card.holder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.card.adapter.CardAdapter;
import app.card.model.CardInfo;
import app.infra.RecentUseStore;
import app.task.ContextTask;
import app.task.ImageLoadRequest;
import app.task.ImageLoadTask;
import app.task.TaskExecutor;
import com.solsator.base.R;
import com.solsator.base.activity.SDDActivity;
import com.solsator.base.component.SDDImageView;

public class ListStyle2ViewHolder extends CardViewHolder {

    public Activity activity;
    public SDDImageView iconView;
    public TextView titleView;
    public ImageView deleteIcon;

    public CardInfo cardInfo;

    public ListStyle2ViewHolder(View itemView, CardAdapter adapter) {
        super(itemView);
        this.activity = adapter.getActivity();
        iconView = itemView.findViewById(R.id.list_style2_icon);
        titleView = itemView.findViewById(R.id.list_style2_title);
        deleteIcon = itemView.findViewById(R.id.del_icon);

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is captured now because cardInfo can change if the row is rebound before
                // the background task runs.
                final int cardId = cardInfo.getId();
                // The card is looked up by id rather than by the holder's position, so the index
                // matches the list as it is now.
                int index = adapter.indexOfId(cardId);

                if (index != -1) {
                    // The list is changed directly and the removal is then notified. An observer,
                    // such as CardListHolder's, can use that notice to resize the card.
                    adapter.getDataSource().getItems().remove(index);
                    adapter.notifyItemRemoved(index);
                    TaskExecutor.getInstance().execute(new ContextTask(activity) {
                        @Override
                        public void run() {
                            // The recent-use store is keyed by the id as a string.
                            RecentUseStore.getInstance().deleteRecent(cardId + "");

                            Intent intent = new Intent();
                            intent.putExtra("action", "del");
                            intent.setAction("com.solsator.indexdata.reload");
                            context.sendBroadcast(intent);
                        }
                    });

                }
            }
        });
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps open the card only outside edit mode, that is, when editMode is 0.
                if (cardInfo.getEditMode() == 0) {
                    SDDActivity.openIndexPage(activity, cardInfo.getId());
                }
            }
        });
    }

    @Override
    public void bind(CardInfo cardInfo) {

        this.cardInfo = cardInfo;

        itemView.setVisibility(cardInfo.getVisibility());
        new ImageLoadTask().executeOnExecutor(TaskExecutor.getInstance().getExecutor() ,new ImageLoadRequest(cardInfo.getIcon(), iconView));
        titleView.setText(cardInfo.getTitle());

        if (cardInfo.getEditMode() == 1) {
            deleteIcon.setVisibility(View.VISIBLE);
            // Rocks the icon between 0 and 5 degrees about its top-left corner, reversing every
            // 150 ms until it is cleared.
            RotateAnimation animation = new RotateAnimation(0, 5);
            animation.setDuration(150);
            animation.setRepeatCount(RotateAnimation.INFINITE);
            animation.setRepeatMode(RotateAnimation.REVERSE);
            iconView.startAnimation(animation);
        } else {
            deleteIcon.setVisibility(View.GONE);
            // Recycled holders may still carry the wobble from a card in edit mode, so it is
            // stopped here.
            iconView.clearAnimation();
        }

    }
}
