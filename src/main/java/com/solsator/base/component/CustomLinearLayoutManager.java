/*
 * A horizontal or vertical linear layout manager whose layout of children catches
 * index-out-of-bounds errors, so that when the adapter and the laid-out rows disagree, that layout
 * pass ends early instead of crashing the app.
 */
package com.solsator.base.component;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

//捕获布局时可能抛出的IndexOutOfBoundsException，避免崩溃，只在logcat里输出错误日志
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Only a fixed message under this class's tag is written; the exception and its stack
            // trace are not logged.
            Log.e("CustomLinearLayoutManager", "Inconsistency detected");
        }
    }
}
