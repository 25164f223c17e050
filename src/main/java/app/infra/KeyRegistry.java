/*
 * Keeps per-package config JSON objects and turns each config's encrypted "key" field into plain
 * text on demand, caching the result. requestKeyExchange first posts to the setup endpoint, wraps
 * the returned "p" value in PEM header and footer text and stores it in KSC.SKM_p. It then
 * shuffles the three words key, pt and md5 into a comma-separated order, hands that order to the
 * native ggkp call, and posts it with KSC.SKM_c to the exchange endpoint. loadConfigs must run
 * before buildOutOrder, or the word list is empty.
 */
package app.infra;

import android.content.Context;
import android.util.Base64;

import app.net.PostHttpClient;
import app.net.RequestResult;
import app.util.JsonUtils;
import com.solsator.base.manager.KSC;
import com.solsator.base.manager.SDDNativeManger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Holds the key configs and performs the key exchange with the server
 * (request /sp for the server public key, then POST /gk).
 */
public class KeyRegistry {

    /**
     * The shared instance is created when this holder class is first initialized, so every
     * getInstance call returns the same object.
     */
    public static class InstanceHolder {
        public static KeyRegistry instance = new KeyRegistry();

        public static KeyRegistry getInstance() {
            return instance;
        }
    }

    /**
     * Maps a key id to its config. loadConfigs replaces this map by reference.
     */
    public Map<String, JSONObject> configs = new HashMap<>();

    /**
     * The words key, pt and md5, which buildOutOrder shuffles in place. The list stays empty until
     * loadConfigs fills it.
     */
    public List<String> wordOrder = new ArrayList<>(3);

    /**
     * Caches decrypted values by the same ids as configs. getDecryptedKey is not synchronized, so
     * two threads may both decrypt one id; the later put overwrites the earlier one.
     */
    public Map<String, String> decryptedKeys = new ConcurrentHashMap<>();

    public KeyRegistry() {
    }

    public static KeyRegistry getInstance() {
        return InstanceHolder.getInstance();

    }

    /**
     * The shuffle changes the shared list, and that order persists. The result keeps a trailing
     * comma, for example "pt,key,md5,"; String.split drops the trailing empty piece, which leaves
     * three items.
     */
    public final String buildOutOrder() {
        StringBuilder sb = new StringBuilder();
        Collections.shuffle(wordOrder);
        int size = wordOrder.size();
        for (int i = 0; i < size; i++) {
            sb.append(wordOrder.get(i));
            sb.append(",");
        }
        return sb.toString();
    }

    public String decryptKey(String encryptedKey) {
        byte[] data = Base64.decode(encryptedKey, Base64.NO_WRAP);
        // Decrypts the Base64-decoded bytes with the private key under alias KSC.KSM_a. The String
        // constructor uses the platform default charset.
        byte[] ret = KeyStoreManager.getInstance().decryptWithPrivateKey(KSC.KSM_a, data);
        return new String(ret);
    }

    /**
     * Returns the letter at the word's position in the order. For order ["pt","key","md5"], "key"
     * gives "b". A word that is not found gives "".
     */
    public String mapWordToOrder(String word, String[] out_order_array) {
        String[] map_word_array = new String[]{"a", "b", "c",};
        if (out_order_array.length != 3) {
            throw new RuntimeException("out_order_array.length mush be equal map_word_array.length");
        } else {
            for (int i = 0; i < out_order_array.length; i++) {
                if (out_order_array[i].equals(word))
                    return map_word_array[i];
            }
        }
        return "";
    }


    public String getDecryptedKey(String key) {
        String decrypted = decryptedKeys.get(key);
        if (decrypted != null) {
            return decrypted;
        }
        JSONObject config = configs.get(key);
        if (config == null) {
            // A missing config returns "" and is not cached, so a later loadConfigs can still
            // supply it.
            return "";
        }
        String enc_key = JsonUtils.getString(config, "key");
        decrypted = decryptKey(enc_key);

        decryptedKeys.put(key, decrypted);
        return decrypted;
    }

    public JSONObject getConfig(String key_id) {
        return configs.get(key_id);
    }

    public String getPublicKey() {
        return KSC.SKM_p;
    }

    /**
     * Also resets the word list to its fixed three entries, ready for the next exchange.
     */
    public synchronized void loadConfigs(Context ctx, Map<String, JSONObject> configs) {
        this.configs = configs;
        wordOrder.clear();
        wordOrder.add("key");
        wordOrder.add("pt");
        wordOrder.add("md5");

    }

    /**
     * Requests the server public key from /sp, then posts the key exchange to /gk.
     * The shuffled "out_order" is stored as the headers of the returned result.
     * If /sp fails its result is returned.
     */
    public RequestResult requestKeyExchange(String key, String appName) {
        RequestResult ret = requestSetupInfo();
        // Any non-200 setup result is returned unchanged to the caller.
        if (ret.getCode() == 200) {
            String serverPublicKey = "-----BEGIN PUBLIC KEY-----\n" +
                    JsonUtils.getString(JsonUtils.toJsonObject(JsonUtils.getString(JsonUtils.toJsonObject(ret.getValue()), "data")), "p") +
                    "-----END PUBLIC KEY-----\n";
            KSC.SKM_p = serverPublicKey;
            Map<String, Object> map = new HashMap<String, Object>();
            // The same order string is passed to ggkp and posted to the server, so the native side
            // and the server agree on the field order.
            String out_order = buildOutOrder();
            SDDNativeManger.getInstance().ggkp(key, out_order, appName);
            map.put("c", KSC.SKM_c);
            map.put("out_order", out_order);
            ret = new PostHttpClient().postSafe("https://api.service.example/api/gk", map, "SDD_W");
            // Stores the request map as the result headers, so the caller can read back
            // "out_order" and map the response fields.
            ret.setHeaders(map);
        }
        return ret;

    }

    public RequestResult requestSetupInfo() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        return new PostHttpClient().post("https://api.service.example/api/sp", map);
    }


}
