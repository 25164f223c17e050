package app.card.model;

public class CardInfo {
    public int id;
    public String title;
    public String icon;
    /**
     * A value of 1 puts a ListStyle2 row in edit mode: delete icon shown, icon rocking, taps
     * ignored. 0 is normal.
     */
    public int visibility = 0;
    public String subtitle;
    public String link; // 用于 显示的主标题
    public String cover;
    /**
     * The list holders pass this straight to View.setVisibility, so it must be VISIBLE, INVISIBLE
     * or GONE. The default 0 is VISIBLE. There is no setter.
     */
    public int badge = 0;

    public int getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public int getVisibility() {
        return visibility;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String title2) {
        this.link = title2;
    }

    public int getBadge() {
        return badge;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCover() {
        return cover;
    }
}
