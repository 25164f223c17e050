/*
 * Runs a local database operation chosen by the action parameter on a background task and replies
 * with the result as JSON text. The storage_params parameter holds the operation's input. insert
 * and update take a JSON array of rows, while select, insertOrUpdate and delete take a single JSON
 * object. An unknown or missing action does nothing and sends no callback.
 */
package app.jsbridge.action.event.handler;

import app.database.DatabaseManager;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;
import app.task.ContextTask;
import app.task.TaskExecutor;
import app.util.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageHandler implements JsActionHandler {
    @Override
    public void handle(final MiniAppView miniAppView, final Map<String, String> params) {
        TaskExecutor.getInstance().execute(new ContextTask() {
            @Override
            public void run() {
                String action = params.get("action");
                String jsonVal = params.get("storage_params");

                if ("insert".equals(action)) {
                    // Each element of the array is a row to insert. The reply is the JSONArray
                    // that insertRows returns.
                    JSONArray jsonListVal = JsonUtils.toJsonArray(jsonVal);
                    JSONArray insertResult = DatabaseManager.getInstance().insertRows(jsonListVal);
                    JsAction.sendCallback(miniAppView, params, 0, insertResult.toString());
                }
                else if ("select".equals(action)) {
                    // The object describes the query, and the matching rows come back as a
                    // JSONArray.
                    JSONObject param = JsonUtils.toJsonObject(jsonVal);
                    JSONArray selectResult = DatabaseManager.getInstance().query(param);
                    JsAction.sendCallback(miniAppView, params, 0, selectResult.toString());
                }
                else if ("update".equals(action)) {
                    // Like insert, update takes an array of rows, but its reply is a single
                    // JSONObject.
                    JSONArray jsonListVal = JsonUtils.toJsonArray(jsonVal);
                    JSONObject updateResult = DatabaseManager.getInstance().updateRows(jsonListVal);
                    JsAction.sendCallback(miniAppView, params, 0, updateResult.toString());
                }
                else if ("insertOrUpdate".equals(action)) {
                    // The reply is the JSONObject that updateOrInsert returns.
                    JSONObject param = JsonUtils.toJsonObject(jsonVal);
                    JSONObject updateResult = DatabaseManager.getInstance().updateOrInsert(param);
                    JsAction.sendCallback(miniAppView, params, 0, updateResult.toString());
                }
                else if ("delete".equals(action)) {
                    JSONObject param = JsonUtils.toJsonObject(jsonVal);
                    // The reply is the deleteRows count as decimal text; for example, 3 rows
                    // deleted gives "3".
                    long deleteResult = DatabaseManager.getInstance().deleteRows(param);
                    JsAction.sendCallback(miniAppView, params, 0, String.valueOf(deleteResult));
                }
            }
        });
    }
}
