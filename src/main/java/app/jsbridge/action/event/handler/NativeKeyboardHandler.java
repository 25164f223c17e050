/*
 * Shows the soft keyboard for the mini app's WebView when the page asks. No callback is sent back
 * to the page.
 */
package app.jsbridge.action.event.handler;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import app.jsbridge.ThreadUtils;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

public class NativeKeyboardHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        final WebView webView = miniAppView.getWebView();
        // Without a WebView there is nothing to focus, so the call is dropped.
        if (webView == null)
            return;

        // Focus and the input method are touched on the main thread; runOnUiThread runs at once if
        // already there.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.requestFocus();
                InputMethodManager imm = (InputMethodManager) webView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
}
