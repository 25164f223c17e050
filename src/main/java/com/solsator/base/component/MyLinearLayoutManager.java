/*
 * A linear layout manager that, when there are items, sizes the RecyclerView to the width spec's
 * size and to the measured height of item 0; with no items it measures as usual.
 */
package com.solsator.base.component;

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
            //有数据时，取第一条数据作为测量数据
            View view = recycler.getViewForPosition(0);
            if (view != null) {
                measureChild(view, 0, 0);
                // The spec's size is used whatever its mode, and every item is taken to fit the
                // first item's height.
                int widthSize = View.MeasureSpec.getSize(widthSpec);
                //设置RecyclerView自身大小
                setMeasuredDimension(widthSize, view.getMeasuredHeight());
            }
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }
}
