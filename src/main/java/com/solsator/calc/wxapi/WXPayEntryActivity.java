/*
 * Activity that receives WeChat payment callbacks through the open SDK, rebroadcasts the result
 * inside the app and closes itself five seconds later. onCreate builds the API client from
 * KSC.WX_id, and handleIntent passes each incoming intent to onReq or onResp.
 */
package com.solsator.calc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsator.base.NativeContext;
import com.solsator.base.R;
import com.solsator.base.activity.SDDActivity;
import com.solsator.base.manager.KSC;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler,Runnable {
	
    public IWXAPI wxApi;
    public Handler handler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wxpay_entry);
		
    	wxApi = WXAPIFactory.createWXAPI(this, KSC.WX_id);
        wxApi.handleIntent(getIntent(), this);

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent before handling it.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Other response types are ignored and leave the activity open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			String errStr = resp.errStr == null ? "" : resp.errStr;
			Intent resultIntent = new Intent(this, SDDActivity.class);
			resultIntent.putExtra("wx_pay_result_code", resp.errCode);
			resultIntent.putExtra("wx_pay_result_msg", errStr);
			// The cast holds because the type check above guarantees a payment response; extData
			// goes back as out_trade_no.
			resultIntent.putExtra("out_trade_no", ((PayResp) resp).extData);
			resultIntent.setAction("com.solsator.wxpay.onResp");
			// Sent through LocalBroadcastManager with the app context, so only receivers
			// registered with it in this process can get it.
			LocalBroadcastManager.getInstance(NativeContext.getAppContext()).sendBroadcast(resultIntent);
			// The activity is its own Runnable; run finishes it unless it is already finishing.
			handler.postDelayed(this, 5000L);
		}
	}

	@Override
	public void run() {
		if (!isFinishing()) finish();
	}
}
