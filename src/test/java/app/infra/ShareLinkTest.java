/*
 * Checks event_share_link: the link_info JSON becomes a WeChat web-page message. Its URL, title
 * and description are copied over, and its thumbnail is the named icon from the page package at
 * 120x120. An absent icon yields a null thumbData rather than a failure. A request with no target
 * is still answered with code 0, and each case waits on the answer for its own request id.
 */
package app.infra;

import static app.infra.PageHost.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solsator.base.activity.SDDActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import stubs.host.AppHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.host.ShadowWebViewEngine;

/** Native graphics, so an icon that is no image decodes to nothing, as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void shareLinkSendsWebPageMessageBuiltFromLinkInfo() throws Exception {
        installWeChat();
        SDDActivity sdd = openPage();
        ShadowWebViewEngine page = post(sdd, "event_share_link", "target", "2", "callback", "cb", "request_id", "r3",
                "link_info", "{\"link\":\"https://www.sampleapp.example/loan\",\"title\":\"房贷计算\",\"desc\":\"等额本息月供\",\"icon\":\"assets/img/big_10005.webp\"}");
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat().getExtras());
        // Target 2 maps to WXSceneTimeline, while ShareImageTest shows target 1 mapping to
        // WXSceneSession.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://www.sampleapp.example/loan", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("房贷计算", req.message.title);
        assertEquals("等额本息月供", req.message.description);
        // thumbData holds encoded image bytes, so it is decoded here only to read its dimensions.
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals("120x120", thumb.getWidth() + "x" + thumb.getHeight());
        assertTrue(answered(page, "r3", 0));

        // An icon the package lacks gives a card without a thumbnail.
        post(sdd, "event_share_link", "target", "1", "callback", "cb", "request_id", "r4",
                "link_info", "{\"link\":\"https://www.sampleapp.example/loan\",\"title\":\"房贷计算\",\"desc\":\"等额本息月供\",\"icon\":\"assets/img/none.webp\"}");
        req = new SendMessageToWX.Req(sentToWeChat().getExtras());
        assertEquals("房贷计算", req.message.title);
        // Under native graphics the missing icon decodes to nothing, and the message is still
        // sent, just without a thumbnail.
        assertNull(req.message.thumbData);
        assertTrue(answered(page, "r4", 0));
        // Without a target the page still gets its answer.
        post(sdd, "event_share_link", "callback", "cb", "request_id", "r5",
                "link_info", "{\"link\":\"https://www.sampleapp.example/loan\",\"title\":\"房贷计算\",\"desc\":\"等额本息月供\",\"icon\":\"assets/img/big_10005.webp\"}");
        assertTrue(answered(page, "r5", 0));
    }
}
