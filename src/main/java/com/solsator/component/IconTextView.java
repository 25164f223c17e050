/*
 * Text view that draws an optional bitmap icon, named by the iconSrc attribute, at the left of its
 * text and sized to the text height. onDraw paints the icon before the text, and
 * getCompoundPaddingLeft moves the text right past it.
 */
package com.solsator.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class IconTextView extends AppCompatTextView {
    public int iconResId = 0;
    public Bitmap iconBitmap;

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconResId = attrs.getAttributeResourceValue("http://com.solsator.component", "iconSrc", 0);
        // 0 is the default when the attribute is absent, and then no bitmap is decoded.
        if (iconResId > 0) {
            iconBitmap = BitmapFactory.decodeResource(getResources(), iconResId);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (iconBitmap != null) {
            // draw icon
            Rect src = new Rect();
            Rect dst = new Rect();

            src.left = 0;
            src.top = 0;
            src.right = iconBitmap.getWidth();
            src.bottom = iconBitmap.getHeight();

            int textSize = (int)getTextSize();
            int start = 5;
            // Centred on the text size: a height of 100 with text size 40 gives top 31 and bottom
            // 71.
            int top = (int)((getMeasuredHeight()- getTextSize()) / 2) + 1;
            int bottom = top + textSize;
            // Width keeps the icon's aspect ratio: a 100x50 icon at text size 40 is 80 wide and
            // spans x 5 to 85. The same numbers add 5 + 80 + 2 = 87 to the left padding.
            int right = start + (int)(textSize * ((float)iconBitmap.getWidth() / iconBitmap.getHeight()));
            dst.left = start;
            dst.top = top;
            dst.bottom = bottom;
            dst.right = right;

            canvas.drawBitmap(iconBitmap, src, dst, getPaint());
        }
        super.onDraw(canvas);
    }

    // room for the icon and a 2 pixel gap before the text, in measuring and drawing
    @Override
    public int getCompoundPaddingLeft() {
        if (iconBitmap == null) {
            return super.getCompoundPaddingLeft();
        }
        int textSize = (int)getTextSize();
        return super.getCompoundPaddingLeft() + 5 + (int)(textSize * ((float)iconBitmap.getWidth() / iconBitmap.getHeight())) + 2;
    }
}
