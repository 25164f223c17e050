/*
 * Runs WxPayHandler's pay with the view and parameters, then replies with empty data and code 200
 * on true or -1 on false.
 */
package app.jsbridge.action.event.handler;

import app.infra.WxPayHandler;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

public class PermissionRequestHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        JsAction.sendCallback(miniAppView, params, WxPayHandler.getInstance().pay(miniAppView, params)?200:-1, "");
    }
}
