/*
 * Shows a toast from any thread by wrapping the Toast build and show in a Runnable passed to
 * ThreadUtils.runOnMainThread.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

import app.jsbridge.ThreadUtils;

public class ToastUtil {

    public static void showToast(final Context context, final CharSequence text, final int duration) {
        // 在主线程中运行代码，解决异步线程是使用Toast问题
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The toast is built inside the Runnable, so creation happens on the posting
                // target too, not on the caller's thread.
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
