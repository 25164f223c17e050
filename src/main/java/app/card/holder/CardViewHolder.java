/*
 * Base for the rows inside a card's nested list. Each subclass fills its views from one CardInfo
 * in bind.
 */
package app.card.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.card.model.CardInfo;

public abstract class CardViewHolder extends RecyclerView.ViewHolder {

    public CardViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(CardInfo cardInfo);
}
