/*
 * Opens the link parameter in NativeWebViewActivity, with no callback to the page.
 */
package app.jsbridge.action.event.handler;

import android.app.Activity;
import android.content.Intent;

import app.util.ActivityHolder;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import com.solsator.base.activity.NativeWebViewActivity;

import java.util.Map;

public class OpenLinkHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        String link = params.get("link");

        // Unlike LaunchWebViewHandler, the intent is built from the held activity. Without one,
        // the request is silently dropped.
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity == null)
            return;

        Intent intent = new Intent(activity, NativeWebViewActivity.class);
        intent.putExtra("url", link);
        activity.startActivity(intent);
    }
}
