/*
 * Keeps one shared instance that parses a decoded resource package into in-memory tables: index
 * card groups, mini-app records, JS/CSS/WASM assets, SQL file entries and optional config objects.
 * update() reads the latest app version and package time from PackageCache and hands them to
 * loadPackage(), which fills the public fields that the getters then read. The updating flag lets
 * update() run only once until retryUpdate() clears it. The lookup methods dereference maps that
 * stay null until a package containing those sections has been loaded.
 */
package app.miniapp;

import app.card.model.CardData;
import app.database.ResourceLoader;
import app.infra.PackageCache;
import app.permission.FieldExclusionStrategy;
import app.util.JsonUtils;

import com.google.gson.GsonBuilder;

import com.solsator.base.activity.SplashActivity;
import com.solsator.base.miniapp.MiniAppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小程序资源仓库
 */
public class MiniAppRepository {

    /**
     * Set from the package's own "version" field, not from the version argument passed to
     * loadPackage.
     */
    public String version;
    public JSONObject root;
    public String miniAppsJson = "";
    /**
     * Compare-and-set guard: update() sets it to true and nothing but retryUpdate() sets it back
     * to false.
     */
    public AtomicBoolean updating = new AtomicBoolean(false);

    /**
     * Keyed by each entry's "name"; loadPackage adds to it without clearing, so a later entry with
     * the same name replaces the earlier one.
     */
    public Map<String, JSONObject> sqlFiles = new HashMap<>();
    /**
     * Null until a package with an assets.js section is loaded; a later package without that
     * section keeps the previous map.
     */
    public Map<String, JSONObject> jsFiles;
    public Map<String, String> cssFiles;
    public Map<String, String> wasmFiles;
    /**
     * Maps original app ids, as string keys, to replacement ids; used by mapVersionAppId.
     */
    public JSONObject versionAppMap;
    public JSONObject brandMarket;
    public JSONObject searchTextConfig;
    /**
     * Cleared and refilled in place on each load, so a caller holding this list sees its contents
     * change.
     */
    public List<CardData> indexGroups = new ArrayList<>();
    public Map<Integer, MiniAppInfo> miniAppsById;
    public List<MiniAppInfo> miniApps;
    public String agreement;
    /**
     * Null until the first load; isEncryptExcluded treats null as an empty list.
     */
    public List<String> encryptExcludeList = null;
    /**
     * Holds "error" until loadPackage assigns the requested timestamp.
     */
    public String packageTime;

    /**
     * Private, so the only instance is the one created by InstanceHolder.
     */
    private MiniAppRepository() {
        packageTime = "error";
    }

    public static MiniAppRepository getInstance() {
        return InstanceHolder.getInstance();
    }

    public String getAgreement() {
        return agreement;
    }

    public String getCssFile(String name) {
        return cssFiles.get(name);
    }

    public JSONObject getJsFile(String name) {
        return jsFiles.get(name);
    }

    public String getWasmFile(String name) {
        return wasmFiles.get(name);
    }

    public Map<String, String> getCssFiles() {
        return cssFiles;
    }

    public Map<String, JSONObject> getJsFiles() {
        return jsFiles;
    }

    public Map<String, String> getWasmFiles() {
        return wasmFiles;
    }

    /**
     * With v_app_map {"12": 30}, input 12 returns 30 and input 13 returns 13; with no map loaded,
     * the input comes back unchanged.
     */
    public Integer mapVersionAppId(Integer originalId) {
        if (versionAppMap == null) return originalId;
        return versionAppMap.optInt(String.valueOf(originalId), originalId);
    }

    public List<CardData> getIndexGroups() {
        return indexGroups;
    }

    /**
     * Returns null for an unknown id; requires a prior load, because miniAppsById is null before
     * parseMiniApps runs.
     */
    public MiniAppInfo getMiniApp(int appId) {
        return miniAppsById.get(appId);
    }

    public List<MiniAppInfo> getMiniApps() {
        return miniApps;
    }

    public String getMiniAppsJson() {
        return miniAppsJson;
    }

    /**
     * Returns an empty string when there is no brand_market section or the key is absent.
     */
    public String getBrandMarketValue(String key) {
        if (brandMarket == null) return "";
        return brandMarket.optString(key, "");
    }

    public String getPackageTime() {
        return packageTime;
    }

    public String getVersion() {
        return version;
    }

    public JSONObject getIndexPageSearchTextConfig() {
        return searchTextConfig;
    }

    /**
     * Only the caller that flips the flag from false to true proceeds. The flag stays true after
     * success or an exception, so every later call returns at once.
     */
    public void update() {
        if (!updating.compareAndSet(false, true)) return;

        JSONObject latestVersion = PackageCache.getInstance().getLatestVersion();
        if (latestVersion == null) {
            throw new RuntimeException("not found NewestAppVer");
        }

        String appVersion = JsonUtils.getString(latestVersion, "appver");
        String timestamp = JsonUtils.getString(latestVersion, "package_time");
        loadPackage(appVersion, timestamp);
    }

    /**
     * Does nothing unless an update has already started; it clears the flag and reruns update(),
     * which sets it again.
     */
    public void retryUpdate() {
        if (updating.compareAndSet(true, false)) {
            update();
        }
    }

    /**
     * 加载资源包
     */
    public void loadPackage(String version, String timestamp) {
        // Assigned before decoding, so it holds the requested timestamp even if decoding or
        // parsing then throws.
        this.packageTime = timestamp;
        byte[] data = ResourceLoader.getInstance().decodeCached(version, false, packageTime);

        // Decodes the bytes with the platform default charset.
        String content = new String(data);
        try {
            root = new JSONObject(content);
            this.version = JsonUtils.getString(root, "version");

            // 加载加密排除列表
            JSONArray excludeList = root.getJSONArray("encrypt_exclude_list");
            // "encrypt_exclude_list" is required: getJSONArray throws when it is missing, which
            // aborts the whole load.
            encryptExcludeList = new ArrayList<>(excludeList.length());
            for (int i = 0; i < excludeList.length(); i++) {
                encryptExcludeList.add(excludeList.getString(i));
            }

            // 加载索引数据
            JSONArray indexData;
            // A channel-specific array is preferred. With channel "abc", the key "abc_indexdata"
            // is used when present; otherwise the code falls back to "indexdata".
            if (root.has(SplashActivity.channel + "_indexdata")) {
                indexData = root.getJSONArray(SplashActivity.channel + "_indexdata");
            } else {
                indexData = root.getJSONArray("indexdata");
            }
            // Cleared first so the list reflects only this package; if a later item throws, the
            // list is left partly filled.
            indexGroups.clear();
            for (int i = 0; i < indexData.length(); i++) {
                JSONObject item = indexData.getJSONObject(i);
                // Each item must have gid, gname, style, gdata, actiontype and order. A missing
                // field throws JSONException, which is rethrown below.
                CardData group = new CardData(item.getInt("gid"));
                group.setName(item.getString("gname"));
                group.setStyle(item.getInt("style"));
                group.setData(item.getString("gdata"));
                group.setActionType(item.getInt("actiontype"));
                group.setOrder(item.getInt("order"));
                indexGroups.add(group);
            }

            // 加载小程序列表
            parseMiniApps(root.getJSONArray("mini_app"));

            // 加载资源文件
            if (root.has("assets")) {
                // Assets are optional, and each of the three maps is replaced only when its own
                // sub-section exists.
                JSONObject assets = root.getJSONObject("assets");
                if (assets.has("js")) {
                    // Each JS value is stored as JSON text and parsed into its own object per
                    // entry.
                    jsFiles = parseJsonObjects(assets.getJSONObject("js"));
                }
                if (assets.has("css")) {
                    cssFiles = parseStringMap(assets.getJSONObject("css"));
                }
                if (assets.has("wasm")) {
                    wasmFiles = parseStringMap(assets.getJSONObject("wasm"));
                }
            }

            // 加载SQL文件
            if (root.has("sqlfiles")) {
                // Every entry must be an object; the name read from it becomes the map key.
                JSONArray sqlFileArray = root.getJSONArray("sqlfiles");
                for (int i = 0; i < sqlFileArray.length(); i++) {
                    JSONObject sqlFile = sqlFileArray.getJSONObject(i);
                    String name = JsonUtils.getString(sqlFile, "name");
                    sqlFiles.put(name, sqlFile);
                }
            }

            // 加载协议
            if (root.has("agreement")) {
                // This and the following optional sections keep their previous value when absent
                // from the new package.
                this.agreement = root.getString("agreement");
            }

            // 加载版本映射
            if (root.has("v_app_map")) {
                this.versionAppMap = root.getJSONObject("v_app_map");
            }

            // 加载品牌市场配置
            if (root.has("brand_market")) {
                this.brandMarket = root.getJSONObject("brand_market");
            }

            // 加载首页搜索配置
            if (root.has("index_page_search_text_config")) {
                this.searchTextConfig = root.getJSONObject("index_page_search_text_config");
            }

        } catch (JSONException e) {
            // Rethrows the original checked JSONException without declaring it. The miniAppsJson
            // step below is then skipped, leaving the previous JSON in place.
            throw sneakyThrow(e);
        }

        // 生成小程序JSON
        String[] permissions = new String[0];
        // The strategy is built from an empty permission array; what it then excludes is decided
        // inside FieldExclusionStrategy.
        FieldExclusionStrategy filter = new FieldExclusionStrategy(permissions);
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(filter);
        // Regenerated after every successful parse from the freshly built miniApps list.
        miniAppsJson = builder.create().toJson(miniApps);
    }

    /**
     * 判断资源是否在加密排除列表中
     */
    public boolean isEncryptExcluded(String name) {
        // A null list means no package has loaded yet, so nothing counts as excluded.
        if (encryptExcludeList == null) return false;
        return encryptExcludeList.contains(name);
    }

    /**
     * 解析小程序列表
     */
    public final void parseMiniApps(JSONArray array) {
        // Builds a fresh list and map each call. A malformed entry is logged and skipped. When two
        // entries share an app id, both stay in the list but the later one wins in the map.
        int len = array.length();
        miniApps = new ArrayList<>(len);
        miniAppsById = new HashMap<>(len);

        for (int i = 0; i < len; i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                MiniAppInfo appInfo = new MiniAppInfo();
                appInfo.parseFromJson(item);
                miniApps.add(appInfo);
                miniAppsById.put(appInfo.getAppId(), appInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析字符串Map
     */
    public final Map<String, String> parseStringMap(JSONObject json) {
        // Copies every key whose getString succeeds; a key that throws is logged and left out, so
        // the result may be smaller than the input.
        Map<String, String> map = new HashMap<>(json.length());
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                String value = json.getString(key);
                map.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * 解析JSON对象Map
     */
    public final Map<String, JSONObject> parseJsonObjects(JSONObject json) {
        // Reads each value as a string and parses that text as a JSON object; entries failing
        // either step are logged and omitted.
        Map<String, JSONObject> map = new HashMap<>(json.length());
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                String value = json.getString(key);
                map.put(key, new JSONObject(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Returns false for a null or blank digest or an unknown app id; otherwise it compares
     * case-sensitively with the app's stored digest for sddName.
     */
    public boolean isMiniAppMatch(int appId, String sddName, String inputMd5) {
        if (inputMd5 == null || "".equals(inputMd5.trim())) {
            return false;
        }
        MiniAppInfo appInfo = miniAppsById.get(appId);
        if (appInfo == null) return false;

        String expectedMd5 = appInfo.getSddMd5(sddName);
        return inputMd5.equals(expectedMd5);
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so any Throwable is thrown as-is. The RuntimeException
        // return type lets callers write "throw sneakyThrow(e)" to satisfy flow analysis.
        throw (T) thrown;
    }

    /**
     * The instance is created when this holder class is first initialized; the field is public and
     * not final.
     */
    public static class InstanceHolder {
        public static MiniAppRepository instance = new MiniAppRepository();

        public static MiniAppRepository getInstance() {
            return instance;
        }
    }
}
