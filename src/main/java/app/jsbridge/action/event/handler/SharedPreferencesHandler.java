/*
 * Reads or writes one string preference for the page. "set" stores value under key; any other
 * action, or none, reads the key with "" as the default.
 */
package app.jsbridge.action.event.handler;

import android.content.Context;

import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;
import app.util.PrefsHelper;

import java.util.Map;

public class SharedPreferencesHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        Context context = miniAppView.getHost().getContext();
        String action = params.get("action");
        String key = params.get("key");

        if ("set".equals(action)) {
            boolean saved = PrefsHelper.putString(context, key, params.get("value"));
            // Concatenation turns the save result into the text "true" or "false".
            JsAction.sendCallback(miniAppView, params, 0, "" + saved);
        } else {
            JsAction.sendCallback(miniAppView, params, 0, PrefsHelper.getString(context, key, ""));
        }
    }
}
