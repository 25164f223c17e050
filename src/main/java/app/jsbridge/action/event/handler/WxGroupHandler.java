/*
 * Opens customer service, either the general entry or a chat at wx_cs_link when that parameter is
 * given. It then sets the SDD_WX_GROUP_FLAG preference to 1 and sends no callback.
 */
package app.jsbridge.action.event.handler;

import app.infra.ShareManager;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;
import app.util.PrefsHelper;

import java.util.Map;

public class WxGroupHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        String link = params.get("wx_cs_link");
        // A null or empty link falls back to the general customer-service entry. Either way, the
        // flag below is still recorded.
        if (link == null || "".equals(link)) {
            ShareManager.getInstance().openCustomerService(miniAppView.getHost().getContext());
        } else {
            ShareManager.getInstance().openCustomerServiceChat(miniAppView.getHost().getContext(), link);
        }

        //记录状态
        PrefsHelper.putInt(miniAppView.getHost().getContext(), "SDD_WX_GROUP_FLAG", 1);
    }
}
