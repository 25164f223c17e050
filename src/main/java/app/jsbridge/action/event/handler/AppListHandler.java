/*
 * Replies with the JSON list of mini apps from MiniAppRepository, always with code 0.
 */
package app.jsbridge.action.event.handler;

import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppRepository;
import app.miniapp.MiniAppView;

import java.util.Map;

public class AppListHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        JsAction.sendCallback(miniAppView, params, 0, MiniAppRepository.getInstance().getMiniAppsJson());
    }
}
