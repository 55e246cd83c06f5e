/*
 * Lists the signed-in user's shipping addresses and, when started with doAction "select", hands
 * the tapped address back to the caller. Init reads the session tokens and starts one background
 * GET. The worker thread stores the response in display_result and posts a message id to handler,
 * which runs on the main thread, parses the JSON and fills addressList through AddressAdapter.
 * display_result is the only link between the thread and the handler, so it is read only after the
 * matching message arrives.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltador.access.WeltadorData;
import com.weltador.adapter.AddressAdapter;
import com.weltador.model.AddressModel;
import com.weltador.service.MemberService;
import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址列表。doAction "select" 点选返回地址，"go_address" 仅查看
 */
public class AddressActivity extends Activity {
	private ImageView btn_back;
	private TextView title_name, tv_address_empty;
	/**
	 * Constructed with this as its context while fields are initialized, which happens before
	 * onCreate runs.
	 */
	private WeltadorData weltadorData = new WeltadorData(this);
	public Bundle doBundle;
	/**
	 * display_result is written by the worker thread and read by handler. sId and sToken are
	 * loaded in Init.
	 */
	private String display_result = "", sId, sToken;
	public ListView listView;
	public Dialog progressDialog;
	private Handler handler;
	File cache;
	public List<AddressModel> addressList = new ArrayList<AddressModel>();
	public AddressAdapter addressAdapter;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_address);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		progressDialog = LctUtil.createLoadingDialog(this, true);
		// getExtras returns null when the starting intent has no extras. The click listener and
		// Init both call doBundle.getString, so callers must start this screen with extras that
		// carry doAction.
		doBundle = getIntent().getExtras();
		listView = (ListView) findViewById(R.id.lv_address_list);
		tv_address_empty = (TextView) findViewById(R.id.tv_address_empty);
		
		// Message ids: 1 carries a fetched address list, 0 means the request threw, and -1000
		// shows a generic error. Every id dismisses the loading dialog first.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				switch(msg.what){
				case 1:
					try {
						JSONObject jsonObject = new JSONObject(display_result);
						// The server marks failure with R equal to "0" and puts the reason in V.
						// That reason is shown both in the empty-state label and as a toast.
						if (jsonObject.getString("R").equals("0")) {
							String gString = jsonObject.getString("V");
							tv_address_empty.setText(gString);
							tv_address_empty.setVisibility(View.VISIBLE);
							Toast.makeText(getApplicationContext(), gString, Toast.LENGTH_LONG).show();
						}
						else{
							// The list is cleared and refilled in place because an existing
							// adapter holds this same list and only needs notifyDataSetChanged.
							// The adapter is created once, on the first successful load.
							addressList.clear();
							addressList.addAll(MemberService.parseJSON_AddressModels(jsonObject.getString("V")));
							tv_address_empty.setVisibility(View.GONE);
							if(addressAdapter != null){
								addressAdapter.notifyDataSetChanged();
							}else{
								addressAdapter = new AddressAdapter(
										getApplicationContext(),
										addressList,
										R.layout.activity_list_address,
										cache);
								listView.setAdapter(addressAdapter);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					catch(Exception e){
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
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 选择收货地址并返回
				if("select".equals(doBundle.getString("doAction"))){
					// Taps do nothing outside select mode. In select mode the address fields are
					// returned as extras, and addr_id becomes a string by concatenation with "".
					AddressModel _address = (AddressModel) parent.getItemAtPosition(position);
					Intent nIntent = new Intent();
					nIntent.putExtra("sAddressID", "" + _address.addr_id);
					nIntent.putExtra("sAddressName", _address.consignee);
					nIntent.putExtra("sAddressPhone", _address.phone_mob);
					nIntent.putExtra("sAddressAddr", _address.address);
					setResult(RESULT_OK, nIntent);
					finish();
				}
			}
		});
		
		Init();
	}
	
	private void Init(){
		sId = weltadorData.getToken("sId");
		sToken = weltadorData.getToken("sToken");
		
		btn_back = (ImageView) findViewById(R.id.btn_bar_back);
		title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		btn_back.setVisibility(View.VISIBLE);
		title_name.setVisibility(View.VISIBLE);
		if("select".equals(doBundle.getString("doAction"))){
			title_name.setText("选择收货地址");
		}else{
			title_name.setText("我的收货地址");
		}
		
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Requests page 1 with at most 100 items, so addresses beyond the first 100 are not shown.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sId", sId);
		map.put("sToken", sToken);
		map.put("iPageItem", 100);
		map.put("iPageIndex", 1);
		map.put("iType", 0);
		map.put("addr_id", "");
		getJsonResult(map, "Lct_HBS_Address", 1, "address_list");
	}
	
	/**
	 * Shows the loading dialog, then runs the GET on a new thread. Success posts doID and any
	 * exception posts 0, so exactly one message reaches the handler per call.
	 */
	private void getJsonResult(final Map<String, Object> map, final String actName, final int doID, final String cache_name){
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The response must be stored before the message is sent, because the handler
					// reads display_result when it handles doID.
					display_result = WebService.httpGet("oss", actName, map);//获取返回数据JSON
					handler.sendEmptyMessage(doID);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
