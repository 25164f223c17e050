/*
 * Reads launch parameters from the activity's intent data URI, but only when its path equals
 * /openminiapp ignoring case. With no intent, no data or another path, it returns an empty map.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkParser {

    public static Map<String, String> getDeepLinkParams(Activity activity) {
        String deeplink_miniapp="";
        String deeplink_miniapp_data="";
        String deeplink_page_name="";
        String download_keyword="";
        Uri data;
        Map<String, String> deeplinkmap = new HashMap<>(3);
        Intent intent = activity.getIntent();
        if (intent == null) {
            return deeplinkmap;
        }
        data = intent.getData();
        if (data == null) {
            return deeplinkmap;
        }
        if (!  data.getPath().equalsIgnoreCase("/openminiapp")) {
            return deeplinkmap;
        }
        // An exception in this block leaves the map empty, since the puts come last.
        try {
        String miniAppId = data.getQueryParameter("id");
        // id and page_name count only when non-blank, while data and download_keyworkd are kept
        // even when empty.
        if(miniAppId!=null && ! "".equals(miniAppId.trim())){
            deeplink_miniapp=miniAppId;
        }
        String invoke_file = data.getQueryParameter("page_name");
        if(invoke_file!=null && ! "".equals(invoke_file.trim())){
            // Example: page_name=home becomes home.sdd.
            deeplink_page_name=invoke_file+".sdd";
        }
        String invoke_param = data.getQueryParameter("data");
        if(invoke_param!=null){
            deeplink_miniapp_data=invoke_param;
        }
        String keyword = data.getQueryParameter("download_keyworkd");
        if(keyword!=null){
            download_keyword=keyword;
        }
            // All four keys are stored, with "" for any value not supplied, so callers can read
            // each key without a null check.
            deeplinkmap.put("deeplink_miniapp",deeplink_miniapp);
            deeplinkmap.put("deeplink_page_name",deeplink_page_name);
            deeplinkmap.put("deeplink_miniapp_data",deeplink_miniapp_data);
            deeplinkmap.put("download_keyworkd",download_keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deeplinkmap;
    }

}
