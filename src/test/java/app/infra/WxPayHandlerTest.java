/*
 * Follows a WeChat pay request from the page to the SDK, and its answer back to the page. Without
 * WeChat installed, the pay event answers -1 and shows a toast. Once WeChat is installed it
 * answers 200 and sends a PayReq whose fields come straight from PAY_DATA. The test then plays
 * WeChat's side: it sends a cancel PayResp to WXPayEntryActivity through the SDK channel while the
 * page is stopped. It expects the page, once resumed, to hold a refreshpage native_call carrying
 * the pay result.
 */
package app.infra;

import static app.infra.PageHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.solsator.base.activity.SDDActivity;
import com.solsator.base.manager.KSC;
import com.solsator.calc.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.util.Base64Util;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class WxPayHandlerTest {
    /**
     * Each field maps to one PayReq field; out_trade_no travels as extData and comes back in the
     * result under its own name.
     */
    static final String PAY_DATA = "{\"appid\":\"wxa1\",\"partnerid\":\"p2\",\"prepay_id\":\"wx3\",\"package\":\"Sign=WXPay\","
            + "\"noncestr\":\"n4\",\"timestamp\":\"1412000000\",\"sign\":\"s5\",\"out_trade_no\":\"T100\"}";

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    @Test
    public void payRequestGoesToWeChatAndItsPayRespReachesThePage() throws Exception {
        SDDActivity sdd = openPage();
        ShadowWebViewEngine page = post(sdd, KSC.E_SDD_P, "sdd_pay_data", PAY_DATA, "callback", "cb", "request_id", "p0");
        assertTrue(answered(page, "p0", -1));
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        installWeChat();
        post(sdd, KSC.E_SDD_P, "sdd_pay_data", PAY_DATA, "callback", "cb", "request_id", "p1");
        assertTrue(answered(page, "p1", 200));
        Intent toWeChat = sentToWeChat();
        assertEquals("com.tencent.mm.PayEntry", toWeChat.getComponent().getClassName());
        PayReq req = new PayReq();
        req.fromBundle(toWeChat.getExtras());
        assertEquals("wxa1|p2|wx3|Sign=WXPay|n4|1412000000|s5|T100", String.join("|",
                req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign, req.extData));

        // WeChat's part: it answers the app's pay entry with a PayResp through the SDK's channel.
        PageHost.pageActivity.pause().stop();
        PayResp resp = new PayResp();
        // ERR_USER_CANCEL is the -2 that appears as code in the expected result below, and errStr
        // becomes its msg.
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancel";
        resp.prepayId = req.prepayId;
        // Echoing extData lets the handler report the order number T100 back to the page.
        resp.extData = req.extData;
        MMessageActV2.Args answer = new MMessageActV2.Args();
        answer.targetPkgName = "com.solsator.calc";
        answer.targetClassName = WXPayEntryActivity.class.getName();
        answer.content = "weixin://pay";
        answer.bundle = new Bundle();
        resp.toBundle(answer.bundle);
        answer.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.send(app, answer);
        Intent toEntry = AppHost.until(1000, () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && WXPayEntryActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, toEntry).setup().get();
        // The page's data must be set while the page is still stopped.
        assertNotNull(AppHost.until(2000, () -> sdd.webPage.getPageData()));
        assertNotNull(AppHost.until(8000, () -> entry.isFinishing() ? true : null));
        PageHost.pageActivity.restart().start().resume();
        String result = "{\"code\":\"-2\",\"msg\":\"cancel\",\"out_trade_no\":\"T100\"}";
        // The result JSON is Base64-encoded into the second native_call argument.
        assertTrue(page.getScripts().contains("native_call('sdd_nevent$refreshpage','" + Base64Util.encode(result) + "')"));
    }
}
