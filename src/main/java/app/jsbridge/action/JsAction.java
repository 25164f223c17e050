/*
 * Turns a bridge request into an action object and gives every handler one way to answer the page.
 * fromUri takes the URI authority as the action name, and create maps that name to
 * OpenWebViewAction or WebViewEventAction. Subclasses override execute; prepare and execute do
 * nothing here. sendCallback builds a JSBridge_callback call from the request's callback and
 * request_id parameters and runs it on the host web view on the main thread.
 */
package app.jsbridge.action;

import android.net.Uri;

import app.jsbridge.PooledWebView;
import app.jsbridge.ThreadUtils;
import app.miniapp.MiniAppView;
import app.util.Base64Util;

import java.util.Map;

public abstract class JsAction {
    public static JsAction fromUri(Uri uri){
        String actionName = uri.getAuthority();
        return create(actionName);
    }

    public static JsAction create(String actionName){
        // Names are matched ignoring case, so OPEN_WEBVIEW also works. Any other name yields null,
        // which callers must check for.
        if (actionName.equalsIgnoreCase("open_webview"))
            return new OpenWebViewAction();
        if (actionName.equalsIgnoreCase("webview_event"))
            return new WebViewEventAction();
        return null;
    }

    public void prepare(Map<String, String> params){

    }

    public static void sendCallback(MiniAppView miniAppView, Map<String,String> params, int code, String data){
        String callback = params.get("callback");

        // If the callback parameter is missing or blank, no reply is built at all.
        if (callback == null || "".equals(callback.trim()))
            return;

        PooledWebView host = miniAppView.getHost();
        // If the host web view is null or already destroyed, the reply is dropped without any
        // error.
        if (host == null || host.isDestroyed())
            return;

        String requestId = params.get("request_id");
        requestId = requestId == null ? "": requestId;
        // Only data is Base64-encoded; callback and requestId are escaped by escapeJsString
        // instead.
        String b64Data = Base64Util.encode(data);
        // Every argument is quoted, including the numeric code. For example, callback cb, request
        // id 7 and code 0 give JSBridge_callback('cb','7','0','<base64 data>').
        final String js = "JSBridge_callback('"+escapeJsString(callback)+"','"+escapeJsString(requestId)+"','"+code+"','"+b64Data+"')";

        // executeJs is always posted to the main thread, so handlers that run on background tasks
        // can call sendCallback directly.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                host.executeJs(js);
            }
        });
    }

    public void execute(MiniAppView miniAppView, Map<String, String> params){

    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
