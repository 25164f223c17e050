package app.jsbridge.action.event.handler;

import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

public class MiniAppMountedHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        // Only the first mount of the page reports completion to the loadPage listener.
        if (miniAppView.tryStart()) {
            miniAppView.getListener().onComplete();
        }
    }
}
