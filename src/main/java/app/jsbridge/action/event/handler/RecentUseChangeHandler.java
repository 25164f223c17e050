/*
 * On a background task, records the appid as recently used and then broadcasts a reload intent
 * with action=add through the view. It sends no callback to the page.
 */
package app.jsbridge.action.event.handler;

import android.content.Intent;

import app.infra.RecentUseStore;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;
import app.task.ContextTask;
import app.task.TaskExecutor;

import java.util.Map;

public class RecentUseChangeHandler implements JsActionHandler {
    @Override
    public void handle(final MiniAppView miniAppView, final Map<String, String> params) {
        TaskExecutor.getInstance().execute(new ContextTask() {
            @Override
            public void run() {
                String appId = params.get("appid");
                // The use is recorded before the broadcast, so receivers that reload see the new
                // entry.
                RecentUseStore.getInstance().recordUse(appId);
                final Intent intent = new Intent();
                intent.setAction("com.solsator.indexdata.reload");
                intent.putExtra("action", "add");
                miniAppView.sendBroadcastIntent(intent); // 发送广播
            }
        });
    }
}
