/*
 * Runs the second step of password recovery: the user enters the SMS code and a new password
 * twice, or asks for the code to be sent again. The check button validates the fields in order,
 * then posts sMobile, iType and sCode in a map and sPassword in a separate parameter list, using
 * doID 2. The resend control is locked behind a 120-second countdown and, once the countdown ends,
 * sends the SMS request with doID 1. Both replies come back through display_result to the handler.
 * A successful reset sets RESULT_OK and finishes, which FindActivity treats as the signal to open
 * login. The timer is cancelled in onDestroy.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class FindDoActivity extends Activity {
	
	public ProgressDialog progressDialog;
	/**
	 * Carries sMobile, the number confirmed in FindActivity, which both the reset and the resend
	 * requests use.
	 */
	public Bundle doBundle;
	private String display_result = "";
	private Handler handler;
	
	/**
	 * Enabled only once the countdown has finished; a click disables it again and restarts the
	 * timer.
	 */
	private TextView tv_find_code_resend;
	private CountDownTimer taskTimer;
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_find_do);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_bar);  
        progressDialog = new ProgressDialog(getApplicationContext());
        doBundle = getIntent().getExtras();
        Init();
        // msg.what 0 means the request threw, 1 is the resend reply and 2 is the password reset
        // reply.
        handler = new Handler(){
			@Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                if(progressDialog.isShowing()){  
		    		progressDialog.dismiss();  
		    	}
                switch (msg.what) {
                    case -1000:
                        Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                    	Toast.makeText(getApplicationContext(), "找回密码失败，请重新找回...", Toast.LENGTH_LONG).show();
                    	break;
                    case 1:
                    	JSONObject jsonResult;
                    	try {
                    		jsonResult = new JSONObject(display_result);
                    		// The resend reply's "V" is a message, whatever its "R".
                    		Toast.makeText(FindDoActivity.this, jsonResult.getString("V"), Toast.LENGTH_LONG).show();
                    	} catch (JSONException e) {
                    		e.printStackTrace();
                    	}catch (Exception e) {
                    		e.printStackTrace();
                        }
                    	break;
                    case 2:
                    	JSONObject jsonCode;
                    	try {
                    		jsonCode = new JSONObject(display_result);
                    		// "R" equal to "0" means the reset was refused; only the message is
                    		// shown, so the user can correct the code or password and submit
                    		// again.
                    		if(jsonCode.getString("R").equals("0")){
                    			Toast.makeText(FindDoActivity.this, jsonCode.getString("V"), Toast.LENGTH_LONG).show();
                    		}else{
                    			Toast.makeText(FindDoActivity.this, jsonCode.getString("V"), Toast.LENGTH_LONG).show();
                    			Intent nIntent = new Intent();
                    			// The empty intent only carries RESULT_OK, which is the value
                    			// FindActivity's onActivityResult tests.
                    			setResult(RESULT_OK, nIntent);
                    			finish();
                    		}
                    	} catch (JSONException e) {
                    		e.printStackTrace();
                    	}catch (Exception e) {
                    		e.printStackTrace();
                    	}
                    	break;
                }
			}
		};
	}
	
	/**
	 * Needed because View.setBackground(Drawable), used in the timer callbacks, only exists from
	 * API 16.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void Init(){
		Button btn_find_go_checkcode = (Button) findViewById(R.id.btn_find_go_checkcode);
		ImageView btn_bar_back = (ImageView) findViewById(R.id.btn_bar_back);
		TextView tv_bar_title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		tv_bar_title_name.setText("找回密码");
		btn_bar_back.setVisibility(View.VISIBLE);
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		btn_find_go_checkcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText et_find_code = (EditText) findViewById(R.id.et_find_code);
				EditText et_find_password = (EditText) findViewById(R.id.et_find_password);
				EditText et_find_password_confirm = (EditText) findViewById(R.id.et_find_password_confirm);
				// Checks stop at the first failing field and move focus to it. Only emptiness, and
				// equality of the two passwords, are tested here.
				if("".equals(et_find_code.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请填写您收到的手机验证码...",Toast.LENGTH_SHORT).show();
					et_find_code.setFocusable(true);
					et_find_code.setFocusableInTouchMode(true);
					et_find_code.requestFocus();
					et_find_code.findFocus();
				} else if("".equals(et_find_password.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请填写6-16位的登录密码...",Toast.LENGTH_SHORT).show();
					et_find_password.setFocusable(true);
					et_find_password.setFocusableInTouchMode(true);
					et_find_password.requestFocus();
					et_find_password.findFocus();
				} else if("".equals(et_find_password_confirm.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请再次输入您的密码...",Toast.LENGTH_SHORT).show();
					et_find_password_confirm.setFocusable(true);
					et_find_password_confirm.setFocusableInTouchMode(true);
					et_find_password_confirm.requestFocus();
					et_find_password_confirm.findFocus();
				} else if(!et_find_password_confirm.getText().toString().equals(et_find_password.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，两次密码输入不一致...",Toast.LENGTH_SHORT).show();
					et_find_password_confirm.setFocusable(true);
					et_find_password_confirm.setFocusableInTouchMode(true);
					et_find_password_confirm.requestFocus();
					et_find_password_confirm.findFocus();
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sMobile", doBundle.getString("sMobile"));
					// Sent as the String "0", unlike iClass in the resend request, which is an
					// Integer.
					map.put("iType", "0");
					map.put("sCode", et_find_code.getText().toString());
					// The new password travels in a NameValuePair list passed to
					// WebService.httpPost separately from the map.
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("sPassword", et_find_password.getText().toString()));
					// doID 2 routes the reply to the reset branch of the handler, and cache_name
					// is passed as null.
					getJsonResult(map,params,"Lct_HBS_FindPswd",2,null);
				}
			}
		});
		
		tv_find_code_resend = (TextView)findViewById(R.id.tv_find_code_resend);
		// Starts disabled because FindActivity has just had a code sent; it unlocks only when
		// taskTimer finishes.
		tv_find_code_resend.setEnabled(false);
		// Counts down 120 × 1000 = 120000 ms, ticking every 1000 ms. The label shows whole seconds
		// by integer division, so 95400 ms left reads "(95)".
		taskTimer = new CountDownTimer(120*1000,1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				tv_find_code_resend.setText("重新获取("+millisUntilFinished/1000+")");
				tv_find_code_resend.setBackground(getResources().getDrawable(R.drawable.btn_shape));
			}
		  
			@Override 
			public void onFinish() {
				tv_find_code_resend.setEnabled(true);
				tv_find_code_resend.setBackground(getResources().getDrawable(R.drawable.btn_shape_red));
				tv_find_code_resend.setText("重新获取");
			}
		};
		taskTimer.start();
		
		tv_find_code_resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps during the countdown find the view disabled and do nothing, so there is at
				// most one resend per 120 seconds.
				if(tv_find_code_resend.isEnabled()) {
					tv_find_code_resend.setEnabled(false);
					// Calling start again on the same CountDownTimer restarts the full 120
					// seconds.
					taskTimer.start();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sMobile", doBundle.getString("sMobile"));
					map.put("iClass", 1);
					// params is null here because the SMS request has no extra parameters; doID 1
					// selects the resend branch.
					getJsonResult(map,null,"Lct_HBS_Sms",1,"weltador_find_resend");
				}
			}
		});
	}
	
	/**
	 * Posts through WebService.httpPost on a new thread. It stores the reply in display_result and
	 * sends doID, or 0 if anything throws.
	 */
	private void getJsonResult(final Map<String, Object> map,final List<NameValuePair> params,final String actName,final int doID,final String cache_name){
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
		// Stops the countdown so onTick and onFinish no longer update the resend view after the
		// activity is destroyed.
		if (taskTimer != null) taskTimer.cancel();
	}
}
