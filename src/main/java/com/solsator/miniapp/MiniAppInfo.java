/*
 * Holds one mini app's description, filled by parseFromJson from a JSON object whose first key is
 * the numeric app id and whose value is an array read by position. Any entry the array lacks
 * leaves its field at the default. toJson exports some of these fields together with device,
 * session and screen data, and getMd5 looks up a checksum by file name.
 */
package com.solsator.miniapp;

import android.util.Log;

import core.app.manager.SessionManager;
import core.app.miniapp.MiniAppManager;
import core.app.util.DeviceInfo;
import core.app.util.JsonUtils;

import com.solsator.activity.SplashActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小应用信息
 */
public class MiniAppInfo {
    private static final String TAG = "MiniAppInfo";

    private String version;//版本，小应用版本号
    private long timestamp; //版本时间

    private JSONObject optionsJson;
    private Map<String, String> options;

    /**
     * Stays -1 until parseFromJson reads an id.
     */
    private int appid = -1;

    //app信息
    private String appname = ""; //小应用名
    private String path = ""; //路径
    private String icon = ""; //图标
    private int avaliable = 1; //是否可用
    private int eldermode = 0;//是否支持长辈版


    private String labels = ""; //小应用相关的标签

    private String desc = ""; //描述

    private String linkminiAppId = ""; //关联的小应用id

    private String buildmode = ""; //构建模式

    private String group = ""; //小应用分组

    private String mini_app_type = "";

    /**
     * Keys are file names without extension, since getMd5 strips it; parsing adds to this map
     * without clearing it, so a repeated key takes the later value.
     */
    private Map<String, String> sdd_md5_map = new HashMap<>();

    /**
     * 构建基本信息，格式为以 | 分隔的6项
     */
    private void buildBaseInfo(String info) {
        // The pipe is escaped because split takes a regex, and split drops trailing empty parts,
        // so "a|b|c|d|1|" yields five items and is rejected. "g|Calc|calc/index|calc.png|1|0" sets
        // group g, appname Calc, avaliable 1 and eldermode 0, while a non-numeric flag makes
        // parseInt throw NumberFormatException, which parseFromJson does not catch.
        String[] item_list = info.split("\\|");
        if (item_list.length == 6) {
            int index = 0;
            group = item_list[index++];
            appname = item_list[index++];
            path = item_list[index++];
            icon = item_list[index++];
            avaliable = Integer.parseInt(item_list[index++]); //是否可用
            eldermode = Integer.parseInt(item_list[index++]);//长辈模式
        } else {
            Log.e(TAG, "buildBaseInfo error");
        }
    }


    public int getAppId() {
        return appid;
    }

    public String getAppName() {
        return appname;
    }

    public int getAvailable() {
        return avaliable;
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "appname", getAppName());
        JsonUtils.putString(json, "icon", getIcon());
        JsonUtils.putString(json, "desc", getDesc());
        JsonUtils.putJson(json, "options", optionsJson);
        // framework is the OS name and the SDK version joined by a hyphen.
        JsonUtils.putString(json, "framework", DeviceInfo.getOsName() + "-" + DeviceInfo.getSdkVersion());
        JsonUtils.putString(json, "app_version", MiniAppManager.getInstance().getAppVersion());
        JsonUtils.putString(json, "app_start_id", SessionManager.getInstance().getStartId());
        JsonUtils.putString(json, "app_install_id", SessionManager.getInstance().getInstallId());
        JsonUtils.putString(json, "resolution_height", SplashActivity.screenHeight + "");
        JsonUtils.putString(json, "resolution_width", SplashActivity.screenWidth + "");
        return json;
    }

    public String getMiniAppType() {
        return mini_app_type;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public String getMd5(String filename) {
        // Only the text before the first dot is used, so main.bundle.js looks up main; a name with
        // no dot is used whole, and an unknown key gives null.
        int index = filename.indexOf(".");
        String key = filename;
        if (index != -1)
            key = filename.substring(0, index);
        String md5 = sdd_md5_map.get(key);
        return md5;
    }

    public String getPath() {
        return path;
    }

    public void parseFromJson(JSONObject json) {
        // Only the first key is read; an empty object leaves every field unchanged, and a
        // non-numeric key throws NumberFormatException before the try.
        Iterator<String> iterator = json.keys();
        if (iterator.hasNext()) {
            final String key = iterator.next();
            appid = Integer.parseInt(key); //小应用的id
            try {
                final JSONArray sub_json_array = json.getJSONArray(key);
                // Positions: 0 base info, 1 labels, 2 description, 3 version, 4 timestamp, 5
                // options, 6 linked id, 7 skipped, 8 type, 9 checksum map.
                int index = 0;
                //基本信息
                if (index < sub_json_array.length())
                    buildBaseInfo(sub_json_array.getString(index++));
                //标签
                if (index < sub_json_array.length())
                    labels = sub_json_array.getString(index++);
                //小应用描述
                if (index < sub_json_array.length())   //描述
                    desc = sub_json_array.getString(index++);
                //版本version
                if (index < sub_json_array.length())
                    version = sub_json_array.getString(index++);
                //版本时间
                if (index < sub_json_array.length())
                    timestamp = sub_json_array.getLong(index++);
                //自定义参数options 格式为json 内容自定义
                if (index < sub_json_array.length()) {
                    // Options arrive as a JSON string, kept both as the parsed object for toJson
                    // and as a string map for getOptions.
                    optionsJson = new JSONObject(sub_json_array.getString(index++));
                    options = JsonUtils.toMap(optionsJson); //json转map
                }
                //关联的小应用id
                if (index < sub_json_array.length())
                    linkminiAppId = sub_json_array.getString(index++);
                //跳过未使用的一项
                index++;
                //小应用类型
                if (index < sub_json_array.length())
                    mini_app_type = sub_json_array.getString(index++);
                if (index < sub_json_array.length()) {
                    String sdd_md5_list_string = sub_json_array.getString(index++);
                    // The checksum entry is itself a JSON string that maps file keys to checksums.
                    JSONObject sdd_md5_list = new JSONObject(sdd_md5_list_string);
                    Iterator<String> sdd_md5_list_iterator = sdd_md5_list.keys();
                    while (sdd_md5_list_iterator.hasNext()) {
                        final String md5_key = sdd_md5_list_iterator.next();
                        final String md5 = JsonUtils.getString(sdd_md5_list, md5_key);
                        sdd_md5_map.put(md5_key, md5);
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops parsing at the failing entry, and fields read before it
                // keep their new values.
                e.printStackTrace();
            }
        }
    }



}
