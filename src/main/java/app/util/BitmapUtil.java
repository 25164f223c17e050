package app.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    public static byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
        // 创建一个字节输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 使用 compress() 方法将位图转换为 PNG 格式的字节数组
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // When recycle is true, the bitmap is recycled once compressed, and the caller must not draw
        // or read it afterwards.
        if(recycle){
            bitmap.recycle();
        }
        byte[] byteArray = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteArray;
    }
}
