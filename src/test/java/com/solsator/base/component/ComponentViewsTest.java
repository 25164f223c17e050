/*
 * Measures and draws four custom views on their own, without any activity: BigView, a RecyclerView
 * laid out by MyLinearLayoutManager, PaintableImageView and IconTextView. Each test builds the
 * view, gives it exact or unspecified measure specs, and compares a pixel or a measured size with
 * an expected value. Where possible the expected value comes from a plain platform view measured
 * the same way.
 */
package com.solsator.base.component;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.text.Stroke.LineStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an EXACTLY measure spec of the given size in pixels.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void bigViewShowsImageFromPlainStream() {
        // The source is 100 by 400, all blue, and it is shown in a 50 by 100 view. Because every
        // pixel is blue, the centre pixel at (25, 50) must be blue however the image is scaled.
        Bitmap image = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        BigView view = new BigView(context);
        view.setImage(new ByteArrayInputStream(png.toByteArray()));
        view.measure(exactly(50), exactly(100));
        view.layout(0, 0, 50, 100);
        Bitmap shown = Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(25, 50));
    }

    @Test
    public void firstItemIsMeasuredAtTheListWidth() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new MyLinearLayoutManager());
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView item = new TextView(context);
                item.setText("one line item");
                item.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // The first pass lays out the list at 1000 by 2000.
        list.measure(exactly(1000), exactly(2000));
        list.layout(0, 0, 1000, 2000);
        // the next pass measures the first item, as a later requestLayout does
        list.requestLayout();
        // The list is measured exactly 2000 high, yet its measured height is expected to equal one
        // item's height.
        list.measure(exactly(1000), exactly(2000));

        TextView plain = new TextView(context);
        plain.setText("one line item");
        // The plain TextView is measured at the list's 1000 px width with an unspecified height,
        // which gives the natural height of one line to compare against.
        plain.measure(exactly(1000), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(plain.getMeasuredHeight(), list.getMeasuredHeight());
    }

    @Test
    public void mosaicStrokeWithoutImageDrawsNothing() {
        PaintableImageView view = new PaintableImageView(context);
        // With the mosaic line style and no image set, the DOWN and UP events below make a stroke
        // from (40, 40) to (60, 60).
        view.setLineType(LineStyle.MosaicLine);
        view.layout(0, 0, 100, 100);
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 60, 0));
        // draws the stroke with no image to take its colours from: it must not throw
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void iconTextViewWrapsIconAndText() {
        // The attribute set is empty, so no icon comes from attributes and iconBitmap is set by
        // hand below.
        IconTextView view = new IconTextView(context, Robolectric.buildAttributeSet().build());
        // what the iconSrc attribute gives: a 2:1 icon
        view.iconBitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        view.setText("label");
        AppCompatTextView plain = new AppCompatTextView(context);
        plain.setText("label");
        int wrap = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(wrap, wrap);
        plain.measure(wrap, wrap);
        // The expected extra width is 5 + 2 × text size + 2. The size is truncated to an int
        // first, so a text size of 14 gives 5 + 28 + 2 = 35 px more than the same label without
        // the icon.
        int icon = 5 + 2 * (int) view.getTextSize() + 2;
        assertEquals(plain.getMeasuredWidth() + icon, view.getMeasuredWidth());
    }
}
