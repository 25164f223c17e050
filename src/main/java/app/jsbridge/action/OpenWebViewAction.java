/*
 * Handles open_webview requests, which either return to a previous page or open a new one.
 */
package app.jsbridge.action;

import app.miniapp.MiniAppView;

import java.util.Map;

public class OpenWebViewAction extends JsAction {
    @Override
    public void execute(MiniAppView miniAppView, Map<String, String> params) {
        /**
         * 检查是否有关闭当前View的请求
         */
        String routeType = params.get("route_type");
        // A route_type of navigate_back posts the page data stored by SetWebViewResultHandler. Any
        // other value, including a missing one, opens a page built from all the parameters.
        if ("navigate_back".equals(routeType)){
            String pageData = miniAppView.getPageData();
            miniAppView.postMessage(pageData);
        } else {
            miniAppView.openPage(params);
        }
    }
}
