package com.solsator.component;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyLinearLayoutManager extends LinearLayoutManager {
    protected MyLinearLayoutManager() {
        super(null);
    }

    @Override
    public void a1(RecyclerView.w recycler, RecyclerView.a0 state, int widthSpec, int heightSpec) {
        if (state.b() > 0) {
            View firstView = recycler.o(0);
            if (firstView != null) {
                A0(firstView, 0, 0);
                int width = View.MeasureSpec.getSize(widthSpec);
                int height = firstView.getMeasuredHeight();
                C1(width, height);
            }
        } else {
            super.a1(recycler, state, widthSpec, heightSpec);
        }
    }
}
