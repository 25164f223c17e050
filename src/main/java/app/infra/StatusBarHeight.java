/*
 * Reads the platform's status_bar_height dimension when load is called and keeps it in pixels and
 * in dp on the shared instance. Before load, or when the resource id lookup returns 0, both
 * getters return 0.
 */
package app.infra;

import android.content.Context;
import android.content.res.Resources;

public class StatusBarHeight {

    private float heightDp;
    private int heightPx;
    private float density;

    public void load(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",  "dimen",  "android");
        if  (resourceId

                > 0) {

            density = resources.getDisplayMetrics().density;
            heightPx = resources.getDimensionPixelSize(resourceId);
            // Float division by the display density, e.g. 72 px at density 3.0 gives 24.0 dp.
            heightDp = heightPx/density;

        }
    }

    public float getHeightDp() {
        return heightDp;
    }

    public int getHeightPx() {
        return heightPx;
    }

    private StatusBarHeight() {

    }


    public static StatusBarHeight getInstance() {
        return StatusBarHeightHolder.getInstance();
    }

    private static class StatusBarHeightHolder {
        private static StatusBarHeight instance = new StatusBarHeight();

        private static StatusBarHeight getInstance() {
            return instance;
        }
    }


}
