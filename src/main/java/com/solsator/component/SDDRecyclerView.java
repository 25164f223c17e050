/*
 * A RecyclerView subclass that adds no behaviour; its constructors pass their arguments straight
 * to RecyclerView, so it can be built in code or from XML.
 */
package com.solsator.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class SDDRecyclerView extends RecyclerView {

	public SDDRecyclerView(Context context) {
		super(context);
	}

	public SDDRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SDDRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


}
