/*
 * Checks whether the view holds every permission in a JSON array and replies with text rather than
 * a status code.
 */
package app.jsbridge.action.event.handler;

import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;
import app.util.JsonUtils;

import java.util.Map;

import org.json.JSONArray;

public class PermissionCheckHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        String permis = params.get("permissions");
        JSONArray jPermissions = JsonUtils.toJsonArray(permis);
        // Each array entry is converted to a string; a missing entry becomes empty. For example,
        // ["a","b"] becomes {"a","b"}.
        String[] permissions = new String[jPermissions.length()];
        for (int i = 0, size = jPermissions.length(); i < size; i++) {
            permissions[i] = jPermissions.optString(i, "");
        }
        // The code is always 0. The data is "0" when hasPermissions returns true and "1"
        // otherwise.
        if (miniAppView.hasPermissions(permissions)) {
            JsAction.sendCallback(miniAppView, params, 0,"0");
        } else {
            JsAction.sendCallback(miniAppView, params, 0,"1");
        }
    }
}
