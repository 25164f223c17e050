/*
 * Text view whose setCustomText puts a TextSizeSpan of the view's current text size, in pixels,
 * across the whole text before setting it.
 */
package com.solsator.component;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import lib.core.html.TextSizeSpan;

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

    public void setCustomText(CharSequence text) {
        // Null is ignored and leaves the current text as it is.
        if (text == null) {
            return;
        }
        int textSize = (int)getTextSize();
        SpannableStringBuilder spannable = null;
        if (text instanceof SpannableStringBuilder) {
            // An existing builder is used as it is, so the caller's object gets the span too; any
            // other text is copied into a new builder.
            spannable = (SpannableStringBuilder)text;
            spannable.setSpan(new TextSizeSpan(textSize), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannable = new SpannableStringBuilder(text);
            spannable.setSpan(new TextSizeSpan(textSize), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }
}
