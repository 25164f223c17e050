/*
 * Forwards a page request to the remote API on a background task and returns the result to the
 * page. The URL is the domain plus api_name, with the package time tag appended. The api_params
 * JSON becomes the POST body, with package_time added. Error codes are wrapped into a JSON
 * message; otherwise the body's data field is decrypted with a key derived from the package time.
 * The result is then sent back through JsAction.sendCallback.
 */
package app.jsbridge.action.event.handler;

import android.util.Log;

import app.infra.KeyRegistry;
import app.infra.PackageCache;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppRepository;
import app.miniapp.MiniAppView;
import app.net.PostHttpClient;
import app.net.RequestResult;
import app.task.ContextTask;
import app.task.TaskExecutor;
import app.util.AesCipher;
import app.util.JsonUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 向远程服务器发出请求
 */
public class RequestServiceHandler implements JsActionHandler {
    public static String TAG = "Event_request_sdd_service";
    public static String getTag() {
        return TAG;
    }

    /**
     * 向远程服务器发出请求
     */
    @Override
    public void handle(final MiniAppView miniAppView, Map<String, String> params) {
        //http 请求需要在另一个线程
        TaskExecutor.getInstance().execute(new ContextTask() {
            @Override
            public void run() {
                // remove both reads api_name and drops it from the shared map, which is later
                // passed to sendCallback.
                String apiName = params.remove("api_name");
                String api_domain = params.get("api_domain");
                // Without api_domain, a built-in default base is used.
                String domain = api_domain == null? "https://api.service.example/api": api_domain;

                String packageTime = MiniAppRepository.getInstance().getPackageTime();
                // The short pt value goes into the query string, while the full packageTime is
                // sent in the body and selects the decryption key.
                String pt = PackageCache.getInstance().extractPackageTime(packageTime);

                String url = domain + "/" + apiName;
                // Only apiName is checked for a question mark. For example, user/info gets ?pt=X,
                // while list?page=2 gets &pt=X.
                if (apiName.indexOf("?") == -1){
                    url += "?pt="+pt;
                }else{
                    url += "&pt="+pt;
                }

                String apiParams = params.get("api_params");
                Map<String, Object> requestParams = new HashMap<>();
                if (apiParams != null) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // With LONG_OR_DOUBLE, integral JSON numbers become Long instead of Gson's
                    // default Double. For example, {"id":5} is sent as 5 rather than 5.0.
                    gsonBuilder.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE);
                    requestParams = gsonBuilder.create().fromJson(apiParams, new TypeToken<HashMap<String, Object>>() {}.getType());
                }

                // This field is set after parsing, so it overwrites any package_time that the page
                // supplied.
                requestParams.put("package_time", packageTime);

                RequestResult ret = new PostHttpClient().postSafe(url, requestParams, "SDD_A");
                JSONObject resultJson = null;
                // The code forwarded to the page starts as the HTTP result code and is changed
                // only by the parse failure below.
                int code = ret.getCode();

                /**
                 * 返回错误
                 */
                if (ret.getCode() == -8888 || ret.getCode() == -9999){
                    resultJson = new JSONObject();
                    JsonUtils.putString(resultJson, "code", "" + ret.getCode());
                    JsonUtils.putString(resultJson, "message", ret.getValue());
                } else if(ret.getCode() == -77778888) {
                    resultJson = new JSONObject();
                    JsonUtils.putString(resultJson, "code", "" + ret.getCode());
                    JsonUtils.putString(resultJson, "message", "服务不可用,请稍后再试("+ret.getCode()+")");
                    JsonUtils.putString(resultJson, "cause", ret.getValue());
                }
                else{
                    try {
                        resultJson = JsonUtils.toJsonObject(ret.getValue());

                        // An absent or empty data field is left as it is. Only non-empty data is
                        // decrypted and written back in place.
                        if (resultJson.has("data")) {
                            String data = JsonUtils.getString(resultJson, "data");

                            if (!"".equals(data)) {
                                String dataKey = KeyRegistry.getInstance().getDecryptedKey(packageTime);
                                data = new String(AesCipher.getInstance().decryptBase64(dataKey.getBytes(), data));
                                Log.i(RequestServiceHandler.getTag(), url+"="+data);
                                JsonUtils.putString(resultJson, "data", data);
                            }
                        }
                    }
                    catch (Exception e){
                        // Any failure while parsing or decrypting replaces the whole result with a
                        // format-error message and code -1.
                        resultJson = new JSONObject();
                        JsonUtils.putString(resultJson, "message", "返回数据格式有误");
                        code = -1;
                    }
                }

                JsAction.sendCallback(miniAppView, params, code, resultJson.toString());
            }
        });
    }
}
