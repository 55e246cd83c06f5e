/*
 * Signs a user in with mobile number and password and returns the session to the caller. The
 * submit listener checks both fields, then getJsonResult posts the login on a worker thread. That
 * thread stores the response in display_result and posts message 1, or 0 on an exception, to
 * handler on the main thread. On success the whole response is saved locally under userToken and
 * userInfo, and sId and sToken go back with RESULT_OK. On failure an alert shows the server's
 * message and the screen stays open.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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

/**
 * 手机号+密码登录
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {
	
	/**
	 * Written by the worker thread and read by handler only after the message for that request
	 * arrives.
	 */
	private String display_result = ""; //更新消息内容
	/* 屏蔽线程 */
	public Dialog progressDialog;
	
	/**
	 * The field initializer runs with this as its context before onCreate.
	 */
	private WeltadorData weltadorData = new WeltadorData(this);
	
	private Handler handler; //关联子线程
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		/*定义屏蔽线程*/
		progressDialog = LctUtil.createLoadingDialog(this, true);
		handler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// -1000 and 0 only show a toast; 1 carries the login response.
				switch (msg.what) {
				case -1000:
					Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
			    	break;
				case 0:
					Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
			    	break;
				case 1:
					try{
						JSONObject jsonResult = new JSONObject(display_result);
						// R "0" marks a failed login, with the reason in V. Otherwise V is an
						// object holding sId and sToken.
						if(jsonResult.getString("R").equals("0")){
							Util.showAlertMessage(LoginActivity.this, jsonResult.getString("V"), "温馨提示", false);
						}else{
							//-----------本地保存登录信息-----------------
							weltadorData.saveData("userToken", display_result);
							// The same full response is stored under both keys, so later readers
							// of userInfo, such as the profile screen, read their fields from this
							// login response.
							weltadorData.saveData("userInfo", display_result);
							//----------------------------------------
							Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
							Intent nIntent = new Intent();
							// The success toast appears before V is read. If V lacks sId or
							// sToken, the JSONException is caught and the activity stays open
							// without a result.
							nIntent.putExtra("sId", jsonResult.getJSONObject("V").getString("sId"));
							nIntent.putExtra("sToken", jsonResult.getJSONObject("V").getString("sToken"));
							setResult(RESULT_OK, nIntent);
							finish();
						}
					}catch(JSONException e){
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
		Init();
	}
	
	private void Init(){
		ImageView btn_back = (ImageView) findViewById(R.id.btn_bar_back);
		TextView title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		btn_back.setVisibility(View.VISIBLE);
		title_name.setText("登录");
		btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}});
		
		TextView tv_login_submit = (TextView) findViewById(R.id.tv_login_submit);
		tv_login_submit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				EditText et_login_mobile = (EditText) findViewById(R.id.et_login_mobile);
				EditText et_login_password = (EditText) findViewById(R.id.et_login_password);
				// An empty mobile number or password only shows a toast and focuses the empty
				// field. The input format is not checked here.
				if("".equals(et_login_mobile.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请填写您的手机号码...", Toast.LENGTH_SHORT).show();
					et_login_mobile.setFocusable(true);
					et_login_mobile.setFocusableInTouchMode(true);
					et_login_mobile.requestFocus(); // 获取焦点 光标出现
					et_login_mobile.findFocus();
				}else if("".equals(et_login_password.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请填写您的密码...", Toast.LENGTH_SHORT).show();
					et_login_password.setFocusable(true);
					et_login_password.setFocusableInTouchMode(true);
					et_login_password.requestFocus(); // 获取焦点 光标出现
					et_login_password.findFocus();
				}else{
					progressDialog.show(); // 等待线程显示
					//------------------获取登录信息-----------------------------------
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("sMobile", et_login_mobile.getText().toString());
					// The stored QQ and WeChat open ids are sent with the login, alongside the
					// mobile number.
					map.put("qqOpenId", weltadorData.getTencentOpenId());
					map.put("wxOpenId", weltadorData.getWeixinOpenId());
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The password goes in a parameter list separate from map, and httpPost
					// receives both.
					params.add(new BasicNameValuePair("sPassword", et_login_password.getText().toString()));
					getJsonResult(map, params, "Lct_HBS_Login", 1, "weltador_login");
				}
			}});
		
		// 忘记密码
		TextView tv_login_find = (TextView) findViewById(R.id.tv_login_find);
		tv_login_find.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), FindActivity.class);
				startActivity(intent);
			}});
		
		// 注册
		TextView tv_login_reg = (TextView) findViewById(R.id.tv_login_reg);
		tv_login_reg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), RegActivity.class);
				startActivity(intent);
			}});
	}
	
	/**
	 * 提交登录信息
	 * @param map,actName,doID,cache_name
	 */
	private void getJsonResult(final Map<String,Object> map, final List<NameValuePair> params, final String actName, final int doID, final String cache_name){
		// Each tap starts its own thread, and display_result holds whichever response finished
		// last. Exactly one message is posted per request.
		new Thread(new Runnable(){
			public void run(){
				try{
					display_result = WebService.httpPost("oss", actName, map, params);
					handler.sendEmptyMessage(doID);
				}catch(Exception e){
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
