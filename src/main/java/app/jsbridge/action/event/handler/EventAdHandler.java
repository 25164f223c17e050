/*
 * Passes the whole parameter map to the view's callBridge; it sends no callback of its own.
 */
package app.jsbridge.action.event.handler;

import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

public class EventAdHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        miniAppView.callBridge(params);
    }
}
