package app.jsbridge;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs runnables on the main looper: runOnMainThread and runOnUiThread run at once when called on
 * the main thread (as Activity.runOnUiThread does) and post otherwise; postToMainThread and post
 * always post.
 */
public class ThreadUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
