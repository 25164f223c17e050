/*
 * Detects the soft keyboard appearing and disappearing by checking the height of the window's
 * visible display frame on every global layout of the decor view. The first measured height
 * becomes the baseline. A later drop or rise of more than 200 pixels is reported to the listener
 * as shown or hidden, with the size of the change, and the new height becomes the baseline.
 * Smaller changes are ignored and leave the baseline in place, so they add up against it.
 */
package app.text;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardHeightWatcher {

    public View decorView;
    /**
     * Zero means no layout has been measured yet.
     */
    public int lastVisibleHeight;
    public KeyboardListener listener;

    public interface KeyboardListener{
        void onKeyboardShown(int height);
        void onKeyboardHidden(int height);
    }

    public KeyboardHeightWatcher(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int displayHeight = rect.height();
                System.out.println("" + displayHeight);
                // lastVisibleHeight holds the last visible frame height; the first layout only
                // records it as the baseline.
                if (lastVisibleHeight == 0) {
                    lastVisibleHeight = displayHeight;
                    return;
                }

                if (lastVisibleHeight == displayHeight) {
                    return;
                }

                // visible height shrank by more than the threshold
                int minDiff = 200;
                // Example: baseline 1920 and new height 1100 differ by 820, which exceeds 200, so
                // onKeyboardShown(820) is called and 1100 becomes the baseline; a later return to
                // 1920 then gives onKeyboardHidden(820).
                if (lastVisibleHeight - displayHeight > minDiff) {
                    if (listener != null) {
                        listener.onKeyboardShown(lastVisibleHeight - displayHeight);
                    }
                    // The baseline moves even when no listener is set, so later changes are
                    // measured from the current state.
                    lastVisibleHeight = displayHeight;
                    return;
                }

                // visible height grew by more than the threshold
                if (displayHeight - lastVisibleHeight > minDiff) {
                    if (listener != null) {
                        listener.onKeyboardHidden(displayHeight - lastVisibleHeight);
                    }
                    lastVisibleHeight = displayHeight;
                    return;
                }
            }
        });
    }

    public static void attach(Activity activity, KeyboardListener listener) {
        // The listener is set after the layout callback is registered; any layout handled before
        // that only updates the baseline.
        new KeyboardHeightWatcher(activity).setListener(listener);
    }

    public final void setListener(KeyboardListener keyboardListener) {
        this.listener = keyboardListener;
    }

}
