package app.card.model;

public class AdItem extends BaseItem{

    public AdItem() {
        super(60);
    }

    /**
     * Always returns the same fixed address, whatever the item holds. setData discards its
     * input.
     */
    public String getUrl() {
        return "https://www.baidu.com/";
    }

    public void setData(String data) {

    }
}
