/*
 * WebView pinned to its top-left origin: scrollTo always goes to 0,0, vertical offsets passed to
 * onScrollChanged are replaced with 0, and overScrollBy returns false without calling the parent,
 * so over-scroll is not applied.
 */
package com.solsator.base.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class FixWebview extends WebView {
    public FixWebview(Context context) {
        super(context);
    }

    public FixWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, 0, oldl, 0);
    }

    public void scrollTo(int x, int y) {
        super.scrollTo(0, 0);
    }

    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return false;

    }

}
