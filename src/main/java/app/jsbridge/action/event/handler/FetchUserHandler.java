/*
 * Answers a bridge call with UserSession's user, fetched with the host's context, and always
 * reports code 0.
 */
package app.jsbridge.action.event.handler;

import app.infra.UserSession;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

public class FetchUserHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        JsAction.sendCallback(miniAppView, params, 0, UserSession.getInstance().fetchUser(miniAppView.getHost().getContext()));
    }
}
