/*
 * Shows and hides one full-screen, non-focusable loading popup over the activity held by
 * ActivityHolder, as a lazily created singleton. show() claims the showing flag, builds a new
 * PopupWindow around a reused inflated view and posts the display to the UI thread. dismiss()
 * posts the teardown, which clears the flag, the popup and the recorded show time. A second show()
 * before dismiss() returns early, so calls are expected to alternate.
 */
package app.infra;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solsator.base.R;

import app.util.ActivityHolder;
import app.jsbridge.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoadingPopup {

    PopupWindow popup;
    private View loadingView;
    /**
     * Wall-clock millis of the last show() call, or 0 after dismiss. It is set on the calling
     * thread right after posting, not when the popup actually appears.
     */
    private long showTime = 0;

    /**
     * Blocks overlapping show() calls. Only the posted dismiss() task resets it, and only when a
     * popup object exists.
     */
    private AtomicBoolean showing = new AtomicBoolean(false);

    private static class Holder {
        private static LoadingPopup instance = new LoadingPopup();

        private static LoadingPopup getInstance() {
            return instance;
        }
    }

    private LoadingPopup() {

    }

    public static LoadingPopup getInstance() {
        return LoadingPopup.Holder.getInstance();
    }

    public void dismiss() {

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popup != null) {
                    try {
                        popup.dismiss();
                    } catch (Exception e) {
                    }
                    // The reset runs even if popup.dismiss() threw, so a failed dismiss still
                    // allows the next show().
                    showTime = 0;
                    showing.compareAndSet(true, false);
                    popup = null;
                }
            }
        });

    }

    public long getShowTime() {
        return showTime;
    }

    /**
     * Reports the window's own state. It can be false between show() and the posted
     * showAtLocation, or when nothing was displayed because the activity was finishing.
     */
    public boolean isShowing() {
        if (popup != null) {
            return popup.isShowing();
        }
        return false;
    }

    public void show(Context context) {

        if (!showing.compareAndSet(false, true)) {
            return;
        }

        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setFocusable(false);
        // The inflated view is kept across shows and reattached to each new PopupWindow. It is
        // inflated with the context passed to the first show().
        if (loadingView == null) {
            loadingView = LayoutInflater.from(context).inflate(R.layout.loading, null);
        }
        popup.setContentView(loadingView);

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is detached from any previous parent first, because a view that still
                // has a parent cannot become the content of another window.
                ViewGroup parent = (ViewGroup) loadingView.getParent();
                if (parent != null) {
                    parent.removeView(loadingView);
                }

                try {
                    Activity activity = ActivityHolder.getInstance().getActivity();
                    // With no activity, or one that is finishing, nothing is displayed, but the
                    // showing flag stays set until dismiss() runs.
                    if (activity != null && !activity.isFinishing()) {
                        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    }
                } catch (Exception e) {
                }
            }
        });

        showTime = System.currentTimeMillis();

    }

}
