/*
 * Collects the table, limit and ordering of a database select and turns them into a JSONObject by
 * serializing itself with Gson, handing the field name select_params to FieldExclusionStrategy.
 * Gson leaves null fields out by default, so unset fields are absent from the JSON.
 */
package com.solsator.storage;

import com.google.gson.GsonBuilder;
import c.core.serialize.FieldExclusionStrategy;
import c.core.util.JsonUtils;

import org.json.JSONObject;

public class DBSelectParams {
    private String table;
    private String[] params;
    private String condition;
    private String[] conditionargs;
    private String limit;
    private String orderby;
    private JSONObject select_params;

    public JSONObject toJson() {
        String[] ignore = {"select_params"};
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new FieldExclusionStrategy(ignore));
        return JsonUtils.toJSONObject(builder.create().toJson(this));
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
}
