/*
 * Callback that HttpRequestTask calls on the UI thread with the finished request's TaskResult.
 */
package app.task;

/**
 * http服务回调
 */

public interface HttpCallback {

    void onResult(TaskResult result);

}
