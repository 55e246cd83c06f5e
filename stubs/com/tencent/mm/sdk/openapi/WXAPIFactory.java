/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this project. It behaves as if WeChat
 * were installed on this device and its user signed in; WeChat answers the app the way it does, by
 * starting one of the app's activities with the answer in the Intent's extras:
 * - sendReq(SendAuth.Req) starts <package>.wxapi.WXEntryActivity with errCode 0 and a one-time auth
 *   code "wxcode-<openId>-<n>". <openId> is this device's WeChat open id, made once and kept in the
 *   SharedPreferences file "wx_standin"; <n> counts the codes handed out. The backend replacement
 *   takes the open id back as the part between "wxcode-" and the last "-".
 * - sendReq(PayReq) starts <package>.wxapi.WXPayEntryActivity with errCode -2 (the user cancelled,
 *   nothing is paid). Only a test may make the next payment answer otherwise: setNextPayResult(0).
 * - handleIntent reads such an answer back and passes it to the handler's onResp; it returns false
 *   for any other Intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.UUID;

public class WXAPIFactory {

	private static final String EXTRA_TYPE = "wx_standin_type";
	private static final String EXTRA_ERR_CODE = "wx_standin_err_code";
	private static final String EXTRA_CODE = "wx_standin_code";

	private static int nextPayResult = BaseResp.ErrCode.ERR_USER_CANCEL;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * The appId and checkSignature are ignored; WeChat's own factory keeps the app id and, when
	 * checkSignature is true, checks WeChat's signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInAPI(context.getApplicationContext());
	}

	/**
	 * For tests only: the next payment is answered with errCode (0 = paid) instead of
	 * ERR_USER_CANCEL.
	 */
	public static synchronized void setNextPayResult(int errCode) {
		nextPayResult = errCode;
	}

	private static synchronized int takePayResult() {
		int errCode = nextPayResult;
		nextPayResult = BaseResp.ErrCode.ERR_USER_CANCEL;
		return errCode;
	}

	private static class StandInAPI implements IWXAPI {

		private final Context context;

		StandInAPI(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			// Registers nothing, and every appId gives true.
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Intent intent = new Intent();
			String activity;
			if (req.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
				intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				intent.putExtra(EXTRA_CODE, newAuthCode());
				activity = ".wxapi.WXEntryActivity";
			} else if (req.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				intent.putExtra(EXTRA_ERR_CODE, takePayResult());
				activity = ".wxapi.WXPayEntryActivity";
			} else {
				// Any other request type is not sent and gives false; WeChat's SDK also sends
				// other types, such as message sharing.
				return false;
			}
			intent.putExtra(EXTRA_TYPE, req.getType());
			String packageName = context.getPackageName();
			intent.setComponent(new ComponentName(packageName, packageName + activity));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (!intent.hasExtra(EXTRA_TYPE)) {
				return false;
			}
			BaseResp resp;
			if (intent.getIntExtra(EXTRA_TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(EXTRA_CODE);
				resp = auth;
			} else {
				resp = new PayResp();
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
			handler.onResp(resp);
			return true;
		}

		private String newAuthCode() {
			SharedPreferences prefs = context.getSharedPreferences("wx_standin", Context.MODE_PRIVATE);
			String openId = prefs.getString("open_id", null);
			if (openId == null) {
				openId = "wx" + UUID.randomUUID().toString().replace("-", "");
			}
			int n = prefs.getInt("codes", 0) + 1;
			prefs.edit().putString("open_id", openId).putInt("codes", n).commit();
			return "wxcode-" + openId + "-" + n;
		}
	}
}
