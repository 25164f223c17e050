/*
 * Runs an HTTP request for the page through HttpRequestTask. The task's code and value go to the
 * page's callback.
 */
package app.jsbridge.action.event.handler;

import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;
import app.task.HttpCallback;
import app.task.HttpRequestTask;
import app.task.TaskResult;

import java.util.Map;

public class RemoteUrlHandler implements JsActionHandler {
    @Override
    public void handle(final MiniAppView miniAppView, final Map<String, String> params) {
        HttpRequestTask task = new HttpRequestTask(new HttpCallback() {
            @Override
            public void onResult(TaskResult result) {
                JsAction.sendCallback(miniAppView, params, result.getCode(), result.getValue());
            }
        });
        // Only an exact, case-sensitive "POST" sets the method and post_data here; "post" or a
        // missing method leaves both fields untouched.
        if ("POST".equals(params.get("method"))) {
            task.requestMethod = "POST";
            task.postData = params.get("post_data");
        }
        task.execute(params.get("url"));
    }
}
