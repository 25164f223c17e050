package app.infra;

/**
 * Process-wide single string slot. It is null until setValue, and access is not synchronized.
 */
public class ConfigStore {
    private String value;
    private ConfigStore() {}
    private static class ConfigStoreHolder {
        public static ConfigStore instance = new ConfigStore();

        public static ConfigStore getInstance() {
            return instance;
        }
    }
    public static ConfigStore getInstance() {
        return ConfigStoreHolder.getInstance();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
