/*
 * Exercises event_share_img in mode 2 with each kind of target. WeChat is installed and storage is
 * granted up front, so no permission prompt interrupts. Target 3 writes the 6x4 PNG to the
 * gallery. Target 1 sends a WeChat session request whose image path is a file-provider URI the app
 * can read back as the 5x3 image. A missing target still answers the page with code 0.
 */
package app.infra;

import static app.infra.PageHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solsator.base.activity.SDDActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import stubs.host.AppHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import app.util.PermissionChecker;
import stubs.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTest {
    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void mode2Target3SavesToGalleryAndTarget1SharesImageToWeChatSession() throws Exception {
        installWeChat();
        SDDActivity sdd = openPage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.STORAGE_PERMISSIONS);
        ByteArrayOutputStream file = galleryFile(sdd);
        ShadowWebViewEngine page = post(sdd, "event_share_img", "mode", "2", "target", "3", "dataurl", pngDataUrl(6, 4),
                "callback", "cb", "request_id", "r2");
        assertSavedToGallery(sdd, file, 6, 4);
        assertTrue(answered(page, "r2", 0));

        post(sdd, "event_share_img", "mode", "2", "target", "1", "dataurl", pngDataUrl(5, 3));
        // The request is rebuilt from the extras of the intent sent to WeChat, since the SDK's Req
        // reads its fields back from a Bundle.
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        Uri image = Uri.parse(((WXImageObject) req.message.mediaObject).imagePath);
        // The image goes through the app's FileProvider authority, so the content resolver can
        // open it below.
        assertEquals("com.sampleapp.calc.fileprovider", image.getAuthority());
        Bitmap shared = BitmapFactory.decodeStream(sdd.getContentResolver().openInputStream(image));
        assertEquals("5x3", shared.getWidth() + "x" + shared.getHeight());

        // Without a target the image is neither saved nor shared, and the page still gets its answer.
        page = post(sdd, "event_share_img", "mode", "2", "dataurl", pngDataUrl(5, 3), "callback", "cb", "request_id", "r6");
        assertTrue(answered(page, "r6", 0));
    }
}
