package app.jsbridge.action.event.handler;

import app.infra.ClipboardUtil;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

/**
 * Writes clipboardText through ClipboardUtil and replies with code 0. The result is sent as the
 * text true or false, not as a status code.
 */
public class SetClipboardHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        String clipboardText = params.get("clipboardText");
        boolean setSuccess = ClipboardUtil.setText(miniAppView, clipboardText);
        JsAction.sendCallback(miniAppView, params, 0, ""+setSuccess);
    }
}
