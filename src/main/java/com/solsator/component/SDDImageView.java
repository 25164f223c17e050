/*
 * Shows an image clipped to a rounded rectangle whose top corners are rounded and whose bottom
 * corners are square, and can fetch that image from a URL. setImageURL downloads on a new thread
 * and posts the outcome to the handler, which runs on the thread that created the view. Code 1
 * carries the decoded bitmap to set, code 2 reports a network failure as a toast, and code 3
 * reports a non-200 response as a toast.
 */
package com.solsator.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.solsator.calc.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SDDImageView extends AppCompatImageView {

	/**
	 * Four x/y radius pairs in the order top-left, top-right, bottom-right, bottom-left; the
	 * constructors replace the first two pairs with the dp_10 dimension, and the last two stay 0.
	 */
	private float cornerRadii[] ={20.0f,20.0f,20.0f,20.0f,0.0f,0.0f,0.0f,0.0f};
	
	public SDDImageView(Context context) {
		//这种方式可以代码布局
		super(context);
		cornerRadii[3] = cornerRadii[2] = cornerRadii[1] = cornerRadii[0] = getResources().getDimension(R.dimen.dp_10);
	}
	
	public SDDImageView(Context context, AttributeSet attrs) {
		//这种方式就可以用于xml 布局了
		super(context, attrs);
		cornerRadii[3] = cornerRadii[2] = cornerRadii[1] = cornerRadii[0] = getResources().getDimension(R.dimen.dp_10);
	}
	
	public SDDImageView(Context context, AttributeSet attrs, int defStyle) {
		//这一个参数是控制样式的
		super(context, attrs, defStyle);
		cornerRadii[3] = cornerRadii[2] = cornerRadii[1] = cornerRadii[0] = getResources().getDimension(R.dimen.dp_10);
	}

	// 在主线程中处理下载结果
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bitmap bitmap = (Bitmap) msg.obj;
				SDDImageView.this.setImageBitmap(bitmap);//将图片设置给imageView
				break;
			case 2:
				Toast.makeText(getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getContext(), "服务器发生错误", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	// 在子线程中下载图片
	public void setImageURL(final String url){

		// Each call starts its own thread; the connection is disconnected in finally whatever the
		// outcome.
		new Thread(){
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL bitmapUrl = new URL(url);
					connection = (HttpURLConnection) bitmapUrl.openConnection();
					connection.setRequestMethod("GET"); // 设置请求方法
					connection.setConnectTimeout(10000); // 设置连接超时 最多连接10s
					int code = connection.getResponseCode();
					if (code == 200) {
						InputStream inputStream = connection.getInputStream();

						// 将输入流解码为位图
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						Message message = Message.obtain();//创建一个Message对象，在Message中可以携带数据
						message.obj = bitmap;//obj 用于携带对象
						message.what = 1;//1是标志
						// 发送消息给UI 主线程
						handler.sendMessage(message);
						inputStream.close();//关闭流
					} else {
						handler.sendEmptyMessage(3);
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					// MalformedURLException is an IOException, so a malformed URL string is also
					// reported as code 2.
					handler.sendEmptyMessage(2);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}.start();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		Path path = new Path();
        int w = getWidth();
        int h = getHeight();
        
        // 左上、右上、右下、左下
        RectF rect = new RectF(0, 0, w, h);
        path.addRoundRect(rect, cornerRadii, Path.Direction.CW);
        
		// The clip is set before super.onDraw so that the image itself is drawn inside the rounded
		// shape, which is rebuilt from the current size on every draw.
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
	
	@Override
	public void clearAnimation() {
		super.clearAnimation();
	}
	
	@Override
	public void setAnimation(Animation animation) {
		super.setAnimation(animation);
	}
}
