/*
 * Opens the app store page and then always replies with code 0 and data "0", whatever the store
 * launch did.
 */
package app.jsbridge.action.event.handler;

import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;
import app.util.MarketLauncher;

import java.util.Map;

public class RateAppHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        MarketLauncher.getInstance().openStore(miniAppView.getHost().getContext());
        JsAction.sendCallback(miniAppView, params, 0, "0");
    }
}
