/*
 * Holds one card's id, name, data string, action type and style. The id is fixed at construction;
 * the other fields are set afterwards.
 */
package app.card.model;

public class CardData {

    public int id;
    public String name;
    public String data;
    public int actionType;
    public int style;

    /**
     * Only this constructor sets the id; there is no setter.
     */
    public CardData(int id) {
        this.id = id;
    }

    public int getActionType() {
        return actionType;
    }

    public String getData() {
        return data;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStyle() {
        return style;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The order is discarded.
     */
    public void setOrder(int order) {}
    public void setName(String name) {
        this.name = name;
    }

    public void setStyle(int style) {
        this.style = style;
    }
}
