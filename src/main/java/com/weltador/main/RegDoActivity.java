/*
 * Second step of registration: the user enters the SMS code and a password twice, for the mobile
 * number received in the extras. Submit validates the fields and posts the registration as message
 * 2. A 120-second CountDownTimer keeps the resend control disabled and, once it finishes, lets the
 * control request a new code as message 1. Both requests run on worker threads that store the
 * response in display_result before posting to handler on the main thread. The timer is cancelled
 * in onDestroy so its callbacks stop updating views after the screen is gone.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltador.access.WeltadorData;
import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册：填写验证码、登录密码
 */
@SuppressLint("HandlerLeak")
public class RegDoActivity extends Activity {
	
	public Dialog progressDialog;
	public Bundle doBundle;
	/**
	 * A single field serves both request kinds, so it holds whichever response finished last.
	 */
	private String display_result = "";
	private Handler handler;
	
	private WeltadorData weltadorData = new WeltadorData(this);
	
	private TextView tv_regdo_code_resend;
	/**
	 * Created and started in Init, and restarted on each resend.
	 */
	private CountDownTimer taskTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_reg_do);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		progressDialog = LctUtil.createLoadingDialog(this, true);
		doBundle = getIntent().getExtras();
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// 1 重新获取验证码，2 注册
				switch (msg.what) {
					case -1000:
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
						break;
					case 0:
						Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
						break;
					case 1:
						try {
							JSONObject jsonCode = new JSONObject(display_result);
							// V from the resend response is shown as a toast whatever R is, so
							// success and failure messages appear the same way.
							Toast.makeText(RegDoActivity.this, jsonCode.getString("V"), Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 2:
						try {
							JSONObject jsonResult = new JSONObject(display_result);
							// R "0" shows the server's reason in a dialog and keeps the form open.
							if(jsonResult.getString("R").equals("0")){
								showAlert("温馨提示", jsonResult.getString("V"));
							}else{
								Toast.makeText(getApplicationContext(), "恭喜您，注册成功！", Toast.LENGTH_LONG).show();
								Intent nIntent = new Intent();
								// The caller receives RESULT_OK with an intent that carries no
								// extras.
								setResult(RESULT_OK, nIntent);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}
			}
		};
		Init();
	}
	
	/**
	 * setBackground 需要 API 16
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void Init(){
		ImageView btn_bar_back = (ImageView) findViewById(R.id.btn_bar_back);
		TextView tv_bar_title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		tv_bar_title_name.setText("注册");
		btn_bar_back.setVisibility(View.VISIBLE);
		btn_bar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		TextView tv_regdo_mobile = (TextView) findViewById(R.id.tv_regdo_mobile);
		// doBundle must carry sMobile. It is shown here and sent with both the registration and
		// the resend requests.
		tv_regdo_mobile.setText("验证码已发送至手机：" + doBundle.getString("sMobile"));
		
		TextView tv_regdo_submit = (TextView) findViewById(R.id.tv_regdo_submit);
		tv_regdo_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText et_regdo_code = (EditText) findViewById(R.id.et_regdo_code);
				EditText et_regdo_password = (EditText) findViewById(R.id.et_regdo_password);
				EditText et_regdo_password_confirm = (EditText) findViewById(R.id.et_regdo_password_confirm);
				// Checks run in order: code, password, confirmation, then the match. The first
				// failure shows a toast and focuses its field.
				if("".equals(et_regdo_code.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请填写您收到的手机验证码...", Toast.LENGTH_SHORT).show();
					et_regdo_code.setFocusable(true);
					et_regdo_code.setFocusableInTouchMode(true);
					et_regdo_code.requestFocus(); // 获取焦点 光标出现
					et_regdo_code.findFocus();
				} else if("".equals(et_regdo_password.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请填写6-16位的登录密码...", Toast.LENGTH_SHORT).show();
					et_regdo_password.setFocusable(true);
					et_regdo_password.setFocusableInTouchMode(true);
					et_regdo_password.requestFocus();
					et_regdo_password.findFocus();
				} else if("".equals(et_regdo_password_confirm.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请再次输入您的密码...", Toast.LENGTH_SHORT).show();
					et_regdo_password_confirm.setFocusable(true);
					et_regdo_password_confirm.setFocusableInTouchMode(true);
					et_regdo_password_confirm.requestFocus();
					et_regdo_password_confirm.findFocus();
				} else if(!et_regdo_password_confirm.getText().toString().equals(et_regdo_password.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，两次密码输入不一致...", Toast.LENGTH_SHORT).show();
					et_regdo_password_confirm.setFocusable(true);
					et_regdo_password_confirm.setFocusableInTouchMode(true);
					et_regdo_password_confirm.requestFocus();
					et_regdo_password_confirm.findFocus();
				} else {
					progressDialog.show();
					//----------------获取请求参数-----------------------------------
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sMobile", doBundle.getString("sMobile"));
					map.put("iType", "0");
					map.put("sCode", et_regdo_code.getText().toString());
					/*微连认证唯一凭证*/
					map.put("qqOpenId", weltadorData.getTencentOpenId());
					map.put("wxOpenId", weltadorData.getWeixinOpenId());
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The password goes in the separate parameter list, while mobile, code and
					// open ids go in map, as in the login request.
					params.add(new BasicNameValuePair("sPassword", et_regdo_password.getText().toString()));
					getJsonResult(map, params, "Lct_HBS_Reg", 2, "weltador_reg_do");
				}
			}
		});
		
		tv_regdo_code_resend = (TextView) findViewById(R.id.tv_regdo_code_resend);
		/*自动禁用重新获取信息*/
		tv_regdo_code_resend.setEnabled(false);
		/*定时器 获取验证码*/
		taskTimer = new CountDownTimer(120*1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				tv_regdo_code_resend.setText("重新获取("+millisUntilFinished/1000+")");
				// The background is reset on every tick to keep the waiting look while the
				// countdown runs.
				tv_regdo_code_resend.setBackground(getResources().getDrawable(R.drawable.btn_shape));
			}
			
			@Override
			public void onFinish() {
				tv_regdo_code_resend.setEnabled(true);
				// When the countdown ends, the control is enabled and turned red, marking that a
				// new code can be requested.
				tv_regdo_code_resend.setBackground(getResources().getDrawable(R.drawable.btn_shape_red));
				tv_regdo_code_resend.setText("重新获取");
			}
		};
		taskTimer.start();
		
		tv_regdo_code_resend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The isEnabled guard blocks a second request while the countdown runs. Disabling
				// the control and restarting the timer before sending stops repeated taps.
				if(tv_regdo_code_resend.isEnabled()) {
					tv_regdo_code_resend.setEnabled(false);
					taskTimer.start();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sMobile", doBundle.getString("sMobile"));
					map.put("iClass", 0); //验证码
					// params is null for the SMS request, so httpPost gets only map. No loading
					// dialog is shown; the handler only dismisses a dialog that is showing.
					getJsonResult(map, null, "Lct_HBS_Sms", 1, "weltador_reg_resend"); //重新获取验证码
				}
			}
		});
	}
	
	/**
	 * 实例化弹框
	 */
	private void showAlert(String title, String message){
		// show must come before setContentView, because the AlertDialog installs its own content
		// when shown, which would replace a layout set earlier. The cancel button is hidden, so
		// only confirm closes the dialog.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.activity_alert_dialog);
		/*获取弹框信息*/
		TextView tv_alert_dialog_title = (TextView) window.findViewById(R.id.tv_alert_dialog_title);
		tv_alert_dialog_title.setText(title);
		TextView tv_alert_dialog_content = (TextView) window.findViewById(R.id.tv_alert_dialog_content);
		tv_alert_dialog_content.setText(message);
		TextView _confirm = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		TextView tv_alert_dialog_btn_cancel = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_cancel);
		tv_alert_dialog_btn_cancel.setVisibility(View.GONE);
	}
	
	/**
	 * Posts doID after storing display_result, or 0 if httpPost throws, so each call sends exactly
	 * one message.
	 */
	private void getJsonResult(final Map<String, Object> map, final List<NameValuePair> params, final String actName, final int doID, final String cache_name){
		new Thread(new Runnable() {
			public void run(){
				try {
					display_result = WebService.httpPost("oss", actName, map, params);
					handler.sendEmptyMessage(doID);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// taskTimer is assigned in Init, so it is null here only if onCreate failed before
		// reaching Init.
		if (taskTimer != null) taskTimer.cancel();
	}
}
