/*
 * A framework Toolbar that, when built, adds the platform's status bar height to its top padding,
 * so its contents sit below a status bar drawn over it.
 */
package com.solsator.base.component;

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
        this.applyStatusBarPadding();
    }

    /**
     * Divides by display density; for example 72 px at density 3 is 24 dp.
     */
    public float pxToDp(float px) {
        DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
        return px / displayMetrics.density;
    }

    public void applyStatusBarPadding() {
        int statusBarHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarHeight = this.getStatusBarHeight();
        }
        // The height is added to the existing top padding, and the other sides are kept. Below
        // KitKat nothing is added.
        this.setPadding(this.getPaddingLeft(), this.getPaddingTop() + statusBarHeight, this.getPaddingRight(), this.getPaddingBottom());
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is not found, and the height then stays 0.
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }

        String heightText = "状态栏高度：" + this.pxToDp(result) + "dp";
        return result;
    }
}
