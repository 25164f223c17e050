/*
 * A text view whose setCustomText puts a FixedLineHeightSpan, sized from the text size, over the
 * whole text before showing it.
 */
package com.solsator.base.component;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.text.FixedLineHeightSpan;

public class ETextView extends AppCompatTextView {

    public ETextView(Context context) {
        super(context);
    }

    public ETextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ETextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Puts a FixedLineHeightSpan over the whole text, sized from the current text size. Null text is
     * ignored.
     */
    public void setCustomText(CharSequence text) {
        if (text == null) {
            return;
        }
        // Read in pixels at call time and truncated, e.g. 42.5 becomes 42; a later size change
        // does not update spans already set.
        int height = (int) getTextSize();
        SpannableStringBuilder spannable;
        // A SpannableStringBuilder passed in is changed in place, so the caller's object also
        // gains the span; any other text is copied first.
        if (text instanceof SpannableStringBuilder) {
            spannable = (SpannableStringBuilder) text;
            spannable.setSpan(new FixedLineHeightSpan(height), 0, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannable = new SpannableStringBuilder(text);
            spannable.setSpan(new FixedLineHeightSpan(height), 0, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }

}
