/*
 * Reads the current clipboard text through ClipboardUtil and returns it to the page with code 0.
 */
package app.jsbridge.action.event.handler;

import app.infra.ClipboardUtil;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

public class GetClipboardHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        final String clipboardText = ClipboardUtil.getText(miniAppView);
        JsAction.sendCallback(miniAppView, params, 0, clipboardText);
    }
}
