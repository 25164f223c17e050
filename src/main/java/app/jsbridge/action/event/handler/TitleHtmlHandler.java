/*
 * Stores the ext parameter in TitleHtmlStore and sends a local broadcast carrying it, the same way
 * FeaturePosterHandler does. It sends no callback to the page.
 */
package app.jsbridge.action.event.handler;

import android.content.Intent;

import app.infra.TitleHtmlStore;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsator.base.NativeContext;
import com.solsator.base.activity.MainActivity;

import java.util.Map;

public class TitleHtmlHandler implements JsActionHandler {
    @Override
    public void handle(MiniAppView miniAppView, Map<String, String> params) {
        String ext = params.get("ext");
        // The value is stored before broadcasting, so receivers can read it from the store as well
        // as from the extra.
        TitleHtmlStore.getInstance().setValue(ext);
        Intent intent = new Intent(miniAppView.getHost().getContext(), MainActivity.class);
        intent.putExtra("ext", ext);
        intent.setAction("com.solsator.event_get_title_html");
        LocalBroadcastManager.getInstance(NativeContext.getAppContext()).sendBroadcast(intent);
    }
}
