/*
 * Shows the user's nickname, wedding date and avatar from the locally stored userInfo JSON and
 * lets each be changed. Nickname and date are edited in EditSingleInfo (request code 1), whose
 * returned sResult replaces the stored profile. The avatar is picked from the gallery (request
 * code 2), decoded to a Bitmap and posted as a string by uploadHead on a worker thread. The
 * response returns through display_result and message 1 to handler, which saves it, sets RESULT_OK
 * with the new head_pic and calls showInfo to redraw.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weltador.access.WeltadorData;
import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：昵称、婚期、头像。
 * 修改头像后返回 RESULT_OK 及新的 "head_pic"
 */
public class MemberEditInfoActivity extends Activity {
	
	private WeltadorData weltadorData = new WeltadorData(this);
	public Dialog progressDialog;
	private Handler handler;
	private String display_result = "";
	/**
	 * Hold the current nickname and date, set to "" when absent, and pre-fill EditSingleInfo when
	 * an item is tapped.
	 */
	private String sRealName = "", sBirthday = "";
	private TextView tv_edit_info_nick, tv_edit_info_birthday;
	private ImageView iv_edit_info_head;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_member_edit_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		progressDialog = LctUtil.createLoadingDialog(this, true);
		// Message 0 means the upload threw; message 1 carries the avatar upload response. Other
		// ids are ignored.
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
					case 1: // 上传头像
						try {
							JSONObject jsonResult = new JSONObject(display_result);
							if(jsonResult.getString("R").equals("0")){
								Toast.makeText(getApplicationContext(), jsonResult.getString("V"), Toast.LENGTH_LONG).show();
							}else{
								// The whole response replaces both stored keys, as login does, so
								// showInfo then reads the new head_pic and fields from it.
								weltadorData.saveData("userToken", display_result);
								weltadorData.saveData("userInfo", display_result);
								// 返回时通知新头像地址
								Intent nIntent = new Intent();
								nIntent.putExtra("head_pic", jsonResult.getJSONObject("V").getString("head_pic"));
								// setResult only records the result. The activity stays open, and
								// the caller receives head_pic when the user leaves.
								setResult(RESULT_OK, nIntent);
								showInfo();
								Toast.makeText(getApplicationContext(), "头像修改成功", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
				}
			}
		};
		Init();
		// showInfo runs after Init because it writes into the views that Init looks up.
		showInfo();
	}
	
	private void Init(){
		ImageView btn_bar_back = (ImageView) findViewById(R.id.btn_bar_back);
		TextView tv_bar_title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		tv_bar_title_name.setText("个人资料");
		btn_bar_back.setVisibility(View.VISIBLE);
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		tv_edit_info_nick = (TextView) findViewById(R.id.tv_edit_info_nick);
		tv_edit_info_birthday = (TextView) findViewById(R.id.tv_edit_info_birthday);
		iv_edit_info_head = (ImageView) findViewById(R.id.iv_edit_info_head);
		
		// 头像：从相册选择
		LinearLayout ll_edit_info_head = (LinearLayout) findViewById(R.id.ll_edit_info_head);
		ll_edit_info_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// Request code 2 is handled in onActivityResult, which decodes and uploads the
				// picked image.
				startActivityForResult(intent, 2);
			}
		});
		
		// 昵称
		LinearLayout ll_edit_info_nick = (LinearLayout) findViewById(R.id.ll_edit_info_nick);
		ll_edit_info_nick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goEdit("修改昵称", "请输入您的称呼", sRealName, "real_name");
			}
		});
		
		// 婚期
		LinearLayout ll_edit_info_birthday = (LinearLayout) findViewById(R.id.ll_edit_info_birthday);
		ll_edit_info_birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goEdit("修改婚期", "请输入您的婚期，如：2016-10-01", sBirthday, "birthday");
			}
		});
	}
	
	/**
	 * 加载本地个人资料数据展示
	 */
	private void showInfo(){
		try {
			// If nothing is stored under userInfo, the views keep their layout defaults.
			JSONObject userJsonObject = weltadorData.getJSONObject("userInfo");
			if (userJsonObject != null) {
				// JSON null 读出为 "null"
				sRealName = userJsonObject.getString("real_name");
				sBirthday = userJsonObject.getString("birthday");
				if ("null".equals(sRealName)) {
					sRealName = "";
				}
				if ("null".equals(sBirthday)) {
					sBirthday = "";
				}
				// Empty values show placeholder prompts instead of blank text.
				tv_edit_info_nick.setText("".equals(sRealName) ? "您的称呼" : sRealName);
				tv_edit_info_birthday.setText("".equals(sBirthday) ? "请设置您的婚期" : sBirthday);
				// Appending the current time as v makes each URL unique, so the image loader
				// fetches the avatar again instead of reusing a cached copy after an upload.
				ImageLoader.getInstance().displayImage(userJsonObject.getString("head_pic") + "?v=" + System.currentTimeMillis(), iv_edit_info_head);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 修改单项资料
	 */
	private void goEdit(String sTitle, String sHint, String sValue, String sFields){
		// doAction repeats the field name from sFields. sAction, sId and sToken give
		// EditSingleInfo what it needs to submit the change itself.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), EditSingleInfo.class);
		intent.putExtra("sTitle", sTitle);
		intent.putExtra("sHint", sHint);
		intent.putExtra("sValue", sValue);
		intent.putExtra("sFields", sFields);
		intent.putExtra("sAction", "Lct_HBS_EditInfo");
		intent.putExtra("sId", weltadorData.getToken("sId"));
		intent.putExtra("sToken", weltadorData.getToken("sToken"));
		intent.putExtra("doAction", sFields);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1: // 昵称、婚期
				// EditSingleInfo signals a saved change with result code 100 rather than
				// RESULT_OK. Its sResult extra is the full response that replaces the stored
				// profile.
				if (resultCode == 100) {
					weltadorData.saveData("userToken", data.getStringExtra("sResult"));
					weltadorData.saveData("userInfo", data.getStringExtra("sResult"));
					showInfo();
				}
				break;
			case 2: // 相册图片
				if (resultCode == RESULT_OK) {
					try {
						// The picked content URI is opened through the content resolver and
						// decoded at full size before upload.
						Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
						uploadHead(bitmap);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
	
	/**
	 * 上传头像
	 */
	private void uploadHead(final Bitmap bitmap){
		// The dialog is shown on the main thread before the thread starts. The handler dismisses
		// it for both outcomes.
		progressDialog.show();
		new Thread(new Runnable() {
			public void run(){
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sId", weltadorData.getToken("sId"));
					map.put("sToken", weltadorData.getToken("sToken"));
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// GetImageStr turns the bitmap into a string for the head_pic parameter, which
					// is sent alongside the session tokens in map.
					params.add(new BasicNameValuePair("head_pic", WebService.GetImageStr(bitmap)));
					display_result = WebService.httpPost("oss", "Lct_HBS_EditInfo", map, params);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
