/*
 * Parameters for a table select that are serialized to a JSONObject through Gson; only table,
 * limit and orderby have setters here.
 */
package com.solsator.base.storage;

import app.permission.FieldExclusionStrategy;
import app.util.JsonUtils;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class DBSelectParams {

    private String table;
    private String condition;
    private String[] conditionargs;
    private String[] params;
    private String limit;
    private String orderby;
    private JSONObject select_params;

    public JSONObject toJson() {
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new FieldExclusionStrategy(new String[]{"select_params"}));
        // Gson leaves out null fields by default, so unset fields such as condition are absent
        // from the result. The field name select_params is handed to the exclusion strategy set
        // above.
        return JsonUtils.toJsonObject(builder.create().toJson(this));
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
