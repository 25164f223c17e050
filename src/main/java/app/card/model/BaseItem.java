/*
 * Common base for entries of the outer card list. It holds a type fixed by the subclass
 * constructor (40, 60 or 900 in the fixed subclasses, or a value passed in), an id, a title and a
 * span that defaults to 3.
 */
package app.card.model;

public abstract class BaseItem {
    public int type;
    public int id;
    public int span = 3;
    public String title;

    public BaseItem(int type) {
        this.type = type;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public int getSpan() {
        return span;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The action type and the index are discarded.
     */
    public void setActionType(int actionType) {}

    public void setIndex(int index) {

    }

    public int getType() {
        return type;
    }
}
