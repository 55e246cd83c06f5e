/*
 * Collects a mobile number for registration, asks the user to confirm it in a custom dialog, then
 * asks the web service for a verification SMS on a background thread. The thread stores the raw
 * reply in display_result and posts a message id to the handler, which parses the JSON on the main
 * thread: an "R" of "0" only shows the "V" text, any other value opens RegDoActivity with the
 * confirmed number. When a screen started with request code 1 returns RESULT_OK, this screen opens
 * LoginActivity and closes. The progress dialog is built in onCreate before any click can reach
 * getJsonResult, which shows it; the handler dismisses it.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltador.service.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class RegActivity extends Activity{
	
	/**
	 * Receives message ids from the worker thread: 1 after a reply has been stored in
	 * display_result, 0 after the request threw.
	 */
	private Handler handler;
	/**
	 * Written by the worker thread just before it posts message 1 and read by the handler, so it
	 * always holds the raw text of the latest reply.
	 */
	private String display_result		= "";	// 数据结果
	private String sMobile				= "";	// The number the code was sent to
	public ProgressDialog progressDialog;  // 加载进度
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView adds content, otherwise the
		// window throws; the custom title layout can only be set afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 去除原生标题
		setContentView(R.layout.activity_reg);
		
		// 注册自定义标题栏
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		Init();
		
		/*注册加载进度条效果*/
		progressDialog = new ProgressDialog (this);
		progressDialog.setMessage("正在加载，请稍候...");
		
		/**
		 * 主线程中处理请求结果
		 */
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				/* 初处理信息并转换格式 */
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				switch (msg.what) {
				case 1:
					try {
						JSONObject jsonResult = new JSONObject(display_result);
						// For example {"R":"0","V":"..."} shows V and keeps the user on this
						// screen; any other R value, such as "1", is treated as a successful send.
						if(jsonResult.getString("R").equals("0")){
							Toast.makeText(RegActivity.this, jsonResult.getString("V"), Toast.LENGTH_LONG).show();
						}else{
							// 发送成功再进行真实注册
							Toast.makeText(getApplicationContext(),jsonResult.getString("V"), Toast.LENGTH_SHORT).show();
							// The number passed on is the one confirmed and sent, even if the
							// field was edited while the response was on its way.
							
							final Intent intent		= new Intent();
							intent.setClass(getApplicationContext(), RegDoActivity.class);
							intent.putExtra("doAction", "doReg");
							intent.putExtra("sMobile", sMobile);
 							// Request code 1 is also used when opening the agreement page, and
 							// onActivityResult treats RESULT_OK under code 1 as a finished
 							// registration.
 							startActivityForResult(intent,1);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				case 0:
					Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
					break;
				case -1000:
					Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
	}
	
	private void Init(){
		// 协议
		TextView tv_go_reg_xieyi 	= (TextView)findViewById(R.id.tv_reg_xieyi_go_webview);
		Button btn_go_sendcode		= (Button)findViewById(R.id.btn_go_sendcode);
		ImageView btn_bar_back 		= (ImageView)findViewById(R.id.btn_bar_back); // 返回
		final TextView tv_bar_title_name = (TextView)findViewById(R.id.tv_bar_title_name); // 标题
		
		tv_bar_title_name.setText("获取验证码");
		
		tv_go_reg_xieyi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), WebActivity.class);
				intent.putExtra("doAction","goUrl");
				intent.putExtra("sTitle","喜缘用户协议");
				intent.putExtra("sUrl","http://www.wedding-app.example/index.php?app=phone&act=article&article_id=43");
				
				startActivityForResult(intent, 1);
			}
		});
		
		btn_bar_back.setVisibility(View.VISIBLE);
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		btn_go_sendcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText et_reg_mobile	= (EditText)findViewById(R.id.et_reg_mobile);
				// Only an empty field is rejected; spaces or a badly formed number still go on to
				// the confirmation dialog.
				if("".equals(et_reg_mobile.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请填写您的手机号码...", Toast.LENGTH_SHORT).show();
					
					et_reg_mobile.setFocusable(true);
					et_reg_mobile.setFocusableInTouchMode(true);
					et_reg_mobile.requestFocus();
					et_reg_mobile.findFocus();
				}else{
					showSendCodeAlert();
				}
			}
		});
	}

	@SuppressLint("CutPasteId")
	private void showSendCodeAlert() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		// 此句注意在show()之后，否则会出现空指针
		final Window window = alertDialog.getWindow();
		// The whole dialog layout is replaced, so the title, text and buttons below are looked up
		// in the dialog window rather than in the activity.
		window.setContentView(R.layout.activity_alert_dialog);
		
		// The number field belongs to the activity layout, so it is found with the activity's
		// findViewById.
		final EditText et_reg_mobile	= (EditText)findViewById(R.id.et_reg_mobile);
		
		final TextView title = (TextView) window
				.findViewById(R.id.tv_alert_dialog_title);
		title.setText("确认手机号码");
		final TextView content = (TextView) window
				.findViewById(R.id.tv_alert_dialog_content);
		content.setText("我们将发送验证码短信至"+et_reg_mobile.getText());
		
		// 为确认按钮添加事件
		TextView _confirm = (TextView) window
				.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
				
				Map<String, Object> map = new HashMap<String, Object>();
				// Read again on confirm rather than reusing the text shown in the dialog, so the
				// value sent is whatever the field holds at the moment of the tap.
				sMobile = et_reg_mobile.getText().toString();
				map.put("sMobile", sMobile);
				map.put("iClass", 0);
				
				// doID 1 selects the handler branch that parses the reply.
				getJsonResult(map, "Lct_HBS_Sms", 1, "weltador_reg_send");
			}
		});
		// 关闭alert对话框架
		TextView cancel = (TextView) window
				.findViewById(R.id.tv_alert_dialog_btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}
	
	/**
	 * 封装网络请求
	 * @param map
	 * @param actName 动作名称
	 * @param doID handler消息编号
	 * @param cache_name 缓存名称
	 */
	private void getJsonResult(final Map<String, Object> map, final String actName, final int doID, final String cache_name){
		// Shown on the main thread before the worker starts, so the user sees the spinner for the
		// whole request.
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// httpGet blocks, so it runs off the main thread; the reply is stored before
					// the message is sent, so the handler reads this reply.
					display_result	= WebService.httpGet("oss", actName, map);
					handler.sendEmptyMessage(doID);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a network failure, becomes message 0 and the retry
					// toast.
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * 子窗口返回执行方法
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
			case 1:{
				// A cancelled or other result leaves the user on this screen.
				if(resultCode == Activity.RESULT_OK){
					// 返回成功，跳转到登录
					Intent intent1 = new Intent();
					intent1.setClass(RegActivity.this , LoginActivity.class);
					startActivity(intent1);
					finish();
				}
			}break;
		}
	}
}
