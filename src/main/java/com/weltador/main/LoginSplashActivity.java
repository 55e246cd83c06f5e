/*
 * Runs the sign-in screen, offering four routes: account login, registration, QQ login through the
 * Tencent SDK, and WeChat authorization through the WeChat SDK. Login and registration run in
 * child activities started with request code 1, and their sId and sToken come back through
 * onActivityResult to this screen's caller. A QQ login ends in loginListener, which stores the QQ
 * token, sets the session on the shared Tencent instance and starts a quick-login request on a
 * worker thread. The worker writes the reply into display_result and signals the handler, which
 * parses it on the UI thread. Intent extras can also ask for a message, bind-tip or success dialog
 * at startup.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltador.access.WeltadorData;
import com.weltador.main.tencent.Util;
import com.weltador.main.wxapi.WXCommon;
import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginSplashActivity extends Activity {
	/**
	 * Stores the QQ token and the quick-login reply, and supplies the Tencent open id sent with
	 * the quick-login request.
	 */
	private WeltadorData weltadorData = new WeltadorData(this);
	
	public Bundle doBundle;
	public Dialog progressDialog;
	
	private Handler handler;
	/**
	 * Written by the worker thread in getJsonResult and read by the handler only after message 1
	 * arrives, so it holds only the latest reply.
	 */
	private String display_result = "";
	/**
	 * 微信API
	 */
	public static IWXAPI wxApi;
	/**
	 * Static, so its value outlives this activity instance; it is cleared when a QQ login starts
	 * from a missing or server-side session, and on cancel.
	 */
	private static boolean isServerSideLogin = false;

	public static String wx_OPEN_ID = "";
	/**
	 * Set to true just before the WeChat authorization request is sent; nothing in this class
	 * resets it.
	 */
	public static boolean isWXLogin = false;
	/**
	 * QQ登录API
	 */
	public static Tencent mTencent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_from_bottom,R.anim.slide_out_to_bottom);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_splash);
		
		// Null when the activity is started without extras; the startup dialog check below relies
		// on its catch block for that case.
		doBundle = this.getIntent().getExtras();
		//微信登录API	
		wxApi = WXAPIFactory.createWXAPI(this, WXCommon.wX_APP_ID, false);
		wxApi.registerApp(WXCommon.wX_APP_ID);
		//QQ登录API
		mTencent = Tencent.createInstance(WXCommon.qq_APP_ID,getApplicationContext());				
		//初始化数据提交对话框
		progressDialog =    LctUtil.createLoadingDialog(this, true);
		
		ImageView btn_back = (ImageView) findViewById(R.id.iv_login_splash_finish);
		btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent nIntent = new Intent();
				// Reports RESULT_CANCELED with an empty intent, so the caller can tell the user
				// left without signing in.
				LoginSplashActivity.this.setResult(RESULT_CANCELED,nIntent);
				LoginSplashActivity.this.finish();
			}
		});
	
		TextView btnLogin = (TextView) findViewById(R.id.btn_go_login);
		TextView btnReg   = (TextView)findViewById(R.id.btn_go_reg);
		
		btnLogin.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(LoginSplashActivity.this, LoginActivity.class);		
				intent.putExtra("doAction", "doLogin");
 				// Request code 1 is the one onActivityResult matches to forward sId and sToken.
 				startActivityForResult(intent, 1);
			}
		});
		
		btnReg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				Intent intent = new Intent();
				intent.setClass(LoginSplashActivity.this.getApplicationContext(), RegActivity.class);
				intent.putExtra("doAction", "doLogin");
 				// Registration shares request code 1 and the doLogin action, so a successful
 				// registration is forwarded exactly like a login.
 				startActivityForResult(intent, 1);				
			}
		});
		
		//QQ sign in
		TextView tv_login_api_qq = (TextView) findViewById(R.id.tv_login_api_qq);
		tv_login_api_qq.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Every branch ends in a fresh login with scope all; an existing session is logged
				// out first so the SDK prompts again.
				if (!mTencent.isSessionValid()) {
					mTencent.login(LoginSplashActivity.this, "all", loginListener);
					isServerSideLogin = false;

				} else {
					if (isServerSideLogin) { // Server-Side 模式的登陆,
												 // 先退出，再进行SSO登陆
						mTencent.logout(LoginSplashActivity.this);
						mTencent.login(LoginSplashActivity.this, "all",loginListener);
						isServerSideLogin = false;
					} else {
						mTencent.logout(LoginSplashActivity.this);
						mTencent.login(LoginSplashActivity.this, "all", loginListener);
					}
				}
			}
		});
		
		//WX sign in		
		TextView tv_login_api_wx = (TextView) findViewById(R.id.tv_login_api_wx);
		tv_login_api_wx.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// wxApi is static and set in onCreate, so this only rebuilds it if that static was
				// cleared.
				if(wxApi==null){wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), WXCommon.wX_APP_ID, false);}
				if (!wxApi.isWXAppInstalled()) {
					Util.showAlertMessage(LoginSplashActivity.this, "您的手机没有安装微信，请先下载并安装微信后再使用微信快捷登录功能。", "温馨提示", false);
				}else{
					wxApi.registerApp(WXCommon.wX_APP_ID);
					isWXLogin = true;
	        		SendAuth.Req req = new SendAuth.Req();
	        		req.openId = "WX_OPEN_ID_PLACEHOLDER";
	        		req.scope = "snsapi_userinfo";
	        		req.state = "wechat_sdk_demo_test";
	        		// Once WeChat accepts the request this screen finishes, so the authorization
	        		// reply is not handled here; if sendReq returns false the screen stays open.
	        		boolean wxSend = wxApi.sendReq(req);
	        		if(wxSend){
	        			LoginSplashActivity.this.finish();
	        		}	
				}				
				
			}
		});
		
		// Built in onCreate on the UI thread, so handleMessage runs there even though messages
		// come from the worker thread; the loading dialog is dismissed for every message.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// msg.what is the doID passed to getJsonResult, which is 1 for the QQ quick login,
				// or 0 when the request threw.
				switch (msg.what) {
				case 1:
					// 快捷登录结果
					String flag   = "";
					try {
						JSONObject jsonObj = new JSONObject(display_result);
						flag  = jsonObj.getString("R");
						// R of 0 or 2 leads to the bind-phone dialog; any other R counts as
						// success, and the whole reply is saved under both userToken and userInfo.
						// A reply without R throws JSONException and shows the error toast.
						if (flag.equals("0")) {	
							showExitAlert("温馨提示",jsonObj.getString("V"));
						} else if(flag.equals("2")){
							showExitAlert("温馨提示","第一次使用快捷登录需要绑定账号密码，请先登录或注册。");
						} else{
							weltadorData.saveData("userToken", display_result);
							weltadorData.saveData("userInfo", display_result);
							LoginSplashActivity.this.finish();
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case 0:
					String error = "请求失败，请重新请求...";
					Toast.makeText(getApplicationContext(), error,Toast.LENGTH_LONG).show();
					break;
				case -1000:
					String noNetError = "哦噢~~！亲，不好意思，出错了...";
					Toast.makeText(getApplicationContext(), noNetError,Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		
		try{
			// doAction picks one of three startup dialogs; an unknown action shows none, and a
			// null bundle throws into the empty catch.
			if("show_message".equals(doBundle.getString("doAction"))){
				Util.showAlertMessage(this, doBundle.getString("message"), doBundle.getString("title"), false);
			}else if("show_bind_tips".equals(doBundle.getString("doAction"))){
				showExitAlert(doBundle.getString("title"),doBundle.getString("message"));
			}else if("login_success".equals(doBundle.getString("doAction"))){
				showResultAlert(doBundle.getString("title"), doBundle.getString("message"));
			}

		}catch(Exception e){}
		
	}

	/**
	 * Shows a dialog with only a confirm button, which opens BindPhoneActivity and finishes this
	 * screen. show() runs first because AlertDialog installs its own layout when first shown,
	 * which would replace content set earlier.
	 */
	private void showExitAlert(String title, String message) {
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow(); // 得到对话框
		window.setContentView(R.layout.activity_alert_dialog);
		
		// 标题
		TextView tv_alert_dialog_title = (TextView) window.findViewById(R.id.tv_alert_dialog_title);
		tv_alert_dialog_title.setText(title);
		
		//内容
		TextView tv_alert_dialog_content = (TextView) window.findViewById(R.id.tv_alert_dialog_content);
		tv_alert_dialog_content.setText(message);
		
		// 为确认按钮添加事件,跳转到绑定手机页面
		TextView _confirm = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.cancel();
				
				Intent _nIntent = new Intent();
				_nIntent.setClass(LoginSplashActivity.this, BindPhoneActivity.class);
				LoginSplashActivity.this.startActivity(_nIntent);
				LoginSplashActivity.this.finish();
            }
		});

		// 隐藏取消按钮
		TextView _cancel = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_cancel);  
		_cancel.setVisibility(View.GONE);
	
	}
	
	/**
	 * Uses the same layout, but both buttons just close the dialog and finish this activity.
	 */
	private void showResultAlert(String title, String message) {

		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow(); // 得到对话框
		window.setContentView(R.layout.activity_alert_dialog);
		
		// 标题
		TextView tv_alert_dialog_title = (TextView) window.findViewById(R.id.tv_alert_dialog_title);
		tv_alert_dialog_title.setText(title);
		
		//内容
		TextView tv_alert_dialog_content = (TextView) window.findViewById(R.id.tv_alert_dialog_content);
		tv_alert_dialog_content.setText(message);
		
		// 为确认按钮添加事件,关闭当前页面
		TextView _confirm = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.cancel();
				LoginSplashActivity.this.finish();
			}
		});
		
		TextView cancel = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.cancel();
				LoginSplashActivity.this.finish();
			}
		});
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// QQ登录回调
		if(requestCode == 11101 || requestCode == 10102)
		{
			
			// Hands QQ SDK results for these two request codes to loginListener; the switch below
			// does not match them.
			Tencent.onActivityResultData(requestCode,resultCode,data,loginListener);
	
		}
		
		switch (requestCode) {			
		case 1:
			// 成功登录
			if (resultCode == RESULT_OK) {
				// The child activity must return extras with sId and sToken; they are copied into
				// a new intent for this activity's caller.
				Bundle _Bundle = data.getExtras();
				Intent nIntent = new Intent();
				nIntent.putExtra("sId",_Bundle.getString("sId")); 
				nIntent.putExtra("sToken",_Bundle.getString("sToken")); 
				LoginSplashActivity.this.setResult(RESULT_OK,nIntent);
				LoginSplashActivity.this.finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Uses the same slide animation as onCreate and finish, so every transition from this
		// screen looks alike.
		overridePendingTransition(R.anim.slide_in_from_bottom,R.anim.slide_out_to_bottom);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_from_bottom,R.anim.slide_out_to_bottom);
	}
	
	/**
	 * Runs only after BaseUiListener.onComplete has accepted a non-empty reply; it puts the QQ
	 * session on mTencent and then asks the server for a quick login keyed by the QQ open id.
	 */
	BaseUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("qqOpenId", weltadorData.getTencentOpenId());
			getJsonResult(map,"Lct_HBS_QuickLogin",1,"weltador_login");		
		}
	};
	
	/**
	 * 自定义监听器实现IUiListener接口后，需要实现的3个方法
	 * onComplete完成 onError错误 onCancel取消
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			// Null and empty JSON replies end here without calling doComplete; otherwise the raw
			// reply is saved as qqToken before doComplete runs.
			if (null == response) {
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				return;
			}
			weltadorData.saveData("qqToken", response.toString());
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Util.toastMessage(LoginSplashActivity.this, "onError: "+ e.errorDetail);
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.toastMessage(LoginSplashActivity.this, "onCancel: ");
			Util.dismissDialog();
			if (isServerSideLogin) {
				isServerSideLogin = false;
			}
		}
	}
	
	/**
	 * Sets token, expiry and open id on the shared mTencent only when all three are non-empty; a
	 * missing key throws into the empty catch and leaves the session unchanged.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows the loading dialog, then runs the GET on a new thread; the handler gets doID on
	 * success and 0 on any exception, and dismisses the dialog either way.
	 */
	private void getJsonResult(final Map<String, Object> map,final String actName,final int doID,final String cache_name) {
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					display_result = WebService.httpGet("oss", actName, map);
					   
                    handler.sendEmptyMessage(doID);							    
				 } catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				 }
			}
		}).start();

	}

}
