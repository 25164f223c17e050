/*
 * Bridges JavaScript calls into the app: postMessage parses the posted string into a map and hands
 * it either to a new WebViewPoolDispatcher or to an InvokeHandler looked up by name and run
 * against the stored WebPage. The target defaults to the WebView pool and is switched with
 * setInvokeTarget.
 */
package com.solsator.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import c.core.miniapp.WebPage;
import c.core.webview.WebViewEngine;
import c.core.webview.WebViewPoolDispatcher;
import c.core.webview.handler.InvokeHandler;

import java.util.Map;

public class JSInterface {
    public static final int INVOKE_TARGET_WEBVIEW_POOL = 1;
    public static final int INVOKE_TARGET_MINI_APP = 2;
    public int invokeTarget = INVOKE_TARGET_WEBVIEW_POOL;
    public WebPage miniAppView;
    public int getInvokeTarget() {
        return invokeTarget;
    }

    @JavascriptInterface
    public String postMessage(String params){
        String toast = "postMessage";
        // A null message returns postMessage-error url:null and dispatches nothing.
        if(params == null){
            toast +="-error url:null";
            return toast;
        }
        Map<String,String> map = WebViewEngine.parseParams(params);
        Log.e("JSInterface","invokeTarget="+invokeTarget);
        if(invokeTarget == INVOKE_TARGET_WEBVIEW_POOL){
            new WebViewPoolDispatcher().dispatch(map);
        }else{
            String handler = map.get("$sdd_invokeHandlerName$");
            InvokeHandler invokeHandler = InvokeHandler.find(handler);
            if(invokeHandler != null){
                invokeHandler.invoke(miniAppView,map);
            }
        }
        return toast;
    }

    public void setInvokeTarget(int invokeTarget) {
        this.invokeTarget = invokeTarget;
    }

    public void setMiniAppView(WebPage miniAppView) {
        this.miniAppView = miniAppView;
    }
}
