/*
 * Outer-list item of type 900 that carries no content. setSubtitle keeps nothing.
 */
package app.card.model;

public class SpacerItem extends BaseItem {
    public SpacerItem() {
        super(900);
    }

    public void setSubtitle(String subtitle) {}
}
