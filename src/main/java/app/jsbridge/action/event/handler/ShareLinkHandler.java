package app.jsbridge.action.event.handler;

import app.infra.ShareManager;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

/**
 * Shares the link described by the parameters through ShareManager's WeChat path, then always
 * replies with code 0 and empty data.
 */
public class ShareLinkHandler implements JsActionHandler {
    //分享连接数据
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        ShareManager.getInstance().shareLinkToWeChat(miniAppView, params);
        JsAction.sendCallback(miniAppView, params, 0, "");
    }
}
