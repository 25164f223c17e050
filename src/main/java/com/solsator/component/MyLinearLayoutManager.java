/*
 * Layout manager that measures the RecyclerView at the incoming spec's width and the first item's
 * height alone. When there are no items, it falls back to the default measuring.
 */
package com.solsator.component;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyLinearLayoutManager extends LinearLayoutManager {
    protected MyLinearLayoutManager() {
        super(null);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        if (state.getItemCount() > 0) {
            View firstView = recycler.getViewForPosition(0);
            if (firstView != null) {
                // No used space is passed, so the item is measured against the full parent specs.
                measureChild(firstView, 0, 0);
                int width = View.MeasureSpec.getSize(widthSpec);
                int height = firstView.getMeasuredHeight();
                setMeasuredDimension(width, height);
            }
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }
}
