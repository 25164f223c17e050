/*
 * Builds one shared OkHttp client in a static block, with retries, fixed timeouts and a proxy
 * selector that always returns no proxy. execute() sends a GET or a POST, running the call
 * synchronously and wrapping status, body stream and content length in a StreamResponse whose
 * stream the caller must close. For a POST, the JSON body comes from buildParams, which wraps the
 * payload in a {"pf", "data"} envelope. Depending on encryptMethod, "data" is a passed-through
 * value, AES output, public-key output or plain Base64 JSON.
 */
package app.net;

import android.util.Base64;

import app.infra.CommonParams;
import app.infra.KeyRegistry;
import app.infra.KeyStoreManager;
import app.util.AesCipher;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HTTP客户端基类
 */
public class BaseHttpClient {

    /**
     * Static, so every subclass instance shares one connection pool and configuration.
     */
    public static OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true);
        // Reads may wait up to 100 seconds; writes and connects up to 60 seconds.
        builder.readTimeout(100, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.connectTimeout(60, TimeUnit.SECONDS);
        // 设置无代理
        ProxySelector proxySelector = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI goes direct, so system or user proxy settings are ignored.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
            }
        };
        builder.proxySelector(proxySelector);
        client = builder.build();
    }

    /**
     * 构建请求参数
     */
    public final String buildParams(Map<String, Object> data, String encryptMethod) {
        // Mutates the caller's map by adding common params and "ts"; a null map is replaced by a
        // fresh one. The output has the shape {"pf":"<platform>","data":"<payload>"}.
        Map<String, Object> params = new HashMap<>();
        String platform = CommonParams.getInstance().getPlatform();
        params.put("pf", platform);

        if (data == null) {
            data = new HashMap<>();
        }
        CommonParams.getInstance().addCommonParams(data);
        // Added after the common params, so it overwrites any "ts" they set; milliseconds, as a
        // string.
        data.put("ts", System.currentTimeMillis() + "");

        Gson encoder = new Gson();
        // For SDD_W, the caller's "c" entry is sent verbatim and must be a String. The common
        // params and ts added above are not sent.
        if ("SDD_W".equals(encryptMethod)) {
            params.put("data", (String) data.get("c"));
        } else {
            String jsonData = encoder.toJson(data);
            // SDD_A requires a non-blank "package_time" string in the map; the key fetched for
            // that time encrypts the JSON, and the result is Base64 without line breaks.
            if ("SDD_A".equals(encryptMethod)) {
                String packageTime = (String) data.get("package_time");
                if (packageTime == null || "".equals(packageTime.trim())) {
                    throw new RuntimeException(
                            String.format("not found package_time in data map ,encrypt_method=%s", encryptMethod));
                }
                String appKey = KeyRegistry.getInstance().getDecryptedKey(packageTime);
                byte[] encrypted = AesCipher.getInstance().encrypt(appKey.getBytes(), jsonData.getBytes());
                jsonData = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                params.put("data", jsonData);
            } else if ("SDD_R".equals(encryptMethod)) {
                // SDD_R Base64-decodes the registry's public key and encrypts the JSON bytes with
                // it.
                String publicKeyBase64 = KeyRegistry.getInstance().getPublicKey();
                byte[] publicKey = Base64.decode(publicKeyBase64.getBytes(), Base64.NO_WRAP);
                byte[] encrypted = KeyStoreManager.getInstance().encryptWithKeyBytes(jsonData.getBytes(), publicKey);
                jsonData = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                params.put("data", jsonData);
            } else {
                // Any other method, including "", sends the JSON only Base64-encoded, without
                // encryption.
                jsonData = Base64.encodeToString(jsonData.getBytes(), Base64.NO_WRAP);
                params.put("data", jsonData);
            }
        }
        return encoder.toJson(params);
    }

    /**
     * Tolerates null; a close failure is logged, not thrown.
     */
    public void closeReader(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the exact string "POST" sends a body; anything else becomes a GET that ignores data and
     * encryptMethod. Non-2xx statuses are not thrown but passed through as the code.
     */
    public StreamResponse execute(String method, String url, Map<String, Object> data, String encryptMethod)
            throws IOException {
        Request request;
        if (method.equals("POST")) {
            MediaType mediaType = MediaType.get("application/json; charset=utf-8");
            String requestBody = buildParams(data, encryptMethod);
            RequestBody body = RequestBody.create(requestBody, mediaType);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(body);
            request = requestBuilder.build();
        } else {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.get();
            request = requestBuilder.build();
        }

        Response response = client.newCall(request).execute();
        ResponseBody responseBody = response.body();
        InputStream inputStream = responseBody.byteStream();
        // OkHttp reports -1 as the content length when it is unknown.
        StreamResponse streamResponse = new StreamResponse(response.code(), inputStream, responseBody.contentLength());
        streamResponse.setUrl(url);
        return streamResponse;
    }
}
