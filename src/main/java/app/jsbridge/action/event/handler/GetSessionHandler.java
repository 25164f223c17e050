/*
 * Returns the user session to the page. A stored non-empty session is Base64-decoded and then
 * decrypted with the private key named by KSC.KSM_a.
 */
package app.jsbridge.action.event.handler;

import android.util.Base64;

import app.infra.KeyStoreManager;
import app.infra.UserSession;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import com.solsator.base.manager.KSC;

import java.util.Map;

public class GetSessionHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        String session = UserSession.getInstance().getEncryptedUser();
        // An empty stored session is sent unchanged, so the page receives empty data with code 0
        // rather than an error.
        if (!"".equals(session)){
            byte[] encrypted = Base64.decode(session, Base64.NO_WRAP);
            session = new String(KeyStoreManager.getInstance().decryptWithPrivateKey(KSC.KSM_a, encrypted));
        }
        JsAction.sendCallback(miniAppView, params, 0, session);
    }
}
