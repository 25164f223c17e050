package app.jsbridge.action.event.handler;

import android.util.Base64;

import app.infra.KeyStoreManager;
import app.infra.UserSession;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;
import app.util.PrefsHelper;

import com.solsator.base.manager.KSC;

import java.util.Map;

public class UserIdentityHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        // Stored the way UserSession.fetchUser reads it back: encrypted with the public key, then
        // Base64 without wrapping; the session that KSC.E_G_U_I answers becomes this user.
        String user = params.get(KSC.G_U_KEY);
        byte[] encrypted = KeyStoreManager.getInstance().encryptWithPublicKey(KSC.KSM_a, user.getBytes());
        String stored = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        PrefsHelper.putString(miniAppView.getHost().getContext(), KSC.G_U_KEY, stored);
        UserSession.getInstance().setEncryptedUser(stored);
        JsAction.sendCallback(miniAppView, params, 0, "");
    }
}
