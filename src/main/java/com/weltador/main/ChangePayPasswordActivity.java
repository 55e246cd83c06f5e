/*
 * Runs the screen for setting or changing a pay password, verified by an SMS code sent to the
 * user's bound mobile. Both the code request and the final submit go through getJsonResult, which
 * shows the loading overlay and posts to the server on a background thread. The reply comes back
 * to the Handler as a message: what 1 for the SMS reply, 2 for the submit reply, 0 when the
 * request threw. The handler reads "R" from the JSON reply: a successful SMS reply starts a
 * 120-second resend countdown, and a successful submit stores "C" and returns RESULT_OK to the
 * caller.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltador.access.WeltadorData;
import com.weltador.main.tencent.Util;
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

@SuppressLint({ "NewApi", "HandlerLeak" })
public class ChangePayPasswordActivity extends Activity {

	// Built with this activity. Init reads sId, sToken, the bound mobile and the two status flags
	// from it, and handler case 2 writes to it after a successful submit.
	public WeltadorData weltadorData = new WeltadorData(this);
	// getJsonResult shows this before every request, and handleMessage dismisses it first for
	// every message, so error replies also clear the overlay.
	public Dialog progressDialog;// 蒙层
	public Bundle doBundle;

	// Created in onCreate on the main thread, so handleMessage runs there and can touch views even
	// though the requests run on worker threads.
	private Handler handler;// 处理器
	private String display_result = "";

	// Read once in Init; only the submit request sends them, and the SMS request does not.
	private String sId;
	private String sToken;
	private ImageView btn_back;
	private TextView title_name;
	private TextView tv_security_code_send;
	private TextView et_security_bind_mobile;
	private TextView et_security_mobile_code;
	private TextView et_security_paypassword;
	private TextView tv_security_submit;
	// Created in Init, started only by a successful SMS reply in handler case 1, and cancelled in
	// onDestroy.
	private CountDownTimer taskTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* 设置显示一个自定义标题 */
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_security_paypassword);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		//创建一个蒙层
		progressDialog = LctUtil.createLoadingDialog(this, true);
		//获取传递过来的包参数
		doBundle = this.getIntent().getExtras();
		// 初始化
		Init();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// For what 0 the message comes from sendEmptyMessage, so obj is null here; cases 0
				// and -1000 do not read it.
				display_result = (String) msg.obj;
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				switch (msg.what) {
				case -1000:
					Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					break;
				case 0:
					Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
					break;
				case 1:
					try {
						// Reads the body this message carried. If "R" or "V" is missing,
						// getString throws, the catch prints it and shows the error toast.
						JSONObject jsonResult = new JSONObject(display_result);
						String flag = jsonResult.getString("R");
						// A value of "0" in "R" is a refusal and only shows the server's text. Any
						// other value counts as success: for example, an R of "1" shows V,
						// disables the send button and starts the countdown.
						if ("0".equals(flag)) {
							Util.showAlertMessage(ChangePayPasswordActivity.this, jsonResult.getString("V"), "温馨提示", false);
						} else {
							Util.showAlertMessage(ChangePayPasswordActivity.this, jsonResult.getString("V"), "温馨提示", false);
							// Keeps the user from asking for another code until taskTimer.onFinish
							// turns the button back on after 120 seconds.
							tv_security_code_send.setEnabled(false);
							taskTimer.start();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						JSONObject jsonResult = new JSONObject(display_result);
						String flag = jsonResult.getString("R");
						// Uses the same "R" rule as case 1: "0" shows the refusal text, and
						// anything else is taken as a successful submit.
						if ("0".equals(flag)) {
							Util.showAlertMessage(ChangePayPasswordActivity.this, jsonResult.getString("V"), "温馨提示", false);
						} else {
							// Both keys receive the same "C" value from the reply.
							weltadorData.saveData("userToken", jsonResult.getString("C"));
							weltadorData.saveData("userInfo", jsonResult.getString("C"));
							// The confirm button of this alert is the only way on from here, and
							// it finishes the screen with RESULT_OK.
							showResultAlert("温馨提示", jsonResult.getString("V"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
	}

	/**
	 * 初始化
	 */
	private void Init() {
		// Init must run before the handler or any click uses these values, and onCreate calls it
		// right after the content view is set.
		sId = weltadorData.getToken("sId");
		sToken = weltadorData.getToken("sToken");

		btn_back = (ImageView) findViewById(R.id.btn_bar_back);
		title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		// "1" means a pay password is set already, as MemberSettingActivity reads it.
		if ("1".equals(weltadorData.getToken("isSetPayPassword"))) {
			title_name.setText("修改");
		} else {
			title_name.setText("设置支付密码");
		}
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Only an exact "0" shows the alert, so a missing flag lets the form open. That alert's
		// confirm button leaves this screen for BindMobileActivity.
		if ("0".equals(weltadorData.getToken("isBindMobile"))) {
			showAlert("温馨提示", "您还没有绑定手机号码，请先绑定后机号后再绑定邮箱。");
		}

		//===================数据绑定===================
		tv_security_code_send = (TextView) findViewById(R.id.tv_security_code_send);
		et_security_bind_mobile = (TextView) findViewById(R.id.et_security_bind_mobile);
		et_security_mobile_code = (TextView) findViewById(R.id.et_security_mobile_code);
		et_security_paypassword = (TextView) findViewById(R.id.et_security_paypassword);
		tv_security_submit = (TextView) findViewById(R.id.tv_security_submit_paypassword);
		// Fills in the stored bound mobile, which both the SMS request and the submit read back
		// from this field.
		et_security_bind_mobile.setText(weltadorData.getToken("bindMobile"));
		//===================事件绑定===================
		tv_security_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//判断输入是否合法
				if ("".equals(et_security_bind_mobile.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请填写您的手机号...", Toast.LENGTH_SHORT).show();
					et_security_bind_mobile.setFocusable(true);
					et_security_bind_mobile.setFocusableInTouchMode(true);
					et_security_bind_mobile.requestFocus();
					et_security_bind_mobile.findFocus();
				} else if ("".equals(et_security_mobile_code.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请填写手机验证码...", Toast.LENGTH_SHORT).show();
					et_security_mobile_code.setFocusable(true);
					et_security_mobile_code.setFocusableInTouchMode(true);
					et_security_mobile_code.requestFocus();
					et_security_mobile_code.findFocus();
				} else if ("".equals(et_security_paypassword.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请输入您的支付密码...", Toast.LENGTH_SHORT).show();
					et_security_paypassword.setFocusable(true);
					et_security_paypassword.setFocusableInTouchMode(true);
					et_security_paypassword.requestFocus();
					et_security_paypassword.findFocus();
				} else {
					//开始提交
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sId", sId);
					map.put("sToken", sToken);
					map.put("sMobile", et_security_bind_mobile.getText().toString());
					map.put("sCode", et_security_mobile_code.getText().toString());
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("sPayPassword", et_security_paypassword.getText().toString()));
					// doID 2 sends the reply to handler case 2.
					getJsonResult(map, params, "Lct_HBS_Security_setPayPassword", 2, null);
				}
			}
		});

		//===================基础载入===================
		taskTimer = new CountDownTimer(120 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				tv_security_code_send.setText("重新获取(" + millisUntilFinished / 1000 + ")");
				tv_security_code_send.setBackground(getResources().getDrawable(R.drawable.btn_shape));
			}

			@Override
			public void onFinish() {
				// Turns the send button back on after case 1 disabled it, and restores the red
				// background so it looks clickable again.
				tv_security_code_send.setEnabled(true);
				tv_security_code_send.setBackground(getResources().getDrawable(R.drawable.btn_shape_red));
				tv_security_code_send.setText("重新获取");
			}

		};
		// Checks only that the mobile is not empty; the SMS request itself waits for the user to
		// confirm in showSendCodeAlert.
		tv_security_code_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//判断输入是否合法
				if ("".equals(et_security_bind_mobile.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请填写您的手机号...", Toast.LENGTH_SHORT).show();
					et_security_bind_mobile.setFocusable(true);
					et_security_bind_mobile.setFocusableInTouchMode(true);
					et_security_bind_mobile.requestFocus();
					et_security_bind_mobile.findFocus();
				} else {
					// Passes "4" through as the iClass value of the SMS request.
					showSendCodeAlert("确认手机号码", "我们将发送验证码短信至" + et_security_bind_mobile.getText().toString(), "4");
				}
			}
		});
	}

	/**
	 * SHOW 发送短信验证码提醒
	 */
	@SuppressLint("CutPasteId")
	private void showSendCodeAlert(String _title, String _message, final String _sendCode) {
		// show() comes before setContentView on the dialog's window, so the custom layout replaces
		// the default AlertDialog content; the other two alerts use the same order.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		// 设置自定义窗口悬浮界面
		window.setContentView(R.layout.activity_alert_dialog);
		// 设置内容
		TextView tv_alert_dialog_title = (TextView) window.findViewById(R.id.tv_alert_dialog_title);
		tv_alert_dialog_title.setText(_title);
		TextView tv_alert_dialog_content = (TextView) window.findViewById(R.id.tv_alert_dialog_content);
		tv_alert_dialog_content.setText(_message);
		TextView _confirm = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//按正确处理
				alertDialog.cancel();
				//进入获取验证码数据
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("sMobile", et_security_bind_mobile.getText().toString());
				// The _sendCode argument goes out unchanged as iClass, and doID 1 sends the reply
				// to handler case 1.
				map.put("iClass", _sendCode);
				getJsonResult(map, null, "Lct_HBS_Sms", 1, "weltador_find_send");
			}
		});
		TextView cancel = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}

	/**
	 * SHOW 修改成功提醒
	 */
	private void showResultAlert(String _title, String _message) {
		// Reached only from handler case 2 after a successful submit, and uses the same layout as
		// the other alerts.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		// 设置自定义窗口悬浮界面
		window.setContentView(R.layout.activity_alert_dialog);
		// 设置内容
		TextView tv_alert_dialog_title = (TextView) window.findViewById(R.id.tv_alert_dialog_title);
		tv_alert_dialog_title.setText(_title);
		TextView tv_alert_dialog_content = (TextView) window.findViewById(R.id.tv_alert_dialog_content);
		tv_alert_dialog_content.setText(_message);
		TextView _confirm = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//按正确处理
				alertDialog.cancel();
				Intent _cIntent = new Intent();
				// The caller gets this "isSet" extra along with RESULT_OK when this activity
				// finishes.
				_cIntent.putExtra("isSet", "已设置");
				setResult(RESULT_OK, _cIntent);
				finish();
			}
		});
		//隐藏取消按钮
		TextView cancel = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_cancel);
		// With cancel hidden, confirm is the only button, so closing by button always ends the
		// screen with a result.
		cancel.setVisibility(View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}

	/**
	 * SHOW 提醒
	 */
	private void showAlert(String _title, String _message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		// 设置自定义窗口悬浮界面
		window.setContentView(R.layout.activity_alert_dialog);
		// 设置内容
		TextView tv_alert_dialog_title = (TextView) window.findViewById(R.id.tv_alert_dialog_title);
		tv_alert_dialog_title.setText(_title);
		TextView tv_alert_dialog_content = (TextView) window.findViewById(R.id.tv_alert_dialog_content);
		tv_alert_dialog_content.setText(_message);
		TextView _confirm = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//按正确处理
				alertDialog.cancel();
				Intent _cIntent = new Intent();
				_cIntent.setClass(ChangePayPasswordActivity.this, BindMobileActivity.class);
				// Opens the mobile binding screen and then closes this one, so the pay password
				// form is left once the user goes off to bind a mobile.
				startActivityForResult(_cIntent, 1);
				finish();
			}
		});
		//隐藏取消按钮
		TextView cancel = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_cancel);
		cancel.setVisibility(View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}

	/*----------------------------------------------------------------------
	 * 功 能： 在后台线程请求接口，结果随doID消息通知处理器
	 ----------------------------------------------------------------------*/
	private void getJsonResult(final Map<String, Object> map, final List<NameValuePair> params, final String actName, final int doID,
			String cache_name) {
		// The request runs on a new thread so the network call stays off the main thread, with the
		// loading overlay shown. Results go back to the main thread only through handler messages.
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					// obtainMessage sets what to doID and obj to the reply from
					// WebService.httpPost, and handleMessage casts that obj to String.
					handler.sendMessage(handler.obtainMessage(doID, WebService.httpPost("oss", actName, map, params)));
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception from the post becomes what 0, which dismisses the overlay and
					// shows the retry toast.
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops any further onTick or onFinish calls that would change the send button
		// after the screen has been destroyed.
		if (taskTimer != null) {
			taskTimer.cancel();
		}
	}
}
