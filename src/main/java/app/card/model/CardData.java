package app.card.model;

/**
 * Only id is required. Other fields stay null or 0 until they are set.
 */
public class CardData {

    public int id;
    public String name;
    public String icon;
    public int count;
    public int state;

    /**
     * id is set only here. There is no setter.
     */
    public CardData(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void onDismissed(int pos) {}
    public void setName(String name) {
        this.name = name;
    }

    public void setState(int state) {
        this.state = state;
    }
}
