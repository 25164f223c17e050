/*
 * Shows a large image by decoding only the slice that fits the view, scaled so that the image
 * width fills the view width, and lets the user scroll it vertically. setImage reads the image
 * size, builds a region decoder and requests layout. onMeasure then sets the scale and the first
 * visible rectangle, in image pixels. Drags move that rectangle in onScroll, flings drive the
 * Scroller that computeScroll reads each frame, and onDraw decodes the current rectangle and draws
 * it scaled.
 */
package com.solsator.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BigView extends AppCompatImageView implements GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Window into the image, in image pixels, whose height is kept at viewHeight / scale.
     */
    public Rect visibleRect = new Rect();
    public BitmapRegionDecoder regionDecoder;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    /**
     * View pixels per image pixel: a 1080-wide image in a 540-wide view gives 0.5, so a 960-tall
     * view shows 1920 image rows.
     */
    public float scale;
    /**
     * Shared by the bounds pass in setImage and by every region decode in onDraw.
     */
    public BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    public Bitmap bitmap;
    public GestureDetector gestureDetector;
    public Scroller scroller;

    public BigView(Context context) {
        this(context, null);
    }

    public BigView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, this);
        setOnTouchListener(this);
        scroller = new Scroller(context);
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        // Each frame moves the window to the scroller's current y and invalidates, which brings
        // computeScroll round again until the fling ends.
        if (scroller.computeScrollOffset()) {
            visibleRect.top = scroller.getCurrY();
            visibleRect.bottom = visibleRect.top + (int)(viewHeight / scale);
            invalidate();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Stops a running fling on touch. Returning true makes the detector report the down event
        // as handled, so onTouch keeps receiving the rest of the gesture.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (regionDecoder == null) {
            return;
        }
        // The previous bitmap is passed as the decode target so it can be reused; setImage sets
        // inMutable for this.
        decodeOptions.inBitmap = bitmap;
        bitmap = regionDecoder.decodeRegion(visibleRect, decodeOptions);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        canvas.drawBitmap(bitmap, matrix, null);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocity is negated because the window moves opposite to the finger. y runs from 0 to
        // the last top that keeps the window inside the image.
        scroller.fling(0, visibleRect.top, 0, (int)(-velocityY), 0, 0, 0,
              imageHeight - (int)(viewHeight / scale));
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        visibleRect.left = 0;
        visibleRect.top = 0;
        visibleRect.right = imageWidth;
        scale = (float)viewWidth / (float)imageWidth;
        visibleRect.bottom = (int)(viewHeight / scale);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is positive when the finger moves up, which moves the window down the image;
        // each edge is then clamped so the window keeps its height.
        visibleRect.offset(0, (int)distanceY);
        if (visibleRect.bottom > imageHeight) {
            visibleRect.bottom = imageHeight;
            visibleRect.top = imageHeight - (int)(viewHeight / scale);
        }

        if (visibleRect.top < 0) {
            visibleRect.top = 0;
            visibleRect.bottom = (int)(viewHeight / scale);
        }
        invalidate();

        return false;
    }

    public void setImage(InputStream is) {
        // The bounds decode reads the stream's head, so the stream is marked here and rewound for
        // the region decoder.
        is = new BufferedInputStream(is);
        is.mark(Integer.MAX_VALUE);
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, decodeOptions);
        imageWidth = decodeOptions.outWidth;
        imageHeight = decodeOptions.outHeight;
        decodeOptions.inMutable = true;
        // RGB_565 uses 2 bytes per pixel and has no alpha.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inJustDecodeBounds = false;
        try {
            is.reset();
            regionDecoder = BitmapRegionDecoder.newInstance(is, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Layout is requested so onMeasure recomputes the scale and the window for the new image
        // size.
        this.requestLayout();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }


}
