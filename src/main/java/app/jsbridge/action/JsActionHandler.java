/*
 * Contract for one bridge event: act on the mini-app view using the page's string parameters.
 */
package app.jsbridge.action;

import app.miniapp.MiniAppView;

import java.util.Map;

public interface JsActionHandler {
    void handle(MiniAppView miniAppView, Map<String, String> params);
}
