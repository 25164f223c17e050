/*
 * Stores per-app usage in tb_sys_recent_use through DatabaseManager and reads it back as a short
 * list of app ids. recordUse() sends one updateOrInsert request that either bumps an existing
 * row's count and time or inserts a new row. deleteRecent() removes rows by app id, and
 * getRecentAppIds() merges two queries into an ordered list with no duplicates.
 */
package app.infra;

import com.solsator.base.storage.DBSelectParams;

import app.database.DatabaseManager;
import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentUseStore {

    private static class Holder {
        private static RecentUseStore instance = new RecentUseStore();

        private static RecentUseStore getInstance() {
            return instance;
        }
    }

    private RecentUseStore() {
    }

    public static RecentUseStore getInstance() {
        return RecentUseStore.Holder.getInstance();
    }

    /**
     * The condition matches on appid alone, so every row with that id is deleted.
     */
    public void deleteRecent(String appId) {
        JSONObject delete = new JSONObject();
        JsonUtils.putString(delete, "table", "tb_sys_recent_use");
        JsonUtils.putString(delete, "condition", "appid=?");
        JSONArray arr = new JSONArray();
        arr.put(appId);
        JsonUtils.putJsonArray(delete, "conditionargs", arr);
        DatabaseManager.getInstance().deleteRows(delete);
    }

    /**
     * Builds at most 11 distinct app ids. It starts with the two most recently used, then fills
     * from rows ordered by used_times, most used first, skipping ids already present. Rows without an integer appid
     * are skipped.
     */
    public List<Integer> getRecentAppIds() {
        List<Integer> ids = new ArrayList<>();

        {
            DBSelectParams params = DatabaseManager.getInstance().newSelectParams();
            params.setTable("tb_sys_recent_use");
            params.setOrderby("recent_use_time DESC");
            params.setLimit("2");
            JSONArray arr = DatabaseManager.getInstance().query(params.toJson());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = JsonUtils.getJsonObjectAt(arr, i);
                // The -1 default skips rows whose appid is missing or not numeric, and also a
                // stored appid of -1.
                int id = item.optInt("appid", -1);
                if (id != -1) {
                    ids.add(id);
                }
            }
        }

        {
            DBSelectParams params = DatabaseManager.getInstance().newSelectParams();
            params.setTable("tb_sys_recent_use");
            params.setOrderby("used_times DESC");
            params.setLimit("13");
            JSONArray arr = DatabaseManager.getInstance().query(params.toJson());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = JsonUtils.getJsonObjectAt(arr, i);
                int id = item.optInt("appid", -1);
                if (id != -1) {

                    // The cap is checked before adding, so the list stops at exactly 11 and later
                    // rows are ignored. With fewer usable rows the list is just shorter.
                    if (ids.size() == 11) {
                        return ids;
                    }

                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }

        }

        return ids;
    }

    // 记录使用轨迹，取recent_use表的使用记录
    public void recordUse(String appId) {
        // A null appId records nothing.
        if (appId == null) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();

        // One request carries an insert op (used_times 1, create_time and recent_use_time now) and
        // an update op keyed on appid. updateOrInsert decides which of the two applies.
        JSONObject update = new JSONObject();

        JSONObject insertOp = new JSONObject();
        JsonUtils.putString(insertOp, "table", "tb_sys_recent_use");
        JSONObject insertParams = new JSONObject();
        JsonUtils.putString(insertParams, "appid", appId);
        JsonUtils.putLong(insertParams, "create_time", currentTimeMillis);
        JsonUtils.putLong(insertParams, "used_times", 1);
        JsonUtils.putLong(insertParams, "recent_use_time", currentTimeMillis);
        JsonUtils.putJsonObject(insertOp, "params", insertParams);
        JsonUtils.putJsonObject(update, "insert", insertOp);

        JSONObject updateOp = new JSONObject();
        JsonUtils.putString(updateOp, "table", "tb_sys_recent_use");
        JSONObject updateParams = new JSONObject();
        JsonUtils.putLong(updateParams, "recent_use_time", currentTimeMillis);
        // used_times is given as the text "used_times+1" rather than a number, leaving the
        // increment to how updateOrInsert builds its statement.
        JsonUtils.putString(updateParams, "used_times", "used_times+1");
        JsonUtils.putJsonObject(updateOp, "params", updateParams);
        JsonUtils.putString(updateOp, "condition", "appid=?");
        JSONArray conditionArgs = new JSONArray();
        conditionArgs.put(appId);
        JsonUtils.putJsonArray(updateOp, "conditionargs", conditionArgs);
        JsonUtils.putJsonObject(update, "update", updateOp);

        DatabaseManager.getInstance().updateOrInsert(update);
    }


}
