/*
 * Fetches the current user's data for the active mini-app package and keeps it encrypted in
 * memory. fetchUser() decrypts a stored user value from preferences with the keystore private key
 * and posts it, with the package time, to the user endpoint. It decrypts the reply's data field
 * with the package's AES key from KeyRegistry and saves the returned KSC.G_U_KEY value back to
 * preferences. It then caches the whole user object, public-key encrypted and Base64-encoded, in
 * encryptedUser.
 */
package app.infra;

import android.content.Context;
import android.util.Base64;

import com.solsator.base.manager.KSC;

import app.miniapp.MiniAppRepository;
import app.net.PostHttpClient;
import app.net.RequestResult;
import app.util.AesCipher;
import app.util.JsonUtils;
import app.util.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserSession {

    /**
     * Base64 of the user JSON encrypted with the keystore public key, or "" when the last fetch
     * produced no user.
     */
    private String encryptedUser = "";

    private static class Holder {
        private static UserSession instance = new UserSession();

        private static UserSession getInstance() {
            return instance;
        }
    }

    private UserSession() {

    }

    public static UserSession getInstance() {
        return UserSession.Holder.getInstance();
    }

    public String getEncryptedUser() {
        return encryptedUser;
    }

    // 加载当前小程序包所用的用户信息
    public String fetchUser(Context context) {
        String userJson = "";

        String storedUser = PrefsHelper.getString(context, KSC.G_U_KEY, "");
        // A stored value that fails to decode or decrypt is dropped without notice, and the
        // request is sent with "" instead.
        if (!"".equals(storedUser)) {
            try {
                byte[] bytes = Base64.decode(storedUser, Base64.NO_WRAP);
                userJson = new String(KeyStoreManager.getInstance().decryptWithPrivateKey(KSC.KSM_a, bytes));
            } catch (Exception e) {
            }
        }

        String currentPackage = MiniAppRepository.getInstance().getPackageTime();
        RequestResult result = requestUser(userJson, currentPackage);
        JSONObject currentUser = null;
        // A non-200 result, or any failure to decrypt or parse, leaves currentUser null, which
        // clears encryptedUser and returns "".
        if (result.getCode() == 200) {
            try {
                String value = result.getValue();
                JSONObject obj = JsonUtils.toJsonObject(value);
                String data = JsonUtils.getString(obj, "data");

                String rsaKey = KeyRegistry.getInstance().getDecryptedKey(currentPackage);
                String userInfo = new String(AesCipher.getInstance().decryptBase64(rsaKey.getBytes(), data));
                currentUser = JsonUtils.toJsonObject(userInfo);
            } catch (Exception e) {
                e.printStackTrace();
                currentUser = null;
            }
        }

        if (currentUser != null) {
            // The stored value is replaced only when the reply contains the KSC.G_U_KEY field;
            // otherwise the earlier stored value stays.
            if (currentUser.has(KSC.G_U_KEY)) {
                String myUserJson = JsonUtils.getString(currentUser, KSC.G_U_KEY);
                saveUser(context, myUserJson);
            }
            byte[] encrypt = KeyStoreManager.getInstance().encryptWithPublicKey(KSC.KSM_a, currentUser.toString().getBytes());
            encryptedUser = Base64.encodeToString(encrypt, Base64.NO_WRAP);
            userJson = currentUser.toString();
        } else {
            encryptedUser = "";
            userJson = "";
        }

        return userJson;
    }

    // 向当前包所在的官方服务器访问用户数据
    private RequestResult requestUser(String userJson, String currentPackage) {
        String URL_FETCH_USER_INFO = "https://api.service.example/api/user/get_user_by_ukey";
        // The pt query parameter is the package time without its sdd_p_ prefix, while the body
        // carries the full package_time.
        String pt = PackageCache.getInstance().extractPackageTime(currentPackage);
        String userInfoUrl = URL_FETCH_USER_INFO + "?pt=" + pt;
        Map<String, Object> params = new HashMap<>(4);
        params.put("package_time", currentPackage);
        params.put(KSC.G_U_KEY, userJson);
        PostHttpClient httpClient = new PostHttpClient();
        return httpClient.postSafe(userInfoUrl, params, "SDD_A");
    }

    public void setEncryptedUser(String encryptedUser) {
        this.encryptedUser = encryptedUser;
    }

    private void saveUser(Context context, String userInfo) {
        // Saved as Base64 of the public-key encrypted text, the form fetchUser() decodes and
        // decrypts on its next call.
        PrefsHelper.putString(context, KSC.G_U_KEY, Base64.encodeToString(KeyStoreManager.getInstance().encryptWithPublicKey(KSC.KSM_a, userInfo.getBytes()), Base64.NO_WRAP));
    }


}
