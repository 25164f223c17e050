/*
 * Keeps in-memory copies of two database tables, package keys (tb_sys_package_key) and app
 * versions (tb_sys_app_ver), each indexed by package_time. load() fills both maps from
 * DatabaseManager. saveVersion() inserts one row into each table and updates the maps to match.
 * syncPackages() finds keys stored under a different public key, asks KeyRegistry to exchange
 * them, and writes the new keys back to the table and the map. Helper methods pull out the sdd_p_
 * path segment from URLs and the text after that prefix; the maps are plain HashMaps with no
 * locking.
 */
package app.infra;

import com.solsator.base.manager.KSC;
import com.solsator.base.storage.DBSelectParams;

import app.database.DatabaseManager;
import app.net.RequestResult;
import app.util.AesCipher;
import app.util.JsonUtils;
import app.util.Md5Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageCache {

    /**
     * Maps package_time to its key row (package_time, key, md5, pk_md5, create_time). load()
     * replaces it wholesale, and saveVersion() and syncPackages() patch it in place.
     */
    private Map<String, JSONObject> packageInfos = new HashMap<>();

    private Map<String, JSONObject> appVersions = new HashMap<>();
    /**
     * Newest tb_sys_app_ver row, or null if the table was empty at load and nothing has been saved
     * since.
     */
    private JSONObject latestVersion = null;

    private static class Holder {
        private static PackageCache instance = new PackageCache();

        private static PackageCache getInstance() {
            return instance;
        }
    }

    private PackageCache() {
    }

    public static PackageCache getInstance() {
        return PackageCache.Holder.getInstance();
    }

    public JSONObject getLatestVersion() {
        return latestVersion;
    }

    /**
     * Returns the sdd_p_ segment of the first URL in list order that has one. A null list, an
     * empty list or no match gives "".
     */
    public String firstSddKey(List<String> jsUrls) {
        if (jsUrls == null) {
            return "";
        }

        String packTime = "";
        for (int i = 0; i < jsUrls.size(); i++) {
            packTime = extractSddPackage(jsUrls.get(i));
            if (!"".equals(packTime)) {
                break;
            }
        }
        return packTime;
    }

    public String extractSddPackage(String webUrl) {
        String part = "";
        if (webUrl == null) {
            return "";
        }
        // Splitting on "/" makes each path component a candidate, and the first one with the
        // prefix is returned whole. For example, "a/sdd_p_170/index.js" gives "sdd_p_170".
        String[] paths = webUrl.split("/");
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (path.startsWith("sdd_p_")) {
                part = path;
                break;
            }
        }
        return part;
    }

    public Map<String, JSONObject> getPackageInfos() {
        return packageInfos;
    }

    public void load() {
        loadPackageKeys();
        loadAppVersions();
    }

    private void loadAppVersions() {
        DBSelectParams verParams = DatabaseManager.getInstance().newSelectParams();
        verParams.setTable("tb_sys_app_ver");
        // Limited to the single newest row by create_time, so appVersions holds at most one entry
        // after load, though saveVersion adds more.
        verParams.setOrderby("create_time desc");
        verParams.setLimit(" 1 ");
        JSONArray jsonArray = DatabaseManager.getInstance().query(verParams.toJson());
        appVersions = JsonUtils.indexByKey(jsonArray, "package_time");
        // When the table is empty, latestVersion keeps whatever value it had before.
        if (jsonArray.length() > 0) {
            latestVersion = JsonUtils.getJsonObjectAt(jsonArray, 0);
        }
    }

    private void loadPackageKeys() {
        DBSelectParams selectParams = DatabaseManager.getInstance().newSelectParams();
        selectParams.setTable("tb_sys_package_key");
        JSONArray infos = DatabaseManager.getInstance().query(selectParams.toJson());
        packageInfos = JsonUtils.indexByKey(infos, "package_time");
    }

    /**
     * Both rows go to the database in one insertRows call. The maps and latestVersion are updated
     * after that call returns.
     */
    public void saveVersion(String packageTime, String key, String md5, String pk_md5) {

        JSONObject keyOp = new JSONObject();
        JsonUtils.putString(keyOp, "table", "tb_sys_package_key");
        JSONObject keyParams = new JSONObject();
        JsonUtils.putString(keyParams, "package_time", packageTime);
        JsonUtils.putString(keyParams, "key", key);
        JsonUtils.putString(keyParams, "md5", md5);
        JsonUtils.putString(keyParams, "pk_md5", pk_md5);
        JsonUtils.putLong(keyParams, "create_time", System.currentTimeMillis());
        JsonUtils.putJsonObject(keyOp, "params", keyParams);

        JSONObject verOp = new JSONObject();
        JsonUtils.putString(verOp, "table", "tb_sys_app_ver");
        JSONObject verParams = new JSONObject();
        JsonUtils.putString(verParams, "package_time", packageTime);
        // appver is derived from packageTime: "sdd_p_170" becomes "mini_app_ver_170.json", and a
        // value without the prefix becomes "mini_app_ver_.json".
        JsonUtils.putString(verParams, "appver", "mini_app_ver_" + PackageCache.getInstance().extractPackageTime(packageTime) + ".json");
        JsonUtils.putLong(verParams, "create_time", System.currentTimeMillis());
        JsonUtils.putJsonObject(verOp, "params", verParams);

        JSONArray array = new JSONArray();
        array.put(keyOp);
        array.put(verOp);
        DatabaseManager.getInstance().insertRows(array);

        packageInfos.put(packageTime, keyParams);

        appVersions.put(packageTime, verParams);
        latestVersion = verParams;
    }

    /**
     * Returns the text after the first "sdd_p_". It returns "" when the prefix is absent or
     * nothing follows it, as with "sdd_p_" alone, whose length 6 is not greater than 6.
     */
    public String extractPackageTime(String packageTime) {
        int i = packageTime.indexOf("sdd_p_");
        if (i != -1) {
            i += 6;
            if (packageTime.length() > i) {
                return packageTime.substring(i);
            }
        }
        return "";
    }

    public void syncPackages() {
        // 检测更新包密钥
        String pk = KeyStoreManager.getInstance().getPublicKeyPem(KSC.KSM_a);
        String pk_md5 = Md5Util.md5(pk);

        // Collects the package_time of every row whose pk_md5 differs, comma-joined with a
        // trailing comma, for example "sdd_p_1,sdd_p_2,".
        Iterator<String> iterator = packageInfos.keySet().iterator();
        StringBuilder sb = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject ele = packageInfos.get(key);
            if (pk_md5.equals(JsonUtils.getString(ele, "pk_md5"))) {
                continue;
            }
            sb.append(JsonUtils.getString(ele, "package_time")).append(",");
        }

        // Nothing is requested when every row already matches the current key.
        if (!"".equals(sb.toString())) {
            RequestResult result = KeyRegistry.getInstance().requestKeyExchange(sb.toString(), pk);
            // On a non-200 response nothing changes, so the same rows are requested again on the
            // next call.
            if (result.getCode() != 200) {
                return;
            }

            JSONObject remote = JsonUtils.toJsonObject(result.getValue());
            String data = JsonUtils.getString(remote, "data");
            JSONArray array = JsonUtils.toJsonArray(data);

            Map<String, Object> headers = result.getHeaders();
            // The out_order header is a comma list from which KeyRegistry.mapWordToOrder finds the
            // JSON field names that carry the key and the package time in this response.
            String outOrder = (String) headers.get("out_order");
            String[] orders = outOrder.split(",");
            String keyKey = KeyRegistry.getInstance().mapWordToOrder("key", orders);
            String ptKey = KeyRegistry.getInstance().mapWordToOrder("pt", orders);

            JSONObject keyInfo = null;
            JSONArray batchUpdates = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                keyInfo = JsonUtils.getJsonObjectAt(array, i);

                String key = JsonUtils.getString(keyInfo, keyKey);
                // The received key is decrypted into the AES key that then decrypts the pt field
                // into the plain package_time used to match rows.
                String rsaKey = KeyRegistry.getInstance().decryptKey(key);

                String ptValue = JsonUtils.getString(keyInfo, ptKey);
                String packageTime = new String(AesCipher.getInstance().decryptBase64(rsaKey.getBytes(), ptValue));

                // 更新数据库
                JSONObject op = new JSONObject();
                JsonUtils.putString(op, "table", "tb_sys_package_key");

                JSONObject params = new JSONObject();
                // The row keeps the key as received, still encrypted, paired with the new pk_md5.
                JsonUtils.putString(params, "key", key);
                JsonUtils.putString(params, "pk_md5", pk_md5);
                JsonUtils.putJsonObject(op, "params", params);

                JsonUtils.putString(op, "condition", "package_time=?");
                JSONArray conditionArgs = new JSONArray();
                conditionArgs.put(packageTime);
                JsonUtils.putJsonArray(op, "conditionargs", conditionArgs);

                // 更新内存缓存
                JSONObject ele = packageInfos.get(packageTime);
                JsonUtils.putString(ele, "key", key);
                JsonUtils.putString(ele, "pk_md5", pk_md5);

                batchUpdates.put(op);
            }

            // All updates go out in one updateRows call, which is skipped when the response array
            // was empty.
            if (batchUpdates.length() > 0) {
                DatabaseManager.getInstance().updateRows(batchUpdates);
            }

        }

    }

}
