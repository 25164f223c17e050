/*
 * Toolbar that adds the status bar height to its top padding on API 19 and later, so its content
 * starts below that area. The height comes from the platform's status_bar_height dimension.
 */
package com.solsator.component;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Toolbar;

public class CompatToolbar extends Toolbar {
    public CompatToolbar(Context context) {
        this(context, null);
    }

    public CompatToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompatToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStatusBarPadding();
    }

    /**
     * Divides by density: 72 px at density 3 is 24 dp.
     */
    public float pxToDp(float px) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return px / metrics.density;
    }


    public void applyStatusBarPadding() {
        int paddingTop = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            paddingTop = getStatusBarHeight();
        }
        // Adds to the existing top padding; each constructor chain reaches this once.
        setPadding(getPaddingLeft(), getPaddingTop() + paddingTop, getPaddingRight(), getPaddingBottom());
    }

    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        // A resource id of 0 means the platform has no such dimension, so the height stays 0 and
        // the padding is unchanged.
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        float dp = pxToDp(height);
        String msg = "状态栏高度：" + dp + "dp";
        return height;
    }
}
