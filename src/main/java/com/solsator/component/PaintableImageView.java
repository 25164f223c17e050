/*
 * Lets the user draw over the shown image with a finger. Each touch gesture becomes a Line of the
 * type that was current at touch-down, and the Line is appended to a list. onDraw replays that
 * whole list on every redraw. Normal lines are drawn as red segments between consecutive points.
 * Mosaic lines fill 30-pixel grid cells around each point with a colour taken from the image
 * bitmap, and a per-cell mask that is reset on each onDraw stops a cell from being painted twice
 * in one frame.
 */
package com.solsator.component;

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

import core.app.draw.Line;
import core.app.draw.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 包含绘图功能的ImageView
 */

public class PaintableImageView extends AppCompatImageView {
    //包含线集合
    private List<Line> lines;
    //当前线
    private Line currentLine;
    //线条画笔
    private Paint linePaint;
    //马赛克模式线的画笔
    private Paint mosaicPaint;
    //线条类型
    private Line.LineType lineType = Line.LineType.NormalLine;
    //图片
    private Drawable drawable;
    //位图
    private Bitmap bitmap;
    //图片行数
    private int rowCount;
    //图片列数
    private int columnCount;
    //马赛克区域掩码
    private boolean[][] mosaicMask;

    /**
     * Each constructor sets up the same state: an empty line list, a mosaic paint whose colour is
     * set per cell later, and a red line paint of width 5.
     */
    public PaintableImageView(Context context) {
        super(context);
        lines = new ArrayList<>();
        linePaint = new Paint();
        mosaicPaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5);
    }

    public PaintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lines = new ArrayList<>();
        linePaint = new Paint();
        mosaicPaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5);
    }

    public PaintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lines = new ArrayList<>();
        linePaint = new Paint();
        mosaicPaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5);
    }

    /**
     * 绘制马赛克线
     * <p>
     * 对每个点所在的格子及其上下相邻的格子，用格子左上角像素的颜色填充
     */
    private void drawMosaicLine(Canvas canvas, Line line) {
        if (bitmap == null) {
            loadBitmap();
        }
        if (bitmap == null)
            return;

        for (Point point : line.getPoints()) {
            // The point is shifted by one before dividing by the 30-pixel cell size, so y=60 gives
            // row 1 (59/30) and y=61 gives row 2; a point at 0 gives -1/30, which the int cast
            // truncates to row 0.
            int pointRow = (int) ((point.y - 1) / 30);
            int pointColumn = (int) ((point.x - 1) / 30);
            drawMosaicCell(canvas, pointRow, pointColumn);
            // The rows above and below are filled too, which makes the stroke three cells tall;
            // rows outside the grid are rejected in drawMosaicCell.
            drawMosaicCell(canvas, pointRow - 1, pointColumn);
            drawMosaicCell(canvas, pointRow + 1, pointColumn);
        }

    }

    /**
     * 根据图片的坐标所在行、列处理马赛克
     *
     * @param row    行
     * @param column 列
     */
    private void drawMosaicCell(Canvas canvas, int row, int column) {
        // Cells outside the grid, or already painted in this frame, are skipped, so overlapping
        // points cost one fill per cell.
        if (row < 0 || row >= rowCount
                || column < 0 || column >= columnCount
                || mosaicMask[row][column]) {
            return;
        }

        int left = column * 30;
        int top = row * 30;
        int right = (column + 1) * 30;
        int bottom = (row + 1) * 30;
        // The fill colour is the cell's top-left pixel; because column is below ceil(width/30),
        // left is always inside the bitmap, while right and bottom of a partial edge cell may
        // reach past it.
        int color = bitmap.getPixel(left, top);
        mosaicPaint.setColor(color);
        canvas.drawRect(left, top, right, bottom, mosaicPaint);
        mosaicMask[row][column] = true;
    }

    private void loadBitmap() {
        drawable = this.getDrawable();
        // With no drawable, or a drawable that is not a BitmapDrawable, bitmap stays null, so
        // drawMosaicLine retries this on every call and then draws nothing.
        if (drawable == null) {
            return;
        }
        try {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } catch (ClassCastException e) {
            e.printStackTrace();
            return;
        }
        // Grid size rounds up so that a partial edge cell still counts: a 100-pixel-wide bitmap
        // gives ceil(3.33) = 4 columns.
        columnCount = (int) (Math.ceil(bitmap.getWidth() / 30.0));
        rowCount = (int) (Math.ceil(bitmap.getHeight() / 30.0));
        mosaicMask = new boolean[rowCount][columnCount];
    }

    /**
     * 绘制普通线
     */
    private void drawNormalLine(Canvas canvas, Line line) {
        if (line.getPoints().size() <= 1) {
            return;
        }

        for (int i = 0; i < line.getPoints().size() - 1; ++i) {
            Point start = line.getPoints().get(i);
            Point end = line.getPoints().get(i + 1);
            canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // rowCount is 0 until the bitmap is loaded, so this loop never touches the mask while it
        // is still null.
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < columnCount; ++j) {
                mosaicMask[i][j] = false;
            }
        }

        for (Line line : lines) {
            if (line.getType() == Line.LineType.NormalLine) {
                drawNormalLine(canvas, line);
            }

            if (line.getType() == Line.LineType.MosaicLine) {
                drawMosaicLine(canvas, line);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The line type is captured at touch-down, so setLineType affects only gestures
                // started after it; MOVE and UP append to this line.
                currentLine = new Line(lineType);
                currentLine.addPoint(new Point(x, y));
                lines.add(currentLine);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                currentLine.addPoint(new Point(x, y));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                currentLine.addPoint(new Point(x, y));
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 设置线的类型
     *
     * @see Line.LineType
     */
    public void setLineType(Line.LineType lineType) {
        this.lineType = lineType;
    }
}
