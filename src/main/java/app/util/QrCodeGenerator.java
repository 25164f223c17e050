/*
 * Renders text as a black-and-white QR code bitmap of the requested size with ZXing, returning
 * null for empty text, a negative dimension or an encoding failure.
 */
package app.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeGenerator {
    public static Bitmap createQrBitmap(String contents, int desiredWidth, int desiredHeight) {
        Bitmap resultBitmap;
        if (TextUtils.isEmpty(contents)) {
            return null;
        }
        if (desiredWidth < 0||desiredHeight<0) {
            return null;
        }
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // UTF-8 lets non-ASCII text encode, and a margin of 0 drops the quiet-zone border
            // around the modules.
            hints.put(EncodeHintType.MARGIN, "0");

            BitMatrix result = new QRCodeWriter().encode(contents,
                                                                BarcodeFormat.QR_CODE, desiredWidth,
                                                                desiredHeight, hints);
            // 二维码的宽
            int width = desiredWidth;
            // 二维码的高
            int height = desiredHeight;
            // 二维码的像素数据
            int[] pixels = new int[width * height];
            // 开始利用二维码数据创建Bitmap图片，分别设为黑（0xFF000000）白（0xFFFFFFFF）两色
            for (int y = 0; y < height; y++) {
                // Pixels are stored row-major at y * width + x; example: for a 200 by 200 request,
                // pixel (5, 3) is index 605 of 40000.
                for (int x = 0; x < width; x++) {
                    if (result.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }

                }
            }

            // 生成二维码图片的格式，使用ARGB_8888
            resultBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            // 构造图片
            resultBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // setPixels used width as the stride, matching the row-major layout filled above.
            return resultBitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
