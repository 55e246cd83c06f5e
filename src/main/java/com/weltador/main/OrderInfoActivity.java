/*
 * Shows the details of one order passed in by the launching intent. The header fields, the status
 * icons and the goods list are filled at once from the intent's OrderModel. A background
 * getOrderInfo task then fetches the address and the pay, ship and finish times. That task also
 * reads the stored user token into the sToken and uId fields, and the cancelOrder task sends those
 * same fields, so they hold values only once the fetch's background work has run. The pay button
 * opens PayActivity with summary extras, and the cancel button asks for confirmation before
 * sending a cancel request.
 */
package com.weltador.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.weltador.access.WeltadorData;
import com.weltador.adapter.SingleOrderDetailListAdapter;
import com.weltador.model.OrderGoodsModel;
import com.weltador.model.OrderModel;
import com.weltador.service.WebService;
import com.weltador.utils.MyListView;
import com.weltador.utils.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoActivity extends Activity {

	private SingleOrderDetailListAdapter adapter;
	private List<OrderGoodsModel> orderItemList;
	private MyListView listview;
	private OrderModel orderModel;
	private Button single_order_gopay,single_order_cancel;
	private PullToRefreshScrollView pull_to_refresh;
	private TextView tv_bar_title_name,tv_single_order_store,tv_single_order_state,single_order_total_price,order_state_iv1,order_state_iv2,order_state_iv3,order_state_iv4;
	private ImageView btn_bar_back;
	private TextView single_order_num,single_order_time,single_order_price,receiver_name,shipping_address,contact_phone_num,single_order_pay_time,single_order_ship_time,single_order_finish_time;
	private WeltadorData weltadorData;
	/**
	 * Both stay null until getOrderInfo parses the stored "userToken" JSON; cancelOrder reuses
	 * them as they are.
	 */
	private String sToken = null;
	private String uId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws;
		// setFeatureInt below then installs the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_single_order_detail);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		// Created before initialization() because getOrderInfo, started there, reads the user
		// token from it.
		weltadorData = new WeltadorData(getApplicationContext());
		
		initialization();
	}
	
    /**
     * Resets all four progress icons to their plain drawables, then highlights only the one for
     * orderState. Only state 1 makes the pay and cancel buttons visible, since initialization()
     * hides them. A value outside 1 to 4 leaves every icon plain.
     */
    private void setImageIcon(int orderState) {
    	clearIcon();
        switch (orderState) {
			case 1:
				order_state_iv1.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_fukuan_sel), null, null);
				single_order_cancel.setVisibility(View.VISIBLE);
				single_order_gopay.setVisibility(View.VISIBLE);
				break;
			case 2:
				order_state_iv2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_fahuo_sel), null, null);
				break;
			case 3:
				order_state_iv3.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_shouhuo_sel), null, null);
				break;
			case 4:
				order_state_iv4.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_wancheng_sel), null, null);
				break;
		}
    }
	
	private void initialization(){
		pull_to_refresh = (PullToRefreshScrollView) findViewById(R.id.order_detail_pull_refresh_scrollview);
		pull_to_refresh.setReleaseLabel("");
	    pull_to_refresh.setRefreshingLabel("");
		pull_to_refresh.setPullLabel("");
		contact_phone_num = (TextView)findViewById(R.id.contact_phone_num);
		receiver_name = (TextView)findViewById(R.id.receiver_name);
		shipping_address = (TextView)findViewById(R.id.shipping_address);
		order_state_iv1 = (TextView)findViewById(R.id.order_state_iv1);
		order_state_iv2 = (TextView)findViewById(R.id.order_state_iv2);
		order_state_iv3 = (TextView)findViewById(R.id.order_state_iv3);
		order_state_iv4 = (TextView)findViewById(R.id.order_state_iv4);
		tv_single_order_store = (TextView)findViewById(R.id.tv_single_order_store); 
		tv_single_order_state = (TextView)findViewById(R.id.tv_single_order_state);
		single_order_total_price = (TextView)findViewById(R.id.single_order_total_price);
		single_order_num = (TextView)findViewById(R.id.single_order_num);
		single_order_time = (TextView)findViewById(R.id.single_order_time);
		single_order_cancel = (Button)findViewById(R.id.single_order_cancel);
		single_order_price = (TextView)findViewById(R.id.single_order_price);
		single_order_gopay = (Button)findViewById(R.id.single_order_gopay);
		single_order_pay_time = (TextView)findViewById(R.id.single_order_pay_time);
		single_order_finish_time = (TextView)findViewById(R.id.single_order_finish_time);
		single_order_ship_time = (TextView)findViewById(R.id.single_order_ship_time);
		// Buttons and time rows start hidden; setImageIcon shows the buttons and getOrderInfo
		// shows each time row that has a value.
		single_order_cancel.setVisibility(View.INVISIBLE);
		single_order_gopay.setVisibility(View.INVISIBLE);
		single_order_pay_time.setVisibility(View.INVISIBLE);
		single_order_ship_time.setVisibility(View.INVISIBLE);
		single_order_finish_time.setVisibility(View.INVISIBLE);
		btn_bar_back = (ImageView)findViewById(R.id.btn_bar_back);
		btn_bar_back.setVisibility(View.VISIBLE);
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		tv_bar_title_name = (TextView)findViewById(R.id.tv_bar_title_name);
		tv_bar_title_name.setText("订单详情");
		
		// The "orderDetail" extra is required: without it orderModel is null and the next line
		// throws. orderItemList is the model's own goods list, shared by the adapter and the pay
		// button.
		orderModel = (OrderModel) getIntent().getSerializableExtra("orderDetail");
		orderItemList = orderModel.goods;
		// The fetch runs in the background and its results are applied later on the main thread,
		// so the header values set below appear first.
		new getOrderInfo().execute();
		
		single_order_num.setText("订单编号："+orderModel.order_sn);
		single_order_time.setText("下单时间："+orderModel.add_time);
		single_order_price.setText("总计：￥ "+orderModel.order_amount);
		single_order_total_price.setText("总计：￥ "+orderModel.order_amount);
		tv_single_order_store.setText(orderModel.seller_name);
		tv_single_order_state.setText(orderModel.status);
		// Exact text match: "待付款" maps to 1, "待发货" to 2, "待收货" to 3, and any other text, unknown
		// ones included, to state 4.
		String status = orderModel.status;
		if(status.equals("待付款")){
			setImageIcon(1);
		}else if(status.equals("待发货")){
			setImageIcon(2);
		}else if(status.equals("待收货")){
			setImageIcon(3);
		}else{
			setImageIcon(4);
		}
		
		single_order_gopay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Joins goods names with "、" and repeats the same order_id once per goods item,
				// joined with "|". For example, items A and B in order 7 give "A、B等多件" and "7|7".
				// With an empty goods list, lastIndexOf returns -1 and substring throws.
				String payTitle = "";
				String order_ids = "";
				for(int i=0;i<orderItemList.size();i++){
					payTitle = payTitle + orderItemList.get(i).goods_name + "、";
					order_ids = order_ids + orderModel.order_id + "|";
				}
				payTitle = payTitle.substring(0,payTitle.lastIndexOf("、"));
				payTitle = payTitle + "等多件";
				order_ids = order_ids.substring(0,order_ids.lastIndexOf("|"));
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), PayActivity.class);
				intent.putExtra("payType",  "single");
				intent.putExtra("payTitle",  payTitle);
				intent.putExtra("payAmmount",  orderModel.order_amount);
				intent.putExtra("payDiscount",  orderModel.discount);
				intent.putExtra("payDate",  orderModel.add_time);
				intent.putExtra("payNos",  order_ids);
				intent.putExtra("payNo",  orderModel.order_sn);
				// Opens the payment screen with request code 2, passing the amount, discount, date
				// and order numbers from the model.
				startActivityForResult(intent,2);
			}
		});
		
		single_order_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCancelOrderAlert();
				
			}
		});
		
		listview = (MyListView)findViewById(R.id.single_order_item_listview);
		adapter = new SingleOrderDetailListAdapter(getApplicationContext(), orderItemList, R.layout.list_order_detail);
		listview.setAdapter(adapter);
	}
	
	private void clearIcon(){
		order_state_iv1.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_fukuan), null, null);
		order_state_iv2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_fahuo), null, null);
		order_state_iv3.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_shouhuo), null, null);
		order_state_iv4.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_wancheng), null, null);
	}
	
	/**
	 * show() is called first so the custom layout set on the dialog's window replaces the default
	 * content. The findViewById calls below only find views that exist in that layout.
	 */
	private void showCancelOrderAlert() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.activity_alert_dialog);
		TextView _title = (TextView)window.findViewById(R.id.tv_alert_dialog_title);
		_title.setText("取消订单");
		TextView _content = (TextView)window.findViewById(R.id.tv_alert_dialog_content);
		_content.setText("确认取消此订单？");
		TextView _confirm = (TextView)window.findViewById(R.id.tv_alert_dialog_btn_confirm);
		_confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before the request starts; the result is reported only
				// by toast.
				alertDialog.cancel();
				new cancelOrder().execute();
			}
		});
		TextView _cancel = (TextView)window.findViewById(R.id.tv_alert_dialog_btn_cancel);
		_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}
	
	/**
	 * Sends a "cancel" change request for this order with a fixed remark and an empty pay
	 * password. On the main thread, a numeric "R" above 0 shows a success toast and closes the
	 * screen, while any other value shows a failure toast. Only JSONException is caught, so a
	 * non-numeric "R" makes parseInt throw.
	 */
	public class cancelOrder extends AsyncTask {
		
		String response = null;
		@Override
		protected Object doInBackground(Object... params) {
			Map<String, Object> values = new HashMap<String, Object>();
			// Sends uId and sToken as they stand, which are set only inside
			// getOrderInfo.doInBackground.
			values.put("sId", uId);
			values.put("sToken", sToken);
			values.put("order_id",orderModel.order_id);
			values.put("sDo","cancel");
			values.put("remark","默认取消");
			values.put("sPayPassword","");
			response = WebService.httpGet("oss", "Lct_HBS_ChangeOrder", values);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonObject = new JSONObject(response);
				if(Integer.parseInt(jsonObject.getString("R")) > 0){
		        	Util.toastMessage(OrderInfoActivity.this, "订单已取消");
		        	finish();
				}else{
					Util.toastMessage(OrderInfoActivity.this, "订单取消失败");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the user token, then requests the full order info and fills the address, phone and
	 * time rows. The network call runs in doInBackground, and every view update waits for
	 * onPostExecute on the main thread.
	 */
	private class getOrderInfo extends AsyncTask {

		String result;
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Expects the stored token as {"V":{"sToken":…,"sId":…}}. If parsing fails, the
				// exception is only printed and the request still goes out with the fields
				// unchanged.
				JSONObject object = new JSONObject(weltadorData.getData("userToken")).getJSONObject("V");
				sToken = object.getString("sToken");
				uId = object.getString("sId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("sId", uId);
			values.put("sToken", sToken);
			values.put("order_id",orderModel.order_id);
			Log.i("wwwwwww", "wwwwwww"+orderModel.order_id);
			result = WebService.httpGet("oss", "Lct_HBS_OrderInfo", values);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			try {
				JSONObject jsonobject = new JSONObject(result);
				// "R" above 0 marks success; the address lives at V.address and the times at V. If
				// any key is missing, the JSONException skips the rest of this block, so no field
				// is filled.
				if(Integer.parseInt(jsonobject.getString("R")) > 0){
					JSONObject address = jsonobject.getJSONObject("V").getJSONObject("address");
					JSONObject jo = jsonobject.getJSONObject("V");
					String phoneNumber = address.getString("phone_mob");
					String name = address.getString("consignee");
					String addr = address.getString("region_name") + " "  + address.getString("address");
					String pay_time = jo.getString("pay_time");
					String ship_time = jo.getString("ship_time");
					String finish_time = jo.getString("finished_time");
					 Log.i("ddd", "bbbb"+pay_time+ship_time+finish_time);
				    // org.json's getString turns a JSON null into the text "null", so pay and ship
				    // times are treated as unset when they equal "null". The finish time instead
				    // uses "0" as its unset marker. For example, pay_time "null", ship_time "…",
				    // finished_time "0" shows only the ship row.
				    if (!pay_time.equals("null")) {
				    	single_order_pay_time.setVisibility(View.VISIBLE);
						single_order_pay_time.setText("付款时间："+pay_time);
					}
				    if (!ship_time.equals("null")) {
				    	single_order_ship_time.setVisibility(View.VISIBLE);
						single_order_ship_time.setText("发货时间："+ship_time);
					}
				    if (!finish_time.equals("0")) {
				    	single_order_finish_time.setVisibility(View.VISIBLE);
						single_order_finish_time.setText("完成时间："+finish_time);
					}
				    contact_phone_num.setText("联系电话："+phoneNumber);
					receiver_name.setText("收件人："+name);
					shipping_address.setText("收货地址："+addr);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

}
