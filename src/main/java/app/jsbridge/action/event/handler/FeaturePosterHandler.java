/*
 * Stores feature_poster_info in FeaturePosterStore and sends a local broadcast carrying the same
 * value. It sends no callback to the page.
 */
package app.jsbridge.action.event.handler;

import android.content.Intent;

import app.infra.FeaturePosterStore;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsator.base.NativeContext;
import com.solsator.base.activity.MainActivity;

import java.util.Map;

public class FeaturePosterHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        String feature_poster_info = params.get("feature_poster_info");
        // The value is stored before the broadcast, so a receiver can read it either from the
        // store or from the intent extra.
        FeaturePosterStore.getInstance().setValue(feature_poster_info);
        Intent intent = new Intent(miniAppView.getHost().getContext(), MainActivity.class);
        intent.putExtra("feature_poster_info", feature_poster_info);
        intent.setAction("com.solsator.event_get_feature_poster");
        // The broadcast goes through the application-wide LocalBroadcastManager, so only receivers
        // registered in this process with the matching action get it.
        LocalBroadcastManager.getInstance(NativeContext.getAppContext()).sendBroadcast(intent);
    }
}
