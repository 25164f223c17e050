/*
 * Lets the user draw on an image by touch: a press starts a stroke of the current line type, moves
 * and the release add points, and onDraw replays every stroke over the image. Normal strokes are
 * red 5-pixel segments between points. Mosaic strokes fill 30-pixel cells, each with the source
 * bitmap's color at the cell's top-left pixel, under each point and in the cells just above and
 * below it. The grid and mask are built from the drawable's bitmap on the first mosaic draw, and
 * the mask is cleared every frame so a cell is painted at most once per frame.
 */
package com.solsator.base.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.text.StrokePoint;
import app.text.Stroke;
import app.text.Stroke.LineStyle;

import java.util.ArrayList;
import java.util.List;

public class PaintableImageView extends AppCompatImageView {
    public Drawable drawable;
    public Bitmap sourceBitmap;
    /**
     * Read only when a press starts, so a change takes effect with the next stroke.
     */
    public LineStyle lineType = LineStyle.NormalLine;
    public Paint linePaint = new Paint();
    public Paint mosaicPaint = new Paint();
    public List<Stroke> strokes = new ArrayList<>();
    public Stroke currentStroke;
    /**
     * One flag per cell, set once the cell is painted in the current frame, so overlapping points
     * do not paint it twice.
     */
    public boolean [][] mosaicMask;
    public int blockCols;
    public int blockRows;

    public PaintableImageView(Context context) {
        super(context);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5);
    }

    public PaintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5);
    }

    public PaintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5);
    }
    public final void drawMosaicLine(Canvas canvas, Stroke stroke) {

        // Builds the grid on the first mosaic draw. The second check covers a missing drawable or
        // one that is not a bitmap, and then mosaic strokes draw nothing.
        if(sourceBitmap == null) {
            initMosaic();
        }
        if(sourceBitmap == null) { return; }
        for (StrokePoint point: stroke.getPoints()) {
            // Example: point (61, 95) gives row 94/30 = 3 and col 60/30 = 2; subtracting 1 puts a
            // point on a boundary such as x 60 into the earlier cell.
            int row = (int)((point.y - 1)/30);
            int col = (int)((point.x - 1)/30);
            drawMosaicBlock(canvas, row, col);
            // With the neighbors above and below, the brush is three cells tall and one wide.
            drawMosaicBlock(canvas, row -1, col);
            drawMosaicBlock(canvas, row +1, col);
        }
    }

    public final void drawNormalLine(Canvas canvas, Stroke stroke){
        // A stroke with a single point (a tap) draws no line.
        if(stroke.getPoints().size()<=1){
            return;
        }
        for(int i = 0; i < stroke.getPoints().size() - 1; i++){
            StrokePoint pointA = stroke.getPoints().get(i);
            StrokePoint pointB = stroke.getPoints().get(i+1);
            canvas.drawLine(pointA.x, pointA.y, pointB.x, pointB.y, linePaint);
        }
    }
    public final void drawMosaicBlock(Canvas canvas, int row, int col){
        // Cells off the grid are skipped, such as the neighbors of an edge row or points beyond
        // the bitmap.
        if(row < 0 || row >= blockRows) { return; }
        if(col < 0 || col >= blockCols) { return; }
        if(mosaicMask[row][col]) {
            return;
        }
        // Touch coordinates are used directly as bitmap pixels, so cell (3, 2) takes the color at
        // (60, 90); this matches the image only when it is drawn unscaled at the origin.
        mosaicPaint.setColor(sourceBitmap.getPixel(col*30, row*30));
        canvas.drawRect(col*30, row*30, (col+1)*30, (row+1)*30, mosaicPaint);
        mosaicMask[row][col]  = true;
    }
    public final void initMosaic() {
        drawable = this.getDrawable();
        if (drawable == null) { return; }
        try {
             sourceBitmap = ((BitmapDrawable)drawable).getBitmap();
        } catch(ClassCastException ex) {
            ex.printStackTrace();
            return;
        }
        // Rounding up counts a partial edge cell: a 100-pixel width gives 4 columns, and the last
        // one starts at 90, inside the bitmap.
        blockCols = (int)Math.ceil(sourceBitmap.getWidth() / 30.0);
        blockRows = (int)Math.ceil(sourceBitmap.getHeight() / 30.0);
        mosaicMask = new boolean[blockRows][blockCols];
    }
    @Override
    public void onDraw(Canvas canvas) {
        // The base image is drawn first. The mask is then reset because the canvas starts over
        // each frame; before initMosaic, blockRows is 0 and the loop does nothing.
        super.onDraw(canvas);
        //清空
        for(int row = 0 ;row < blockRows; row++) {
            for(int col = 0; col < blockCols; col++) {
                mosaicMask[row][col] = false;
            }
        }
        for (Stroke stroke : strokes) {
            if(stroke.getType() == LineStyle.NormalLine) {
                drawNormalLine(canvas, stroke);
            } else if(stroke.getType() == LineStyle.MosaicLine){
                drawMosaicLine(canvas, stroke);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke(lineType);
                currentStroke.addPoint(new StrokePoint(x, y));
                strokes.add(currentStroke);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // MOVE and UP rely on a DOWN having created currentStroke first.
                currentStroke.addPoint(new StrokePoint(x, y));
                invalidate();
                return true;
            // UP falls through to super.onTouchEvent, so the base view's click handling sees the
            // release; DOWN and MOVE are consumed here.
            case MotionEvent.ACTION_UP:
                currentStroke.addPoint(new StrokePoint(x, y));
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setLineType(LineStyle lineType) {
        this.lineType = lineType;
    }
}
