/*
 * Shows one CardItem as a full card with a large image, icon, title, description and open button.
 * bind loads both images asynchronously on the shared executor and sets the texts from the item's
 * CardInfo. Tapping the large image, icon, open button or title opens the card's index page by id;
 * the description does not respond to taps.
 */
package app.card.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.card.adapter.MultiTypeCardAdapter;
import app.card.model.BaseItem;
import app.card.model.CardItem;
import app.task.ImageLoadRequest;
import app.task.ImageLoadTask;
import app.task.TaskExecutor;
import com.solsator.base.R;
import com.solsator.base.activity.SDDActivity;

public class MiniAppHolder extends BaseViewHolder {
    public ImageView bigImageView;
    public ImageView iconView;
    public TextView titleView;
    public TextView descView;
    public TextView openButton;

    public CardItem cardItem;
    
    public MiniAppHolder(View itemView, MultiTypeCardAdapter adapter) {
        super(itemView, adapter.getActivity());
        bigImageView = itemView.findViewById(R.id.big_image_view);
        iconView = itemView.findViewById(R.id.icon_image_view);
        titleView = itemView.findViewById(R.id.title_text_view);
        descView = itemView.findViewById(R.id.desc_text_view);
        openButton = itemView.findViewById(R.id.open_mini_app_btn);

        // The shared listener reads cardItem at tap time, so it always uses the most recent bind.
        OpenClickListener clickListener = new OpenClickListener();
        bigImageView.setOnClickListener(clickListener);
        iconView.setOnClickListener(clickListener);
        openButton.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
    }

    @Override
    public void bind(BaseItem item) {
        // The cast requires a CardItem. Its card is the new CardInfo created with it unless
        // setCard replaced it.
        cardItem = (CardItem) item;

        new ImageLoadTask().executeOnExecutor(TaskExecutor.getInstance().getExecutor() ,new ImageLoadRequest(cardItem.getCard().getBigImage(), bigImageView));

        new ImageLoadTask().executeOnExecutor(TaskExecutor.getInstance().getExecutor() ,new ImageLoadRequest(cardItem.getCard().getIcon(), iconView));
        titleView.setText(cardItem.getCard().getTitle());
        descView.setText(cardItem.getCard().getDesc());
    }

    public class OpenClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SDDActivity.openIndexPage(activity, cardItem.getCard().getId());
        }
    }

}
