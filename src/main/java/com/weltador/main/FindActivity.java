/*
 * Runs the first step of password recovery: it takes a mobile number, confirms it in a dialog,
 * asks the server to send an SMS code, and then opens FindDoActivity. The send-code button rejects
 * an empty field, and showSendCodeAlert shows the confirmation. Its confirm button stores the
 * number in sMobile and calls getJsonResult, which fetches on a worker thread and signals the
 * handler. When the reply's "R" is not "0", the handler starts FindDoActivity for result with that
 * number. A RESULT_OK coming back opens LoginActivity and closes this screen.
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

/**
 * 找回密码
 */
public class FindActivity extends Activity {
	
	/**
	 * Shown by getJsonResult and dismissed at the start of every handler message, whichever branch
	 * follows.
	 */
	public ProgressDialog progressDialog;
	private String display_result = "";
	private String sMobile = ""; // The number the code was sent to
	/**
	 * Created in onCreate on the UI thread, and messaged only by the worker thread started in
	 * getJsonResult.
	 */
	private Handler handler;
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_find);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_bar);  
        Init();
        progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载，请稍候...");
		// Branches on msg.what: 0 is posted when the request threw, and 1 when a reply is ready in
		// display_result.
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
                    	Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
                    	break;
                    case 1:
                    	JSONObject jsonResult;
                    	try {
                    		jsonResult = new JSONObject(display_result);
                    		// "R" equal to "0" means the code was not sent, so only "V" is shown
                    		// and the user stays here.
                    		if(jsonResult.getString("R").equals("0")){
                    			Toast.makeText(FindActivity.this, jsonResult.getString("V"), Toast.LENGTH_LONG).show();
                    		}else{
                    			Toast.makeText(getApplicationContext(), jsonResult.getString("V"),Toast.LENGTH_SHORT).show();
                    			// The number passed on is the one confirmed and sent, even if the
                    			// field was edited while the reply was on its way.
                    			Intent intent = new Intent();
								intent.setClass(FindActivity.this.getApplicationContext(), FindDoActivity.class);
								intent.putExtra("doAction", "doFind");
								intent.putExtra("sMobile", sMobile);
								// Request code 1 is matched in onActivityResult, which is how the
								// outcome of the reset step returns here.
								startActivityForResult(intent, 1);
                    		}
                    	} catch (JSONException e) {
                    		e.printStackTrace();
                    		Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
                    	}catch (Exception e) {
                    		e.printStackTrace();
                        }
                    	break;
                }
			}
		};
	}
	
	private void Init(){
		Button btn_find_go_sendcode = (Button) findViewById(R.id.btn_find_go_sendcode);
		ImageView btn_bar_back = (ImageView) findViewById(R.id.btn_bar_back);
		TextView tv_bar_title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		tv_bar_title_name.setText("获取验证码");
		btn_bar_back.setVisibility(View.VISIBLE);
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		btn_find_go_sendcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText et_find_mobile = (EditText) findViewById(R.id.et_find_mobile);
				// Only an empty field is rejected; the number's format is not checked before the
				// dialog.
				if("".equals(et_find_mobile.getText().toString())) {
					Toast.makeText(getApplicationContext(), "亲，请填写您的手机号码...",Toast.LENGTH_SHORT).show();
					// Makes the field focusable in both touch and key modes before requesting
					// focus, so the cursor lands in it.
					et_find_mobile.setFocusable(true);
					et_find_mobile.setFocusableInTouchMode(true);
					et_find_mobile.requestFocus();
					et_find_mobile.findFocus();
				} else {
					showSendCodeAlert();
				}
			}
		});
	}
	
	@SuppressLint("CutPasteId")
	private void showSendCodeAlert() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own layout when first shown and would overwrite an earlier setContentView.
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.activity_alert_dialog);
		// Looked up on the activity, not the dialog window, because the number field belongs to
		// the activity layout.
		final EditText et_find_mobile = (EditText) findViewById(R.id.et_find_mobile);
		TextView title = (TextView)window.findViewById(R.id.tv_alert_dialog_title);
		title.setText("确认手机号码");
		TextView tv_alert_dialog_content = (TextView)window.findViewById(R.id.tv_alert_dialog_content);
		// The number is read once here for the message; the confirm click reads the field again.
		tv_alert_dialog_content.setText("我们将发送验证码短信至" + et_find_mobile.getText());
		TextView _confirm = (TextView)window.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The dialog closes before the request, so only the progress dialog shows while
				// the request runs.
				alertDialog.cancel();
				Map<String, Object> map = new HashMap<String, Object>();
				// Saved in the field so the handler later passes on this exact number.
				sMobile = et_find_mobile.getText().toString();
				map.put("sMobile", sMobile);
				// Stored as an Integer, while sMobile is a String; the map takes Object values.
				map.put("iClass", 1);
				getJsonResult(map,"Lct_HBS_Sms",1,"weltador_find_send");
			}
		});
		TextView cancel = (TextView)window.findViewById(R.id.tv_alert_dialog_btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}

	/**
	 * Shows the progress dialog, then runs WebService.httpGet on a new thread. The reply goes to
	 * display_result, and doID is posted on success or 0 on any exception.
	 */
	private void getJsonResult(final Map<String, Object> map,final String actName,final int doID,final String cache_name){
		progressDialog.show();
		new Thread(new Runnable() {
    		public void run(){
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case 1:
                // Only RESULT_OK from FindDoActivity moves on to login; backing out of that screen
                // leaves this one open for another try.
                if(resultCode == RESULT_OK){
                	Intent intent = new Intent();
                	intent.setClass(this, LoginActivity.class);
			        startActivity(intent);
					// Finishing here keeps this screen from sitting under LoginActivity on the
					// back stack.
					finish();
                }
                break;
            default:
        }
    }

}
