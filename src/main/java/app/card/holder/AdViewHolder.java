/*
 * Shows a LinkItem as an ad card. Each bind sets the image, headline and description. Tapping the
 * tips text removes this item from the parent MultiTypeCardAdapter. The click handler reads
 * linkItem, so it works only after bind has run at least once.
 */
package app.card.holder;

import android.view.View;
import android.widget.TextView;

import app.card.adapter.MultiTypeCardAdapter;
import app.card.model.BaseItem;
import app.card.model.LinkItem;
import com.solsator.base.R;
import com.solsator.base.component.SDDImageView;

public class AdViewHolder extends BaseViewHolder {

    /**
     * Set on each bind. The tips click handler reads it to find this item's id.
     */
    public LinkItem linkItem = null;
    public SDDImageView imageView;
    public TextView titleView;
    public TextView descView;
    public TextView tipsView;

    public AdViewHolder(View itemView, MultiTypeCardAdapter adapter) {
        super(itemView, adapter.getActivity());

        tipsView = itemView.findViewById(R.id.tips_ad_text_view);
        imageView = itemView.findViewById(R.id.ad_image_view);
        titleView = itemView.findViewById(R.id.title_text_view);
        descView = itemView.findViewById(R.id.desc_text_view);
        TextView opView = itemView.findViewById(R.id.op_text_view);


        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item's id is used for the lookup. A result of -1 means the
                // item is no longer listed.
                int index = adapter.indexOfId(linkItem.getId());

                // The index is looked up again at tap time, so removal works even if items above
                // this one moved.
                if (index != -1) {
                    adapter.removeAt(index);
                }
            }
        });
    }

    @Override
    public void bind(BaseItem item) {
        // The cast fails for any item that is not a LinkItem.
        linkItem = (LinkItem) item;

        imageView.setImageURL(linkItem.getImageUrl());
        titleView.setText(linkItem.getHeadline());
        descView.setText(linkItem.getDescription());
    }
}
