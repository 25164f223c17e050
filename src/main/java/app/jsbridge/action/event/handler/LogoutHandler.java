/*
 * Removes the stored preference under KSC.G_U_KEY, then replies with whatever fetchUser returns.
 */
package app.jsbridge.action.event.handler;

import app.infra.UserSession;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;
import app.util.PrefsHelper;

import com.solsator.base.manager.KSC;

import java.util.Map;

public class LogoutHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        PrefsHelper.remove(miniAppView.getHost().getContext(), KSC.G_U_KEY);
        // fetchUser runs only after the removal above, so reordering these two calls changes what
        // the page receives.
        JsAction.sendCallback(miniAppView, params, 0, UserSession.getInstance().fetchUser(miniAppView.getHost().getContext()));
    }
}
