/*
 * Keeps one string for the whole process in a single lazily created instance, which the nested
 * holder class builds the first time getInstance reaches it.
 */
package app.infra;

public class FeaturePosterStore {
    /**
     * Null until setValue is first called.
     */
    private String value;
    private FeaturePosterStore() {}
    private static class FeaturePosterStoreHolder {
        public static FeaturePosterStore instance = new FeaturePosterStore();

        public static FeaturePosterStore getInstance() {
            return instance;
        }
    }
    public static FeaturePosterStore getInstance() {
        return FeaturePosterStoreHolder.getInstance();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
