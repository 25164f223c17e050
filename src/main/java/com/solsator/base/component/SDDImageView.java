/*
 * Image view clipped to a rounded rectangle, with setImageURL downloading a bitmap over HTTP on a
 * new thread. The thread reports its result to a Handler made when the view is built: message 1
 * carries the decoded bitmap to setImageBitmap, message 2 shows a connection failure toast and
 * message 3 a server error toast. setAnimation and clearAnimation only defer to the base class.
 */
package com.solsator.base.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.solsator.base.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SDDImageView extends AppCompatImageView {
    /**
     * x,y radius pairs for Path.addRoundRect, in the order top-left, top-right, bottom-right,
     * bottom-left. The constructors overwrite only indices 0 to 3, so the top two corners are
     * rounded and the bottom two stay square.
     */
    public float[] cornerRadii;

    public SDDImageView(Context context) {
        super(context);
        cornerRadii = new float[]{20f, 20f, 20f, 20f, 0f, 0f, 0f, 0f}; // 左上、右上、右下、左下的圆角半径
        //从资源获取圆角半径 dp_10 为资源文件的ID
        float dp = getResources().getDimension(R.dimen.dp_10);
        // getDimension already returns pixels for this display, so the radius needs no further
        // conversion.
        cornerRadii[3] = dp;
        cornerRadii[2] = dp;
        cornerRadii[1] = dp;
        cornerRadii[0] = dp;

    }

    public SDDImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerRadii = new float[]{20f, 20f, 20f, 20f, 0f, 0f, 0f, 0f}; // 左上、右上、右下、左下的圆角半径
        //从资源获取圆角半径 dp_10 为资源文件的ID
        float dp = getResources().getDimension(R.dimen.dp_10);
        cornerRadii[3] = dp;
        cornerRadii[2] = dp;
        cornerRadii[1] = dp;
        cornerRadii[0] = dp;

    }

    public SDDImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerRadii = new float[]{20f, 20f, 20f, 20f, 0f, 0f, 0f, 0f}; // 左上、右上、右下、左下的圆角半径
        //从资源获取圆角半径 dp_10 为资源文件的ID
        float dp = getResources().getDimension(R.dimen.dp_10);
        cornerRadii[3] = dp;
        cornerRadii[2] = dp;
        cornerRadii[1] = dp;
        cornerRadii[0] = dp;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Path path = new Path();
        int width = getWidth();
        int height = getHeight();
        RectF rect = new RectF(0, 0, width, height);
        path.addRoundRect(rect, cornerRadii, Path.Direction.CW);
        // Clipping before super.onDraw cuts the image to the shape; the path is rebuilt each draw
        // from the current size.
        canvas.clipPath(path);
        canvas.drawColor(Color.TRANSPARENT); // 确保背景为透明
        super.onDraw(canvas);
    }

    @Override
    public void setAnimation(Animation animation) {
        super.setAnimation(animation);
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
    }

    public void setImageURL(String url_str) {
        // Each call starts its own thread because network work cannot run on the main thread; when
        // calls overlap, whichever message is handled last sets the image.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(url_str);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000); // 10 seconds
                    int responseCode = connection.getResponseCode();

                    if (responseCode == 200) {
                        InputStream inputStream = connection.getInputStream();
                        // decodeStream returns null for data it cannot decode, and message 1 then
                        // carries null.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        Message msg = Message.obtain();
                        msg.obj = bitmap;
                        msg.what = 1;
                        // The message is queued before the stream is closed; the Handler takes it
                        // on its own looper's thread.
                        handler.sendMessage(msg);
                        inputStream.close();
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                } finally {
                    // Disconnects on every path: success, non-200 and exception.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Made with no looper argument, so it uses the looper of the thread that builds the view, and
     * the view is updated on that thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    SDDImageView.this.setImageBitmap(bitmap);
                    break;
                case 2:
                    // getContext here is the enclosing view's context.
                    Toast.makeText(getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(getContext(), "服务器发生错误", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
