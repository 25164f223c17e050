/*
 * Holds one string on a shared instance, written by setValue and read by getValue; it is null
 * until the first setValue call.
 */
package app.infra;

public class TitleHtmlStore {

    private String value;

    private TitleHtmlStore() {
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public static TitleHtmlStore getInstance() {
        return TitleHtmlStoreHolder.getInstance();
    }

    private static class TitleHtmlStoreHolder {
        private static TitleHtmlStore instance = new TitleHtmlStore();

        private static TitleHtmlStore getInstance() {
            return instance;
        }
    }
}
