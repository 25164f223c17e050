/*
 * Shows one CardInfo as a list row with an icon, title, description and open button; tapping any
 * of the four opens the card's index page by id. bind stores the card, applies its visibility
 * value, starts an asynchronous icon load on the shared executor and sets the texts.
 */
package app.card.holder;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.card.adapter.CardAdapter;
import app.card.model.CardInfo;
import app.task.ImageLoadRequest;
import app.task.ImageLoadTask;
import app.task.TaskExecutor;
import com.solsator.base.R;
import com.solsator.base.activity.SDDActivity;

public class ListStyle1ViewHolder extends CardViewHolder {

    public View rootView;
    public Activity activity;
    public ImageView iconView;
    public TextView titleView;
    public TextView descView;
    public TextView openButton;
    public CardInfo cardInfo;

    public ListStyle1ViewHolder(View itemView, CardAdapter adapter) {
        super(itemView);
        this.rootView = itemView;
        this.activity = adapter.getActivity();
        iconView = itemView.findViewById(R.id.list_style1_icon);
        titleView = itemView.findViewById(R.id.list_style1_title);
        descView = itemView.findViewById(R.id.list_style1_desc);
        openButton = itemView.findViewById(R.id.open_mini_app_btn);

        // One listener serves all four views. It reads the cardInfo field at tap time, so a
        // recycled row always opens the card it was most recently bound to.
        ItemClickListener clickListener = new ItemClickListener();
        openButton.setOnClickListener(clickListener);
        iconView.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        descView.setOnClickListener(clickListener);
    }

    @Override
    public void bind(CardInfo cardInfo) {
        this.cardInfo = cardInfo;

        // visibility is applied as a View visibility to the row and to each child, so GONE hides the
        // whole row.
        rootView.setVisibility(cardInfo.getVisibility());
        iconView.setVisibility(cardInfo.getVisibility());
        titleView.setVisibility(cardInfo.getVisibility());
        descView.setVisibility(cardInfo.getVisibility());
        openButton.setVisibility(cardInfo.getVisibility());

        // A new load task starts on every bind. The icon appears only once that task finishes.
        new ImageLoadTask().executeOnExecutor(TaskExecutor.getInstance().getExecutor() ,new ImageLoadRequest(cardInfo.getIcon(), iconView));
        titleView.setText(cardInfo.getTitle());
        descView.setText(cardInfo.getDesc());

    }


    /**
     * Declared as an inner (non-static) class so that it can read the holder's activity and
     * current cardInfo.
     */
    public class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SDDActivity.openIndexPage(activity, cardInfo.getId());
        }
    }
}
