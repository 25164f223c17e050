/*
 * Starts a WeChat Pay request for a mini-app page and hands the payment result back to that page.
 * pay builds a PayReq from the JSON in the sdd_pay_data entry and sends it through the WeChat SDK.
 * Only when sending succeeds does it register a local broadcast receiver for the
 * com.solsator.wxpay.onResp action. onIntentReceived then unregisters that receiver, turns the
 * intent extras into a code/msg/out_trade_no JSON string and stores it with setPageData on the
 * page remembered by pay. The page, receiver and broadcast manager are fields of one shared
 * instance, so a new pay call replaces any earlier pending receiver.
 */
package app.infra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ActivityHolder;
import app.miniapp.MiniAppView;
import app.util.JsonUtils;
import app.util.ToastUtil;

import com.solsator.base.manager.KSC;
import com.solsator.base.receiver.SDDBroadcastReceiver;
import com.solsator.calc.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

/**
 * 执行支付
 *
 * 支付结果：
 *
 * {
 *     "code": "0",
 *     "msg": "",
 *     "out_trade_no":"xxx"
 * }
 */

public class WxPayHandler implements SDDBroadcastReceiver.ReceiveListener {
    /**
     * The page that started the latest payment; it is cleared once its result has been delivered.
     */
    public MiniAppView miniAppView;
    public SDDBroadcastReceiver resultReceiver;
    public LocalBroadcastManager broadcastManager;

    public static class InstanceHolder {
        public final static WxPayHandler INSTANCE = new WxPayHandler();

        public static WxPayHandler getInstance() {
            return InstanceHolder.INSTANCE;
        }
    }

    public static WxPayHandler getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Shows a toast and returns false without sending when WeChat is not installed; otherwise
     * returns the SDK's send result.
     */
    public boolean pay(MiniAppView miniAppView, Map<String, String> data) {
        this.miniAppView = miniAppView;
        Context context = miniAppView.getHost().getContext();
        IWXAPI api = WXAPIFactory.createWXAPI(context, KSC.WX_id);
        // 检查微信是否安装
        if (!api.isWXAppInstalled()) {
            ToastUtil.showToast(context, "您还没有安装微信", Toast.LENGTH_LONG);
            return false;
        }
        // A receiver left over from an earlier payment is dropped first, so at most one result
        // listener is registered at a time.
        unregisterResultReceiver();
        JSONObject paramObj = JsonUtils.toJsonObject(data.get("sdd_pay_data"));
        PayReq request = new PayReq();
        request.appId = JsonUtils.getString(paramObj, "appid");
        request.partnerId = JsonUtils.getString(paramObj, "partnerid");
        request.prepayId = JsonUtils.getString(paramObj, "prepay_id");
        request.packageValue = JsonUtils.getString(paramObj, "package");
        request.nonceStr = JsonUtils.getString(paramObj, "noncestr");
        request.timeStamp = JsonUtils.getString(paramObj, "timestamp");
        request.sign = JsonUtils.getString(paramObj, "sign");
        // extData carries the order number taken from the same JSON.
        request.extData = JsonUtils.getString(paramObj, "out_trade_no");
        boolean sendResult = api.sendReq(request);
        if (sendResult) {
            registerResultReceiver(context);
        }

        return sendResult;
    }

    public final void registerResultReceiver(Context context) {
        resultReceiver = new SDDBroadcastReceiver();
        resultReceiver.setListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solsator.wxpay.onResp");

        broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(resultReceiver, intentFilter);
    }

    public final void unregisterResultReceiver() {
        // Both fields are cleared together, so a repeated call does nothing.
        if (resultReceiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(resultReceiver);
            broadcastManager = null;
            resultReceiver = null;
        }
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        unregisterResultReceiver();

        // A missing extra gives code -8, producing {"code":"-8",...}.
        int payResultCode = intent.getIntExtra("wx_pay_result_code", -8);
        String payResultMsg = intent.getStringExtra("wx_pay_result_msg");
        String outTradeNo = intent.getStringExtra("out_trade_no");

        JSONObject respObj = new JSONObject();
        JsonUtils.putString(respObj, "code", ""+payResultCode);
        JsonUtils.putString(respObj, "msg", payResultMsg);
        JsonUtils.putString(respObj, "out_trade_no", outTradeNo);

        miniAppView.setPageData(respObj.toString());
        miniAppView = null;
        // The pay entry activity is closed only if it is the holder's current activity and is not
        // already finishing.
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity != null && activity instanceof WXPayEntryActivity && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
