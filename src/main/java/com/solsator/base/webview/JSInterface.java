/*
 * Bridge object whose postMessage page JavaScript can call; it parses each message into a
 * parameter map and routes it by invokeTarget. Target 1 sends the map to a single reused
 * LoadCompleteAction. Any other value builds the handler named in the message and runs it against
 * miniAppView, which must be set first through setMiniAppView.
 */
package com.solsator.base.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import app.jsbridge.LoadCompleteAction;
import app.jsbridge.PooledWebView;
import app.jsbridge.action.JsAction;
import app.miniapp.MiniAppView;

import java.util.Map;

public class JSInterface {
    public JsAction webViewHandler;
    public JsAction miniAppHandler;
    public int invokeTarget = INVOKE_TARGET_WEBVIEW_POOL;
    public MiniAppView miniAppView;
    public static final int INVOKE_TARGET_WEBVIEW_POOL = 1;
    public static final int INVOKE_TARGET_MINI_APP = 2;


    public int getInvokeTarget() {
        return invokeTarget;
    }

    public void setInvokeTarget(int invokeTarget) {
        this.invokeTarget = invokeTarget;
    }

    public void setMiniAppView(MiniAppView miniAppView) {
        this.miniAppView = miniAppView;
    }

    @JavascriptInterface
    public String postMessage(String dataString) {
        if (dataString == null) {
            return "postMessage-error url:null";
        }
        Map<String,String> paramsMap = PooledWebView.parseInvokeParams(dataString);
        Log.e("JSInterface", "invokeTarget=" + invokeTarget);
        if (invokeTarget == INVOKE_TARGET_WEBVIEW_POOL) {
            if (webViewHandler == null) {
                // Created on first use and then kept, so prepare is called on the same instance
                // for every later message.
                webViewHandler = new LoadCompleteAction();
            }
            webViewHandler.prepare(paramsMap);
        } else {
            String invokeHandlerName = paramsMap.get("$sdd_invokeHandlerName$");
            // Created for each message from the handler name it carries.
            miniAppHandler = JsAction.create(invokeHandlerName);
            // A null from create means no handler matched the name, and the message is dropped.
            if (miniAppHandler != null) {
                miniAppHandler.execute(miniAppView, paramsMap);
            }
        }
        return "postMessage";
    }
}
