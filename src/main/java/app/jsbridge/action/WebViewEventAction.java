/*
 * Dispatches webview_event requests by their eventType parameter to a JsActionHandler. A handler
 * found through NativeEventRegistry is cached in this instance's map for later calls. A
 * synchronous failure is reported to the page as code -1.
 */
package app.jsbridge.action;

import app.jsbridge.action.event.NativeEventRegistry;
import app.miniapp.MiniAppView;

import java.util.HashMap;
import java.util.Map;

public class WebViewEventAction extends JsAction {
    public Map<String,JsActionHandler> handlers;

    public WebViewEventAction() {
        handlers = new HashMap<>();
    }

    @Override
    public void execute(MiniAppView miniAppView, Map<String, String> params) {
        String event = params.get("eventType");
        // This map is per instance, so the cache lasts only as long as this action object.
        JsActionHandler actionHandler = handlers.get(event);

        if (actionHandler == null) {
            actionHandler = NativeEventRegistry.lookup(event);
            if (actionHandler == null) {
                return;
            }
            // Unknown events return above without caching and without sending any callback.
            handlers.put(event, actionHandler);
        }

        try {
            actionHandler.handle(miniAppView, params);
        } catch (Exception e) {
            e.printStackTrace();
            // Only exceptions thrown while handle is running land here; the page then receives
            // code -1 with empty data.
            sendCallback(miniAppView, params, -1, "");
        }
    }
}
