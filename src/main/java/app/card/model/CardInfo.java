/*
 * Per-card data read by the row holders. It holds the id used for opening and deletion lookups,
 * text and image addresses, and an editMode flag (0 normal, 1 editing) that CardListHolder toggles
 * and ListStyle2ViewHolder renders. Its visibility value is applied directly as a View visibility.
 */
package app.card.model;

public class CardInfo {
    public int id;
    public String bigImage;
    public String desc;
    public int editMode = 0;
    public String icon;
    public String title; // 用于 显示的主标题
    public String cover;
    /**
     * 0 is View.VISIBLE. With no setter, it stays 0 unless the field is assigned directly.
     */
    public int visibility = 0;

    public int getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public int getEditMode() {
        return editMode;
    }

    public String getIcon() {
        return icon;
    }

    public String getBigImage() {
        return bigImage;
    }

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setBigImage(String bigImage) {
        this.bigImage = bigImage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCover() {
        return cover;
    }
}
