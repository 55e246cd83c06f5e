/*
 * Lets the user change their password by typing the old password, a new one and a confirmation.
 * The inputs are checked on the main thread. A request is then posted to the web service on a
 * worker thread, and its JSON reply goes back through a Handler that dismisses the loading dialog
 * and shows the result. The worker thread and the Handler share display_result, and the message
 * code tells the Handler how to treat it.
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
import android.view.View;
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

@SuppressLint("HandlerLeak")
public class ChangePasswordActivity extends Activity {

	/**
	 * Session values read once in Init from WeltadorData and sent with every change request.
	 */
	private String sId;
	private String sToken;
	
	public WeltadorData weltadorData = new WeltadorData(this);
	private ImageView btn_back;
	private TextView title_name;
	
	private EditText et_security_change_password_old;
	private EditText et_security_change_password_new;
	private EditText et_security_change_password_confirm_password;
	private TextView tv_security_submit_password;
	
	/**
	 * Loading dialog shown before a request; the Handler dismisses it for every message, whatever
	 * the outcome.
	 */
	public Dialog progressDialog;
	public Bundle doBundle;
	private Handler handler;
	/**
	 * Raw response text, written by the worker thread and parsed by the Handler when message 1
	 * arrives.
	 */
	private String display_result = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// is set only after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		progressDialog = LctUtil.createLoadingDialog(this, true);
		doBundle = getIntent().getExtras();
		
		Init();
		
		// Created on the main thread, so handleMessage runs there and can touch views even though
		// the request finishes on another thread.
		handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Dismissing first means the spinner goes away even if parsing below fails.
				if(progressDialog.isShowing()) progressDialog.dismiss();
				
				switch (msg.what) {
				case -1000:
					// 糟糕的错误
					Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					break;
				case 0:
					// 请求失败，请重新请求
					Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
					break;
				case 1:
					// 修改密码的结果
					try {
						// The reply must have an "R" flag and a "V" message; if either is missing,
						// the JSONException is only printed and no alert appears.
						JSONObject jsonResult = new JSONObject(display_result);
						String flag = jsonResult.getString("R");
						// An R of "0" keeps this screen open after the alert; any other value
						// closes it with RESULT_OK once the user confirms. For example,
						// {"R":"1","V":"..."} closes the screen.
						if("0".equals(flag)){
							showResultAlert("温馨提示", jsonResult.getString("V"), false);
						} else {
							showResultAlert("温馨提示", jsonResult.getString("V"), true);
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
		
	}

	/**
	 * Fills the session fields and wires the views, and must run before any click can build a
	 * request.
	 */
	private void Init(){
		this.sId = this.weltadorData.getToken("sId");
		this.sToken = this.weltadorData.getToken("sToken");
		
		btn_back = (ImageView) findViewById(R.id.btn_bar_back);
		title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ChangePasswordActivity.this.finish();
			}
			
		});
		title_name.setText("修改密码");
		
		et_security_change_password_old = (EditText) findViewById(R.id.et_security_change_password_old);
		et_security_change_password_new = (EditText) findViewById(R.id.et_security_change_password_new);
		et_security_change_password_confirm_password = (EditText) findViewById(R.id.et_security_change_password_confirm_password);
		
		tv_security_submit_password = (TextView) findViewById(R.id.tv_security_submit_password);
		tv_security_submit_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The checks run in order and only the first failure is reported. A field holding
				// only spaces is not equal to "" and so passes.
				if("".equals(et_security_change_password_old.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请填写旧密码...", Toast.LENGTH_SHORT).show();
					et_security_change_password_old.setFocusable(true);
					et_security_change_password_old.setFocusableInTouchMode(true);
			        et_security_change_password_old.requestFocus();
			        et_security_change_password_old.findFocus();
				} else if("".equals(et_security_change_password_new.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请填写新密码...", Toast.LENGTH_SHORT).show();
					et_security_change_password_new.setFocusable(true);
					et_security_change_password_new.setFocusableInTouchMode(true);
			        et_security_change_password_new.requestFocus();
			        et_security_change_password_new.findFocus();
				} else if("".equals(et_security_change_password_confirm_password.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请再次填一次新密码...", Toast.LENGTH_SHORT).show();
					et_security_change_password_confirm_password.setFocusable(true);
					et_security_change_password_confirm_password.setFocusableInTouchMode(true);
			        et_security_change_password_confirm_password.requestFocus();
			        et_security_change_password_confirm_password.findFocus();
				} else if(!et_security_change_password_new.getText().toString().equals(et_security_change_password_confirm_password.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，两次密码输入不一致...", Toast.LENGTH_SHORT).show();
					et_security_change_password_confirm_password.setFocusable(true);
					et_security_change_password_confirm_password.setFocusableInTouchMode(true);
			        et_security_change_password_confirm_password.requestFocus();
			        et_security_change_password_confirm_password.findFocus();
				} else {
					// Shown before the thread starts, so the user sees progress until the Handler
					// answers.
					progressDialog.show();
					
					Map<String, Object>  map = new HashMap<String, Object>();
					map.put("sId", sId);
					map.put("sToken", sToken);
					// The old and new passwords are sent as typed, in the POST body rather than the
					// URL; the confirm field is used only for the match check.
					map.put("sMobile", weltadorData.getToken("bindMobile"));
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("sOldPswd", et_security_change_password_old.getText().toString()));
					params.add(new BasicNameValuePair("sNewPswd", et_security_change_password_new.getText().toString()));
					// The code 1 routes the reply to the password-result branch of the Handler.
					getJsonResult(map, params, "Lct_HBS_ChangePswd", 1, null);
				}
				
			}
			
		});
	}
	
	@SuppressLint("CutPasteId")
	private void showResultAlert(String _title, String _message, final Boolean _isClose){
		// The dialog is shown before its window content is replaced, because the custom layout is
		// set on the window of the shown dialog.
		final AlertDialog alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.activity_alert_dialog);
		
		TextView tv_alert_dialog_title = (TextView) window.findViewById(R.id.tv_alert_dialog_title);
		tv_alert_dialog_title.setText(_title);
		TextView tv_alert_dialog_content = (TextView) window.findViewById(R.id.tv_alert_dialog_content);
		tv_alert_dialog_content.setText(_message);
		
		TextView _confirm = (TextView)window.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
				// Only a closing result reports RESULT_OK to the caller; otherwise the user stays
				// to try again.
				if(_isClose) {
					Intent _cIntent = new Intent();
	    		    setResult(RESULT_OK, _cIntent);
					ChangePasswordActivity.this.finish();
				}
			}
		});
		TextView _cancel = (TextView)window.findViewById(R.id.tv_alert_dialog_btn_cancel);
		// Hiding the cancel button leaves confirm as the only way to close the alert from the
		// layout.
		_cancel.setVisibility(View.GONE);
	}
	
	/**
	 * Runs the request on a new thread, map in the URL and params in the POST body, and reports
	 * back through handler with doID on success or 0 on any exception; display_result is assigned
	 * before the message is sent, so the main thread reads the finished response.
	 */
	private void getJsonResult(final Map<String, Object> map, final List<NameValuePair> params, final String actName,final int doID, final String cache_name) {
		// A new thread is started per call with no guard, so two quick taps can overwrite
		// display_result before the first reply is read.
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					display_result = WebService.httpPost("oss", actName, map, params);
					handler.sendEmptyMessage(doID);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including a network error, becomes message 0, which shows the
					// generic retry toast.
					handler.sendEmptyMessage(0);
				}
			}
			
		}).start();
	}
	
}
