/*
 * Starts NativeWebViewActivity for the requested url, optionally passing rjs and filter_url. It
 * sends no callback to the page.
 */
package app.jsbridge.action.event.handler;

import android.app.Activity;
import android.content.Intent;

import app.util.ActivityHolder;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import com.solsator.base.activity.NativeWebViewActivity;

import java.util.Map;

public class LaunchWebViewHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        String url = params.get("url");
        String rjs = params.get("rjs");
        String filter_url = params.get("filter_url");

        Intent intent = new Intent(miniAppView.getHost().getContext(), NativeWebViewActivity.class);
        intent.putExtra("url", url);
        // The url extra is always set, even when it is null. The other two extras are added only
        // when present, so the activity can tell an absent extra from an empty one.
        if (rjs != null)
            intent.putExtra("rjs", rjs);
        if (filter_url != null)
            intent.putExtra("filter_url", filter_url);


        // The activity is started from the activity held by ActivityHolder; the host context only
        // names the target class. With no held activity, nothing is launched.
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity == null)
            return;

        activity.startActivity(intent);
    }
}
