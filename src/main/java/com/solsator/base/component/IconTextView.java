package com.solsator.base.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Draws the bitmap from the iconSrc attribute before the text. The icon is scaled to the text size
 * in height and keeps its aspect ratio.
 */
public class IconTextView extends AppCompatTextView {
    public Bitmap iconBitmap;
    public int iconResId = 0;

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute is read from the custom namespace. A value of 0 means there is no icon.
        iconResId = attrs.getAttributeResourceValue("http://com.solsator.component", "iconSrc", 0);
        if(iconResId > 0) {
            iconBitmap = BitmapFactory.decodeResource(this.getResources(), iconResId);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (iconBitmap != null) {
            Rect src = new Rect();
            Rect dst = new Rect();

            src.left = 0;
            src.top = 0;
            src.right = iconBitmap.getWidth();
            src.bottom = iconBitmap.getHeight();

            int height = (int) this.getTextSize();

            dst.left = 5;
            // Centers the icon vertically on the text size, and the +1 moves it down one pixel.
            dst.top = (int) ((getMeasuredHeight() - getTextSize()) / 2) + 1;
            dst.bottom = dst.top + height;

            float scale = (float) iconBitmap.getWidth()
                    / iconBitmap.getHeight();
            dst.right = dst.left + (int) (height * scale);
            canvas.drawBitmap(iconBitmap, src, dst, getPaint());
        }

        super.onDraw(canvas);
    }

    /**
     * Reserves the icon's room before the text, so measuring and drawing put the text to the right
     * of the icon with a 2 pixel gap. For example, 40px text and a 2:1 icon give dst.right 85, so
     * the text starts 87 pixels after the padding.
     */
    @Override
    public int getCompoundPaddingLeft() {
        if (iconBitmap == null) {
            return super.getCompoundPaddingLeft();
        }
        int height = (int) this.getTextSize();
        float scale = (float) iconBitmap.getWidth() / iconBitmap.getHeight();
        return super.getCompoundPaddingLeft() + 5 + (int) (height * scale) + 2;
    }
}
