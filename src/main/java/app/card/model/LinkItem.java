/*
 * Link item holding a headline, description and image address, which AdViewHolder's bind reads.
 */
package app.card.model;

// 链接
public class LinkItem extends BaseItem {

    public String description;
    public String imageUrl;
    public String headline;

    /**
     * Type 40, shown by AdViewHolder.
     */
    public LinkItem() {
        super(40);
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getHeadline() {
        return headline;
    }

    /**
     * The url is discarded.
     */
    public void setUrl(String url) {

    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }
}
