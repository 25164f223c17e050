/*
 * Models one mini app, read from a JSON object keyed by its numeric id whose value is an array of
 * positional fields, and writes it back out as JSON mixed with app and device data. parseFromJson
 * fills the fields by index and hands the first element, a pipe-separated string, to
 * parseBaseInfo; the getters then expose the result. Fields keep their defaults when the array is
 * short or when a JSON error stops parsing partway.
 */
package com.solsator.base.miniapp;

import android.util.Log;

import app.infra.CommonParams;
import app.infra.OaidManager;
import app.miniapp.MiniAppRepository;
import app.util.AppInfo;
import app.util.JsonUtils;

import com.solsator.base.activity.SplashActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniAppInfo {
    private static final String TAG = "MiniAppInfo";

    /**
     * Stays -1 until parseFromJson reads a key.
     */
    private int appid = -1;


    private String group = "";
    private String appname = "";
    private String path = "";
    private String icon = "";
    private int avaliable = 1;
    private int eldermode = 0;//是否是长辈模式  0 1
    private String labels = "";
    private String desc = "";

    private String ver;//sdd版本号
    private long timestamp;
    private JSONObject options_JSONObject;
    private Map<String, String> options;
    private String linkminiAppId = "";
    private String buildmode = "";

    private String mini_app_type = "";

    /**
     * Filled from array element 9; keys are stored exactly as they appear in that JSON.
     */
    private Map<String, String> sdd_md5_map = new HashMap<String, String>();

    public int getAppId() {
        return appid;
    }

    public String getAppName() {
        return appname;
    }

    public String getPath() {
        return path;
    }

    public String getIcon() {
        return icon;
    }

    public int getAvailable() {
        return avaliable;
    }

    public String getDesc() {
        return desc;
    }


    /**
     * Everything from the first dot onward is dropped before the lookup, so "main.js" looks up
     * "main". Returns null when no entry matches.
     */
    public String getSddMd5(String sddName){
        int index = sddName.indexOf(".");
        if (index != -1) {
            sddName = sddName.substring(0, index);
        }
        return sdd_md5_map.get(sddName);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public String getMiniAppType() {
        return mini_app_type;
    }


    /**
     * Combines the parsed appname, icon, desc and options with version, install and screen data
     * from shared singletons. framework joins the version code and name, e.g. 12 and "1.2" give
     * "12-1.2".
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "appname", getAppName());
        JsonUtils.putString(json, "icon", getIcon());
        JsonUtils.putString(json, "desc", getDesc());
        JsonUtils.putJsonObject(json, "options", options_JSONObject);
        JsonUtils.putString(json, "framework", AppInfo.getVersionCode() + "-" + AppInfo.getVersionName());
        JsonUtils.putString(json, "app_version", MiniAppRepository.getInstance().getVersion());
        JsonUtils.putString(json, "app_start_id", CommonParams.getInstance().getStartId());
        JsonUtils.putString(json, "app_install_id", CommonParams.getInstance().getInstallId());
        JsonUtils.putString(json, "resolution_height", SplashActivity.screenHeight + "");
        JsonUtils.putString(json, "resolution_width", SplashActivity.screenWidth + "");
        JsonUtils.putString(json, "serial_no", OaidManager.getInstance().getOaid());
        return json;
    }

    public void parseFromJson(JSONObject obj) {
        Iterator<String> iterator = obj.keys();
        if (!iterator.hasNext()) return;
        // Only the first key from keys() is used; any others are ignored.
        String appid_str = iterator.next();
        // This sits outside the try, so a non-numeric key throws NumberFormatException to the
        // caller.
        appid = Integer.parseInt(appid_str);

        try {
            // Example: {"12":["g|Name|/p|i.png|1|0","tag","text"]} sets appid 12, the base info,
            // labels and desc, and leaves the later fields at their defaults.
            JSONArray fields = obj.getJSONArray(appid_str);
            if (fields.length() > 0) {
                parseBaseInfo(fields.getString(0));
            }
            if (fields.length() > 1) {
                labels = fields.getString(1);
            }
            if (fields.length() > 2) {
                desc = fields.getString(2);
            }
            if (fields.length() > 3) {
                ver = fields.getString(3);
            }
            if (fields.length() > 4) {
                timestamp = fields.getLong(4);
            }
            if (fields.length() > 5) {
                // Element 5 is a JSON string that is parsed again, and options becomes its string
                // map.
                options_JSONObject = new JSONObject(fields.getString(5));
                options = JsonUtils.toStringMap(options_JSONObject);
            }
            if (fields.length() > 6) {
                linkminiAppId = fields.getString(6);
            }
            if (fields.length() > 8) {
                mini_app_type = fields.getString(8);
            }
            if (fields.length() > 9) {
                // Element 9 is also a JSON string; it maps each sdd name to its md5.
                String sdd_md5_json = fields.getString(9);
                JSONObject sdd_md5_json_o = new JSONObject(sdd_md5_json);
                Iterator<String> tmp_iterator = sdd_md5_json_o.keys();
                while (tmp_iterator.hasNext()) {
                    String sdd_name = tmp_iterator.next();
                    String md5 = JsonUtils.getString(sdd_md5_json_o, sdd_name);
                    sdd_md5_map.put(sdd_name, md5);
                }
            }
        } catch (JSONException e) {
            // Errors are only printed. Fields set before the failing index keep their new values.
            e.printStackTrace();
        }

    }

    public final void parseBaseInfo(String baseInfo) {
        // split drops trailing empty strings, so "a|b|c|d|1|" gives 5 parts and is rejected;
        // exactly 6 parts are required.
        String[] parts = baseInfo.split("\\|");
        if (parts.length == 6) {
            group = parts[0];
            appname = parts[1];
            path = parts[2];
            icon = parts[3];
            // Neither parseInt is guarded, so a non-numeric flag throws NumberFormatException out
            // of both parse methods.
            avaliable = Integer.parseInt(parts[4]);
            eldermode = Integer.parseInt(parts[5]);
        } else {
            Log.e(TAG, "buildBaseInfo error");
        }

    }


}
