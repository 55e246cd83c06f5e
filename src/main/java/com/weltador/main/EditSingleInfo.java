/*
 * Edits one field named by the launching intent, sends the new value to the server, and hands the
 * reply back to the caller. Init fills the title, hint and current value from the intent extras
 * and wires the submit button. Submit builds the request map and passes it to getJsonResult, which
 * fetches on a worker thread, leaves the reply in display_result and signals the handler built in
 * onCreate. The handler dismisses the loading dialog and reads the JSON: an "R" of "0" is shown as
 * a toast, any other value ends the screen with result code 100. Init runs before progressDialog
 * and handler are assigned; this works because both are only used from the submit click, which
 * cannot fire until onCreate has returned.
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
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSingleInfo  extends Activity {

	/**
	 * Intent extras read throughout: sTitle, sHint, sValue, sId, sToken, sFields, sAction and
	 * doAction. sValue must be non-null, because its length is taken when the field is filled.
	 */
	private Bundle doBundle;
	private Handler handler;
	public Dialog progressDialog;
	/**
	 * Written by the worker thread before it sends its message, then read by the handler on the UI
	 * thread.
	 */
	private String display_result = "";
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_single_edit);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_bar);  
        
        doBundle = getIntent().getExtras();
        Init();
        progressDialog =  LctUtil.createLoadingDialog(this,true);
        // Built on the UI thread, so handleMessage runs there and may touch views. msg.what 0
        // means the request threw, and 1 means a reply is waiting in display_result.
        handler = new Handler(){
			@Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                if(progressDialog.isShowing()){  
		    		progressDialog.dismiss();  
		    	}
                switch (msg.what) {
                    case 0:
                    	Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
                    	break;
                    case 1:
                    	JSONObject jsonResult;
                    	try {
                    		jsonResult = new JSONObject(display_result);
                    		// "R" equal to "0" means the server refused, and "V" holds the message
                    		// to show; the screen stays open so the user can retry.
                    		if(jsonResult.getString("R").equals("0")){
                    			Toast.makeText(getApplicationContext(), jsonResult.getString("V"), Toast.LENGTH_LONG).show();
                    		}else{
                    			Intent nIntent = new Intent();
                                nIntent.putExtra("doAction", doBundle.getString("doAction"));
                                nIntent.putExtra("sResult", display_result);
                    			// The caller gets code 100, not RESULT_OK, along with doAction so
                    			// it can tell which edit came back, and the raw reply text.
                    			setResult(100, nIntent);
                                finish();
                    		}
                    	} catch (JSONException e) {
                    		e.printStackTrace();
                    		Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
                    	}catch (Exception e) {
                    		e.printStackTrace();
                        }
                    	break;
                }
			}
		};
	}
	
	private void Init(){
		ImageView btn_bar_back = (ImageView) findViewById(R.id.btn_bar_back);
		TextView tv_bar_title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		tv_bar_title_name.setText(doBundle.getString("sTitle"));
		btn_bar_back.setVisibility(View.VISIBLE);
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		TextView btn_bar_submit = (TextView) findViewById(R.id.btn_bar_submit);
		btn_bar_submit.setVisibility(View.VISIBLE);
		final EditText et_fields_item = (EditText) findViewById(R.id.et_fields_item);
		et_fields_item.requestFocus();
		et_fields_item.setHint(doBundle.getString("sHint"));
		et_fields_item.setText(doBundle.getString("sValue"));
		// Puts the cursor after the prefilled text; for a value "abc" the selection index is 3.
		et_fields_item.setSelection(doBundle.getString("sValue").length());
		
		btn_bar_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("sId", doBundle.getString("sId"));
				map.put("sToken", doBundle.getString("sToken"));
				// The key comes from sFields, so the caller chooses which server field is written.
				// For example, with sFields "sNick" and the text "Tom", the map holds sId, sToken
				// and sNick = "Tom".
				map.put(doBundle.getString("sFields"), et_fields_item.getText().toString());
				// The sAction extra names the server action, and doID 1 sends the reply to the
				// handler's parsing branch.
				getJsonResult(map,doBundle.getString("sAction"),1,null);
			}
		});
	}
	
	/**
	 * Runs the request off the UI thread while the loading dialog shows. The response text is left
	 * in display_result, and doID, or 0 on any exception, is posted to the handler, which parses
	 * it on the UI thread.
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
}
