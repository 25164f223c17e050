/*
 * Wraps one CardInfo as an outer-list item. It holds an empty CardInfo until setCard replaces it.
 */
package app.card.model;

public class CardItem extends BaseItem {
    public CardInfo card = new CardInfo();

    public CardItem(int type) {
        super(type);
    }

    public CardInfo getCard() {
        return card;
    }

    public void setCard(CardInfo card) {
        this.card = card;
    }
}
