/*
 * Shows a tall image at the view's width by decoding only the slice that fits on screen, and
 * scrolls it up and down by drag or fling. setImage reads the image size and builds a region
 * decoder. onMeasure then sets the scale to view width over image width and places the visible
 * rectangle, in image pixels, at the top. Touches go through the gesture detector: onScroll moves
 * the rectangle directly, onFling starts the Scroller that computeScroll follows frame by frame,
 * and onDown stops a running fling. Each onDraw decodes the current rectangle and draws it scaled
 * up to view pixels.
 */
package com.solsator.base.component;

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

public class BigView extends AppCompatImageView
        implements GestureDetector.OnGestureListener, View.OnTouchListener {
    //    BitmapRegionDecoder 多用于加载大图 内存负担小 但是时间较长
    public BitmapRegionDecoder regionDecoder;
    /**
     * Last decoded slice; onDraw passes it back as inBitmap so the next decode can reuse its
     * memory, which is why setImage sets inMutable.
     */
    public Bitmap regionBitmap;
    /**
     * Held in image pixels, not view pixels. Example: a 1080x1920 view over a 540-wide image gives
     * scale 2, so the rectangle is 960 image rows tall.
     */
    public Rect visibleRect = new Rect(); // 显示的部分
    public BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    public int imageWidth, imageHeight, viewWidth, viewHeight;
    /**
     * View pixels per image pixel, taken from the widths only, so the image fills the width and
     * its height follows the same factor.
     */
    public float scale;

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
        // The view listens to its own touches and hands them to the detector, which calls onDown,
        // onScroll and onFling back here.
        this.setOnTouchListener(this);
        scroller = new Scroller(context);
    }


    @Override
    public void computeScroll() {
        //滚动已结束则不处理
        if (scroller.isFinished()) {
            return;
        }
        // Only top follows the scroller; bottom is rebuilt so the height stays the same.
        // invalidate leads to another draw, which calls computeScroll again, so this repeats until
        // the fling ends.
        if (scroller.computeScrollOffset()) {
            visibleRect.top = scroller.getCurrY();
            visibleRect.bottom = visibleRect.top + (int) (viewHeight / scale);
            invalidate();
        }
    }


    /**
     * 对外暴露的加载大图的方法
     *
     * @param inputStream 大图的输入流
     */
    public void setImage(InputStream inputStream) {
        // The bounds decode reads the stream's head, so the stream is marked here and rewound for
        // the region decoder.
        inputStream = new BufferedInputStream(inputStream);
        inputStream.mark(Integer.MAX_VALUE);
        decodeOptions.inJustDecodeBounds = true;
        //该参数为true 只解析宽高 方便计算imageWidth  imageHeight
        BitmapFactory.decodeStream(inputStream, null, decodeOptions);
        imageWidth = decodeOptions.outWidth;
        imageHeight = decodeOptions.outHeight;

        // These options are reused for every decodeRegion in onDraw; RGB_565 takes 2 bytes per
        // pixel and keeps no alpha.
        decodeOptions.inMutable = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inJustDecodeBounds = false;
        try {
            inputStream.reset();
            regionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
        } catch (IOException e) {
            // If reset or creation fails, regionDecoder keeps its old value (null at first), and
            // onDraw then draws only the base view.
            e.printStackTrace();
        }
        // Makes onMeasure run again, so scale and the rectangle are rebuilt from the new image
        // size.
        requestLayout();
    }


    /**
     * 向下滑动 右划 向下滑动时手指向上
     *
     * @param e1        开始事件
     * @param e2        结束事件
     * @param distanceX X 方向偏移 右  0
     * @param distanceY Y 轴偏移   下   +
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A positive distanceY (finger moving up) moves the rectangle down the image. Example:
        // image 3000 tall, rectangle 960 tall, bottom dragged to 3050 gives bottom 3000 and top
        // 2040.
        visibleRect.offset(0, (int) distanceY);  //方向与屏幕坐标系相反
        if (visibleRect.bottom > imageHeight) {
            visibleRect.bottom = imageHeight;
            visibleRect.top = imageHeight - (int) (viewHeight / scale);
        }
        // This check runs second, so an image shorter than the window ends up pinned at top 0.
        if (visibleRect.top < 0) {
            visibleRect.top = 0;
            visibleRect.bottom = (int) (viewHeight / scale);
        }
        invalidate();
        return false;
    }


    /**
     * 减速滚动
     *
     * @param e1        开始事件
     * @param e2        结束事件
     * @param velocityX X 方向 速率
     * @param velocityY Y 方向 速率
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The velocity is negated so that an upward swipe raises top. minY 0 and maxY (image
        // height minus window height) keep the fling inside the image; x stays at 0.
        scroller.fling(0, visibleRect.top, 0, (int) -velocityY,
                0, 0, 0, imageHeight - (int) (viewHeight / scale));
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // 不是结束转态 强行结束
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        // Returning true here is what lets the detector go on to report scroll and fling for this
        // gesture.
        return true;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        visibleRect.left = 0;
        visibleRect.top = 0;
        visibleRect.right = imageWidth;
        // Before any image is set imageWidth is 0, so scale becomes infinite and the rectangle
        // height 0; onDraw then returns early because there is no decoder.
        scale = viewWidth / (float) (imageWidth);
        visibleRect.bottom = (int) (viewHeight / scale);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (regionDecoder == null) {
            return;
        }
        // previous bitmap offered for reuse; on the first draw it is null, so a new bitmap is
        // allocated.
        decodeOptions.inBitmap = regionBitmap;
        regionBitmap = regionDecoder.decodeRegion(visibleRect, decodeOptions);
        Matrix matrix = new Matrix();
        // The slice starts at the rectangle's top, so it is drawn at the origin and only scaled.
        matrix.setScale(scale, scale);
        canvas.drawBitmap(regionBitmap, matrix, null);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result tells the framework whether this touch was consumed.
        return gestureDetector.onTouchEvent(event);
    }


    @Override
    public void onShowPress(MotionEvent e) {

    }


    @Override
    public boolean onSingleTapUp(MotionEvent e) {


        return false;
    }


    @Override
    public void onLongPress(MotionEvent e) {

    }


}
