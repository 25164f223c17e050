/*
 * Checks the QR share mode of event_share_img. Mode 0 with a share id and an app id lays an
 * overlay view over the page at the web view's own size. It also writes a QR image into the web
 * directory whose text is a link carrying both ids. Mode 1 removes the overlay again, and both
 * requests are answered with code 0.
 */
package app.infra;

import static app.infra.PageHost.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solsator.base.R;
import com.solsator.base.activity.SDDActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.database.ResourceLoader;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class ShareQrCodeTest {
    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void mode0CoversPageWithOverlayAndSavesShareLinkQrMode1RemovesIt() throws Exception {
        SDDActivity sdd = openPage();
        ShadowWebViewEngine page = post(sdd, "event_share_img", "mode", "0", "sdd_s_id", "s77", "app_id", "10005",
                "callback", "cb", "request_id", "r0");
        View overlay = AppHost.until(5000, () -> sdd.container.findViewById(R.id.share_shadow_id));
        // The overlay can be found before layout has run, so its size is read only once a layout
        // pass gives it a width.
        AppHost.until(2000, () -> overlay.getWidth() > 0 ? true : null);
        assertEquals("320x470", sdd.webPage.getWebView().getWidth() + "x" + sdd.webPage.getWebView().getHeight());
        assertEquals("320x470", overlay.getWidth() + "x" + overlay.getHeight());
        assertTrue(answered(page, "r0", 0));

        // The QR file lies under the ResourceLoader web directory at a fixed asset path.
        Bitmap qr = BitmapFactory.decodeFile(ResourceLoader.getInstance().getWebDir() + "/assets/img/android_share_sdd_qr.png");
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // PURE_BARCODE lets ZXing read the bitmap as nothing but the code. The decoded text
        // carries s77 and 10005 from the request as s_id and a_id.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertEquals("https://www.sampleapp.example/?s_id=s77&a_id=10005", link);

        post(sdd, "event_share_img", "mode", "1", "callback", "cb", "request_id", "r1");
        assertTrue(answered(page, "r1", 0));
        assertNull(sdd.container.findViewById(R.id.share_shadow_id));
    }
}
