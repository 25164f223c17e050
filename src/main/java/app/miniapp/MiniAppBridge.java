/*
 * Callbacks a host supplies to a mini-app page: permission checks and requests, starting
 * activities for a result, generic API calls, and pushing messages and events into the page.
 */
package app.miniapp;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.Map;

import org.json.JSONObject;

public interface MiniAppBridge {
    boolean hasPermissions(String[] permissions);

    boolean requestPermissions(String[] permissions);

    void startActivityForResult(ValueCallback<Uri[]> callback, Intent intent, int requestCode);

    JSONObject invokeApi(Map<String, String> data);

    void sendMessage(String message);

    void sendEvent(String event);
}
