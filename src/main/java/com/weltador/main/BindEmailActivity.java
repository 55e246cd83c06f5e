/*
 * Lets the user bind an email address, which is first confirmed by an SMS code sent to the bound
 * mobile number. The send-code and submit buttons validate fields, then call getJsonResult, which
 * runs a WebService request on a background thread. The reply is posted to the handler with what
 * set to the request id: 1 for send-code, 2 for submit and 0 for failure. A successful send-code
 * disables the send button and starts the two-minute countdown. A successful submit stores the
 * reply's "C" value and returns the new email to the caller.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltador.access.WeltadorData;
import com.weltador.main.tencent.Util;
import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi covers the View.setBackground calls in the countdown timer. HandlerLeak covers the
 * anonymous Handler subclass that holds this activity.
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class BindEmailActivity extends Activity {
	public Dialog progressDialog ;
    public Bundle doBundle;
    private String sId ;
    private String sToken;
    private TextView et_security_bind_mobile ;
    private TextView et_security_mobile_code ;
    private TextView et_security_email ;
    private TextView tv_security_code_send ;
    private TextView tv_security_submit ;
    private CountDownTimer taskTimer ;
	// Built at field initialisation with this activity as context; it supplies the stored session
	// values and receives the values saved after a successful submit.
	public WeltadorData weltadorData = new WeltadorData(this);
	// Holds the raw reply string of the most recent request; it is null after a failure message,
	// since sendEmptyMessage carries no obj.
	private String display_result = "";
	private Handler handler ;
	
	private TextView title_name;
	private ImageView btn_back ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom-title feature must be requested before setContentView, and setFeatureInt must
		// come after it, or the title bar layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_security_email);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar); 
		// One loading dialog is shared by every request: getJsonResult shows it and handleMessage
		// dismisses it.
		progressDialog = LctUtil.createLoadingDialog(this,true);
		doBundle = this.getIntent().getExtras();
		// Init runs before the handler is assigned. The handler is only used once a click starts a
		// request, and clicks are dispatched after onCreate returns on the UI thread.
		Init();
	    //获取请求结果..
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				display_result = (String) msg.obj;
				// Dismissed for every message id, including failures and unknown ids, so the
				// loading dialog never stays up after a reply.
				if(progressDialog.isShowing()){progressDialog.dismiss();}
				switch (msg.what) {
				case -1000:
					Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					break;
				case 0:
					Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
					break; 
				case 1:
					//发送验证码..
					try {
						JSONObject jsonResult = new JSONObject(display_result);  
						String flag = jsonResult.getString("R");
						// A reply with "R" equal to "0" is a failure. Any other value, including
						// an unexpected one, takes the success branch. A missing "R" or "V" key
						// throws JSONException, and the user gets the error toast.
						if("0".equals(flag)){
							//0 失败..
							Util.showAlertMessage(BindEmailActivity.this,jsonResult.getString("V"), "温馨提示",false);
						}else{
							//1 成功....
							Util.showAlertMessage(BindEmailActivity.this,jsonResult.getString("V"), "温馨提示",false);
							// The button stays disabled until the timer's onFinish re-enables it,
							// which blocks repeated sends for two minutes.
							tv_security_code_send.setEnabled(false);
							taskTimer.start(); 
						}
					} catch (JSONException e) { 
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					}catch (Exception e) { 
						e.printStackTrace();
					}
					break;
				case 2:
					//提交...
					try {
						JSONObject jsonResult = new JSONObject(display_result);  
						String flag = jsonResult.getString("R");
						// Same rule as the send-code reply: only "0" is failure, and a missing key
						// falls into the JSONException toast.
						if("0".equals(flag)){
							//0 失败..
							Util.showAlertMessage(BindEmailActivity.this,jsonResult.getString("V"), "温馨提示",false);
						}else{
							//1 成功...
							weltadorData.saveData("userToken",jsonResult.getString("C"));
							weltadorData.saveData("userInfo",jsonResult.getString("C"));
							// The confirm button of this dialog is what returns RESULT_OK and the
							// new email to the caller.
							showResultAlert("温馨提示",jsonResult.getString("V")); 
						}
					} catch (JSONException e) { 
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					}catch (Exception e) { 
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
	}
	private void Init(){
		//Token..
		sId = weltadorData.getToken("sId");
		sToken = weltadorData.getToken("sToken");
		//bar
		btn_back =  (ImageView)findViewById(R.id.btn_bar_back);
		title_name = (TextView)findViewById(R.id.tv_bar_title_name);
		title_name.setText("绑定邮箱");
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {  
				finish();
			}
		});
		// Only the exact stored value "0" triggers the redirect. The alert's confirm button opens
		// BindMobileActivity and closes this screen.
		if("0".equals(weltadorData.getToken("isBindMobile"))){
			showAlert("温馨提示","您还没有绑定手机号码，请先绑定后机号后再绑定邮箱。");
		}
		//发送按钮...
		tv_security_code_send = (TextView)findViewById(R.id.tv_security_code_send);
		//绑定手机号码...
		et_security_bind_mobile = (TextView)findViewById(R.id.et_security_bind_mobile);
		//绑定手机验证码..
		et_security_mobile_code = (TextView)findViewById(R.id.et_security_mobile_code);
		//绑定邮箱..
		et_security_email = (TextView)findViewById(R.id.et_security_email);
		//提交按钮..
		tv_security_submit = (TextView)findViewById(R.id.tv_security_submit_email);
		//绑定手机号码..
		et_security_bind_mobile.setText(weltadorData.getToken("bindMobile"));
		//点击提交操作..
		tv_security_submit.setOnClickListener(new OnClickListener() {
			// Checks run in order: mobile, code, email, then whether the email equals the stored
			// bindEmail. The first failing check toasts and focuses its field, and no request is
			// sent. The duplicate check is an exact string match, so the same address with
			// different case passes.
			public void onClick(View arg0) {  
				if("".equals(et_security_bind_mobile.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请填写您的手机号...", Toast.LENGTH_SHORT).show();
					et_security_bind_mobile.setFocusable(true);
					et_security_bind_mobile.setFocusableInTouchMode(true);
					et_security_bind_mobile.requestFocus();
					et_security_bind_mobile.findFocus();
				}else if ("".equals(et_security_mobile_code.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请填写手机验证码...", Toast.LENGTH_SHORT).show();
					et_security_mobile_code.setFocusable(true);
					et_security_mobile_code.setFocusableInTouchMode(true);
					et_security_mobile_code.requestFocus();
					et_security_mobile_code.findFocus();
				}else if("".equals(et_security_email.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请输入您的邮箱...", Toast.LENGTH_SHORT).show();
					et_security_email.setFocusable(true);
					et_security_email.setFocusableInTouchMode(true);
					et_security_email.requestFocus();
					et_security_email.findFocus();
				}  else if(et_security_email.getText().toString().equals(weltadorData.getToken("bindEmail"))){
					Toast.makeText(getApplicationContext(), "亲，该邮箱是当前绑定的邮箱，请勿重复绑定...", Toast.LENGTH_SHORT).show();
					et_security_email.setFocusable(true);
					et_security_email.setFocusableInTouchMode(true);
					et_security_email.requestFocus();
					et_security_email.findFocus();
				}else{
					//提交操作.. 
					final Map<String,Object> map = new HashMap<String,Object>(); 
					map.put("sId", sId); 
					map.put("sToken",sToken);  
					map.put("sMobile",et_security_bind_mobile.getText().toString()); 
					map.put("sCode",et_security_mobile_code.getText().toString()); 
					map.put("sEmail",et_security_email.getText().toString()); 
					// Request id 2 routes the reply to the submit branch of handleMessage; no
					// cache name is passed.
					getJsonResult(map,"Lct_HBS_Security_bindEmail",2,null); 
				}
			} 
		});
		// 2分钟...
        taskTimer = new CountDownTimer(2 * 60 * 1000, 1000) {  
            // Ticks every 1000 ms over 120000 ms. Integer division truncates, so 119400 ms left
            // shows as "(119)".
            @Override  
            public void onTick(long millisUntilFinished) {   	 
            	tv_security_code_send.setText("重新获取(" + millisUntilFinished / 1000+")") ;
            	tv_security_code_send.setBackground(getResources().getDrawable(R.drawable.btn_shape));
            } 
            @Override  
            public void onFinish() {  
            	// Re-enables the button that the send-code success branch disabled.
            	tv_security_code_send.setEnabled(true);
          	 	tv_security_code_send.setBackground(getResources().getDrawable(R.drawable.btn_shape_red));
          	 	tv_security_code_send.setText("重新获取") ;  
            } 
        };
		//点击发送操作..
		tv_security_code_send.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {  
				// Only the mobile field is checked here; the request itself is sent from the
				// confirmation dialog's confirm button.
				if("".equals(et_security_bind_mobile.getText().toString())){
					Toast.makeText(getApplicationContext(), "亲，请填写您的手机号...", Toast.LENGTH_SHORT).show();
					et_security_bind_mobile.setFocusable(true);
					et_security_bind_mobile.setFocusableInTouchMode(true);
					et_security_bind_mobile.requestFocus();
					et_security_bind_mobile.findFocus();
				}else{
					//发送验证码... 
					showSendCodeAlert("确认手机号码", "我们将发送验证码短信至"+et_security_bind_mobile.getText(),"4");
				}
			}
		});
	}

	// Builds a confirmation dialog from the shared alert layout. The views are looked up from the
	// dialog window after setContentView, so those lookups must follow it. The _sendCode value is
	// passed through unchanged as the iClass request parameter.
	@SuppressLint("CutPasteId")
	private void showSendCodeAlert(String _title,String _message,final String _sendCode) {
        // 创建对话框
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
        // 对话框显示的内容
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.activity_alert_dialog);
        TextView tv_alert_dialog_title = (TextView) window
                .findViewById(R.id.tv_alert_dialog_title);
        tv_alert_dialog_title.setText(_title);
        TextView tv_alert_dialog_content = (TextView) window
                .findViewById(R.id.tv_alert_dialog_content);
        tv_alert_dialog_content.setText(_message);
        TextView _confirm = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_confirm);
        _confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the send-code request goes out with id 1, so its
                // reply takes the send-code branch.
                alertDialog.cancel();
				final Map<String,Object> map = new HashMap<String,Object>(); 
				map.put("sMobile", et_security_bind_mobile.getText().toString());
				map.put("iClass", _sendCode);
				getJsonResult(map,"Lct_HBS_Sms",1,"weltador_find_send");
            }
        });
        TextView cancel = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_cancel);
        cancel.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }
	
	 // Result dialog with the cancel button hidden, so confirm is the only action. Confirm hands
	 // the typed email back as "newEmail" with RESULT_OK and finishes the activity.
	 private void showResultAlert(String _title,String _message) {
	        // 创建对话框
	        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.show();
	        // 对话框显示的内容
	        Window window = alertDialog.getWindow();
	        window.setContentView(R.layout.activity_alert_dialog);
	        TextView tv_alert_dialog_title = (TextView) window
	                .findViewById(R.id.tv_alert_dialog_title);
	        tv_alert_dialog_title.setText(_title);
	        TextView tv_alert_dialog_content = (TextView) window
	                .findViewById(R.id.tv_alert_dialog_content);
	        tv_alert_dialog_content.setText(_message);
	        TextView _confirm = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_confirm);
	        _confirm.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                alertDialog.cancel(); 
	                Intent _cIntent = new Intent();
	                _cIntent.putExtra("newEmail",et_security_email.getText().toString());
	                setResult(RESULT_OK, _cIntent);
	        		finish();
	            }
	        });
	        TextView cancel = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_cancel);
	        cancel.setVisibility(View.GONE);
	        cancel.setOnClickListener(new OnClickListener() {
	        	@Override
	            public void onClick(View v) {
	                alertDialog.cancel();
	            }
	        });
	    }
		
	 // Alert with the cancel button hidden. Confirm opens BindMobileActivity and then finishes
	 // this screen.
	 private void showAlert(String _title,String _message) {
	        // 创建对话框
	        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.show();
	        // 对话框显示的内容
	        Window window = alertDialog.getWindow();
	        window.setContentView(R.layout.activity_alert_dialog);
	        TextView tv_alert_dialog_title = (TextView) window
	                .findViewById(R.id.tv_alert_dialog_title);
	        tv_alert_dialog_title.setText(_title);
	        TextView tv_alert_dialog_content = (TextView) window
	                .findViewById(R.id.tv_alert_dialog_content);
	        tv_alert_dialog_content.setText(_message);
	        TextView _confirm = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_confirm);
	        _confirm.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                alertDialog.cancel();  
	                Intent _cIntent = new Intent(); 
	                _cIntent.setClass(BindEmailActivity.this,BindMobileActivity.class);
	            	startActivityForResult(_cIntent,1); 
	            	finish();
	            }
	        });
	        TextView cancel = (TextView) window.findViewById(R.id.tv_alert_dialog_btn_cancel);
	        cancel.setVisibility(View.GONE);
	        cancel.setOnClickListener(new OnClickListener() {
	        	@Override
	            public void onClick(View v) {
	                alertDialog.cancel();
	            }
	        });
	    }
	
	//请求...
	private void getJsonResult(final Map<String,Object> map,final String actName,final int doID,final String cache_name){  
		// The request runs off the main thread, because Android forbids network calls on the UI
		// thread. The loading dialog shows until the reply; any exception is reported as message
		// 0, so the dialog is still dismissed.
		progressDialog.show();
		new Thread(new Runnable() { 
			@Override
			public void run() {
				try {
					// obtainMessage sets what to doID and obj to the reply string, which
					// handleMessage casts back to String.
					handler.sendMessage(handler.obtainMessage(doID, WebService.httpGet("oss",actName,map))); 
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
		// Stops the countdown so onTick and onFinish do not update the send button after the
		// activity is destroyed.
		if (taskTimer != null) taskTimer.cancel();
	}
}
