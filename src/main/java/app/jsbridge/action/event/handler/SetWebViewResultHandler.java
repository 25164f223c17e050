package app.jsbridge.action.event.handler;

import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

/**
 * Stores result as the view's page data, which OpenWebViewAction posts back on navigate_back. When
 * back is "1", the data is also posted immediately.
 */
public class SetWebViewResultHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        String data = params.get("result");
        miniAppView.setPageData(data);
        String back = params.get("back");
        if ("1".equals(back)) {
            miniAppView.postMessage(data);
        }
    }
}
