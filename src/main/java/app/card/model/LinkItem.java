package app.card.model;

// 链接
public class LinkItem extends BaseItem {

    public String iconUrl;
    public String title2;
    public String desc;

    /**
     * Type 40. AdViewHolder shows title2 as the image, desc as the title and iconUrl as the
     * description.
     */
    public LinkItem() {
        super(40);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle2() {
        return title2;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The badge is discarded.
     */
    public void setBadge(String badge) {

    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
