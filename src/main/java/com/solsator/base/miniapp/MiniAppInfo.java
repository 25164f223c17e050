package com.solsator.base.miniapp;

import android.util.Log;

import app.infra.CommonParams;
import app.infra.OaidManager;
import app.miniapp.MiniAppRepository;
import app.util2.AppInfo;
import app.util2.JsonUtils;

import com.solsator.base.activity.SplashActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata for one mini app, parsed from a JSON object keyed by its numeric id.
 */
public class MiniAppInfo {
    private static final String TAG = "MiniAppInfo";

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
     * Keys are stored without an extension, so the name is cut at the first dot: "main.sdd" looks
     * up "main", and "a.b.sdd" looks up "a". Unknown names give null.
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
     * Serialises display fields plus app and device context; appid, path and labels are not
     * included.
     */
    public JSONObject toJson() {
        JSONObject obo = new JSONObject();
        JsonUtils.putString(obo, "appname", getAppName());
        JsonUtils.putString(obo, "icon", getIcon());
        JsonUtils.putString(obo, "desc", getDesc());
        JsonUtils.putJsonObject(obo, "options", options_JSONObject);
        JsonUtils.putString(obo, "framework", AppInfo.getVersionCode() + "-" + AppInfo.getVersionName());
        JsonUtils.putString(obo, "app_version", MiniAppRepository.getInstance().getVersion());
        JsonUtils.putString(obo, "app_start_id", CommonParams.getInstance().getStartId());
        JsonUtils.putString(obo, "app_install_id", CommonParams.getInstance().getInstallId());
        JsonUtils.putString(obo, "resolution_height", SplashActivity.screenHeight + "");
        JsonUtils.putString(obo, "resolution_width", SplashActivity.screenWidth + "");
        JsonUtils.putString(obo, "serial_no", OaidManager.getInstance().getOaid());
        return obo;
    }

    /**
     * Reads only the first key, taken as the app id, mapped to an array of positional fields. An
     * empty object leaves all defaults.
     */
    public void parseFromJson(JSONObject obj) {
        Iterator<String> iterator = obj.keys();
        if (!iterator.hasNext()) return;
        String appid_str = iterator.next();
        // A non-numeric key throws NumberFormatException, which the JSONException catch below does
        // not cover.
        appid = Integer.parseInt(appid_str);

        try {
            // Each slot is read only if the array is long enough, so a shorter array keeps the
            // defaults for the later fields.
            JSONArray vv = obj.getJSONArray(appid_str);
            if (vv.length() > 0) {
                parseBaseInfo(vv.getString(0));
            }
            if (vv.length() > 1) {
                labels = vv.getString(1);
            }
            if (vv.length() > 2) {
                desc = vv.getString(2);
            }
            if (vv.length() > 3) {
                ver = vv.getString(3);
            }
            if (vv.length() > 4) {
                timestamp = vv.getLong(4);
            }
            if (vv.length() > 5) {
                // Slot 5 holds JSON text, not a nested object, and is parsed again here.
                options_JSONObject = new JSONObject(vv.getString(5));
                options = JsonUtils.toStringMap(options_JSONObject);
            }
            if (vv.length() > 6) {
                linkminiAppId = vv.getString(6);
            }
            if (vv.length() > 8) {
                mini_app_type = vv.getString(8);
            }
            if (vv.length() > 9) {
                String sdd_md5_json = vv.getString(9);
                JSONObject sdd_md5_json_o = new JSONObject(sdd_md5_json);
                Iterator<String> tmp_iterator = sdd_md5_json_o.keys();
                while (tmp_iterator.hasNext()) {
                    String sdd_name = tmp_iterator.next();
                    String md5 = JsonUtils.getString(sdd_md5_json_o, sdd_name);
                    sdd_md5_map.put(sdd_name, md5);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects exactly six '|' separated parts, group|name|path|icon|available|eldermode, e.g.
     * "g|Calc|/p|i.png|1|0". Any other count only logs.
     */
    public final void parseBaseInfo(String bi) {
        String[] ss = bi.split("\\|");
        if (ss.length == 6) {
            group = ss[0];
            appname = ss[1];
            path = ss[2];
            icon = ss[3];
            // parseInt throws on a non-numeric part after the earlier fields are already assigned.
            avaliable = Integer.parseInt(ss[4]);
            eldermode = Integer.parseInt(ss[5]);
        } else {
            Log.e(TAG, "buildBaseInfo error");
        }

    }


}
