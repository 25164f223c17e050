package app.jsbridge.action.event.handler;

import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

public class TabHostHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        // "hide" hides the main tab bar; any other value shows it.
        miniAppView.postEvent(params.get("ext"));
    }
}
