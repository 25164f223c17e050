/*
 * A RecyclerView with no added behavior; its constructors pass straight to RecyclerView, so it can
 * be built in code or inflated from layout XML, with or without a default style attribute.
 */
package com.solsator.base.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class SDDRecyclerView extends RecyclerView {

    public SDDRecyclerView(@NonNull Context context) {
        super(context);
    }

    public SDDRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SDDRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
