/*
 * Shows the order-confirmation screen for the goods ids passed in the intent, lets the user pick a
 * delivery address, submits the order and hands the result to PayActivity. Each network call runs
 * on a plain thread and reports to the UI thread through a single Handler, keyed by message code:
 * 1 is the cart list, 2 is the default address, 3 is order creation, -1000 is a request error and
 * 0 is an address failure. The cart and address replies fill myList, _childList and sAddress,
 * which the submit button then reads. The login screen (request 1) and the address picker (request
 * 2) return through onActivityResult, which refreshes the same state.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.weltador.access.WeltadorData;
import com.weltador.adapter.CartsListAdapter;
import com.weltador.model.AddressModel;
import com.weltador.model.CartsGoodsModel;
import com.weltador.model.CartsModel;
import com.weltador.service.CartsService;
import com.weltador.service.MemberService;
import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;
import com.weltador.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderActivity extends Activity implements CartsListAdapter.changeMessage{
	private ImageView btn_back;
	private Button btn_next,btn_cart;
	private TextView title_name;
	
	/**
	 * Starts with the sAmmount extra and is overwritten with the total computed from the loaded
	 * cart after message 1.
	 */
	private TextView tv_cart_confirm_ammount;
	private TextView tv_cart_confirm_order_address;
	private RelativeLayout rl_cart_confirm_order_address;
	private TextView tv_cart_confirm_order_set_address_phone;
	private TextView tv_cart_confirm_order_set_address_name;
	private TextView tv_cart_confirm_order_set_address_address;
	/**
	 * The default address from the message-2 reply. It is used only to fill the address labels and
	 * sAddress.
	 */
	private AddressModel addressModel;
	
	private PullToRefreshExpandableListView mPullRefreshListView; 
	public CartsListAdapter myListAdapter;
	
	public WeltadorData weltadorData;
	/**
	 * An empty sAddress means no address is chosen, and the submit button refuses to send the
	 * order. Otherwise it holds the addr_id as text.
	 */
	private String sId,sToken,sAddress = "";
	/**
	 * Set from msg.obj on every handler message, so it holds the cart-list or create-order reply
	 * while cases 1 and 3 parse it.
	 */
	private String display_result="";  // 返回的data
	/**
	 * Written by the address thread before it posts message 2. The message queue hands it over to
	 * the UI thread.
	 */
	private String display_result_address="";  // 返回的data
	public Dialog progressDialog;  // 进度条
	public ExpandableListView listView;
	private String sGoodsIds;
	/**
	 * Groups of the cart, one CartsModel per group. The adapter, the amount, the per-group
	 * messages and the order's message_comp all come from this list.
	 */
	public List<CartsModel> myList= new ArrayList<CartsModel>(); 
	/**
	 * Goods of each group, rebuilt from myList by CartsService.getChildList whenever the groups
	 * change.
	 */
	public List<List<CartsGoodsModel>> _childList = new ArrayList<List<CartsGoodsModel>>();
	public Bundle doBundle; 
	File cache;
	//Handler 类
	@SuppressLint("HandlerLeak")
	private Handler handler;
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_confirm_order);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		// Stays null until the first cart reply, which is why setGroupMessage checks it before
		// touching the adapter.
		myListAdapter=null;
		 // Show pull up ableListView
		mPullRefreshListView = (PullToRefreshExpandableListView) findViewById(R.id.pull_refresh_listview_confirm_order);
		progressDialog = LctUtil.createLoadingDialog(this, false);
        // init must run first because it sets doBundle, sGoodsIds and weltadorData, which the
        // token block below reads.
        init();
        
        listView = mPullRefreshListView.getRefreshableView();
        listView.setFocusable(false);
        // 去掉Group前面的箭头样式
   		listView.setGroupIndicator(null);
   		
   		// Group不能被点击
   		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
   				@Override
   				public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
   					// Returning true consumes the click, so a group cannot be collapsed. Every
   					// group is expanded once the cart loads.
   					return true;
   				}
	});
   		
   		//下拉和上拉过程触发事件
   		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ExpandableListView> () {
		    @Override
		    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		        // Puts the current date and time on the pull header as the last-updated label
		        // before the reload starts.
		        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
		                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		            new GetDataTask().execute();
		    }
		});
   		
   		//到底后触发事件
   		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			}
		});
   		
   		// Must be assigned before the token block starts its request threads, since they post
   		// straight to this handler.
   		handler = new Handler()
		{
			@Override  
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				display_result = (String) msg.obj;
				// Every message closes the loading dialog, including codes 0 and -1000, so no
				// request leaves it spinning.
				if(progressDialog.isShowing()) // Dialog显示时，关闭
				progressDialog.dismiss();		
				switch (msg.what)
				{
				case -1000: 
					Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					break;
				case 1: 
					try {
						JSONObject jsonResult=new  JSONObject (display_result);
						String flag = jsonResult.getString("R");
						// R "0" leaves the current list as it is, and R "-1" sends the user to
						// login (request 1). Any other value carries the cart in V.
						if (flag.equals("0") )
						{
						}else if (flag.equals("-1")){
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), LoginSplashActivity.class);
							startActivityForResult(intent,1);
						}else{
							myList.clear();
	        				List<CartsModel> _cartList = CartsService.getList(jsonResult.getString("V"));
	        				myList.addAll(_cartList);
		        			_cartList.clear();
		        			_childList = CartsService.getChildList(myList);
		        			
		        			// The adapter is rebuilt on each load rather than updated, and it gets
		        			// this activity as the listener for group message edits.
		        			myListAdapter= new CartsListAdapter(getApplicationContext(), 
		        					myList,_childList,R.layout.activity_list_carts,R.layout.activity_list_carts_goods,1);
		        			myListAdapter.setGroupMessage( ConfirmOrderActivity.this);
		        			listView.setAdapter(myListAdapter);
		        			
		        			for(int i=0; i<myListAdapter.getGroupCount(); i++){
								listView.expandGroup(i);
		        			}
	        				// This expands the groups again, one per entry in myList. That is the
	        				// same count, because the adapter was built from myList.
	        				setListViewStatus();
							tv_cart_confirm_ammount.setText("实付金额：￥"+CartsService.getAmountString(myList));
	        			}
			    	   } catch (JSONException e) {
			         e.printStackTrace();
			        } catch (Exception e) {
				         e.printStackTrace();
				   }
					break;
				case 2: 
					try {
						JSONObject jsonResult=new  JSONObject (display_result_address);
						String flag = jsonResult.getString("R");
						Log.e("result", display_result_address);
						// With no saved address, the placeholder view is shown and sAddress is
						// cleared, so submitting is blocked until one is picked.
						if (flag.equals("0") )
						{
							rl_cart_confirm_order_address.setVisibility(View.GONE);
							tv_cart_confirm_order_address.setVisibility(View.VISIBLE);
							sAddress = "";
							
						}else{
							List<AddressModel> _addressList = MemberService.parseJSON_AddressModels(jsonResult.getString("V"));
							Log.e("address_count",  _addressList.size() + "");
							// The request asked for page 1 with one item, so the first entry is
							// taken as the default address.
							addressModel = _addressList.get(0); 
							rl_cart_confirm_order_address.setVisibility(View.VISIBLE);
							tv_cart_confirm_order_address.setVisibility(View.GONE);
							sAddress = addressModel.addr_id + "";
							tv_cart_confirm_order_set_address_phone.setText("收件人：" + addressModel.consignee);
							tv_cart_confirm_order_set_address_name.setText("电话："+addressModel.phone_mob);
							tv_cart_confirm_order_set_address_address.setText("收货地址："+addressModel.address);
						}
			    	   } catch (JSONException e) {
			         e.printStackTrace();
			        } catch (Exception e) {
				         e.printStackTrace();
				   }
					break;
				case 3:
					try {
						JSONObject jsonResult=new  JSONObject (display_result);
						String flag = jsonResult.getString("R");
						if (flag.equals("0"))
						{
							Toast.makeText(getApplicationContext(), "亲，订单提交失败，请重新提交...", Toast.LENGTH_LONG).show();
						}
						else
						{
							Log.e("CREATE_ORDER_RESULT", display_result);
							Intent intent = new Intent();
							// R decides the payment type: for example "2" gives getInt 2 > 1, so
							// "merge"; "1" gives "single".
							if (jsonResult.getInt("R")>1){
								intent.putExtra("payType", "merge");
							}else{
								intent.putExtra("payType", "single");
							}
							intent.putExtra("payTitle", jsonResult.getJSONObject("V").getString("order_title"));
							intent.putExtra("payAmmount", jsonResult.getJSONObject("V").getString("order_amount"));
							intent.putExtra("payDiscount", jsonResult.getJSONObject("V").getString("order_discount"));
							intent.putExtra("payDate", jsonResult.getJSONObject("V").getString("order_date"));
							intent.putExtra("payNos", jsonResult.getJSONObject("V").getString("order_ids"));
							intent.putExtra("payNo", jsonResult.getJSONObject("V").getString("order_sn"));
							intent.setClass(getApplicationContext(), PayActivity.class);
							startActivityForResult(intent,3);
							// The activity closes as soon as PayActivity starts, so the payment
							// screen does not return here.
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 0:
					break;
				}
			}
		};
        
        /************************读取sId，sToken***************************************************************/
		try {
			JSONObject userToken=new JSONObject (weltadorData.getData("userToken"));
			// A stored token with at least one key is read as V.sId and V.sToken. An empty object,
			// or text that is not JSON (the catch below), opens login instead.
			if (userToken.length()>0){
				sId = userToken.getJSONObject("V").getString("sId");
				sToken = userToken.getJSONObject("V").getString("sToken");
				progressDialog.show();
			   	Map<String , Object> map = new HashMap<String,Object>();
			    map.put("sId", sId);
			    map.put("sToken", sToken);
			    // The goods_ids filter keeps the list to the goods chosen in the cart.
			    map.put("goods_ids", sGoodsIds);
			    getJsonResult(map,"Lct_HBS_Cart_List", 1,"cache_cart_list_confirm_list");
			    
			    Map<String , Object> mapAddress = new HashMap<String,Object>();
			    mapAddress.put("sId", sId);
			    mapAddress.put("sToken", sToken);
			    mapAddress.put("iPageItem", 1);
			    mapAddress.put("iPageIndex", 1);
			    mapAddress.put("iType", 1);
			    mapAddress.put("addr_id", "");
			    // The cart and address requests run in parallel, and whichever reply comes first
			    // closes the dialog.
			    getJsonResultAddress(mapAddress,"Lct_HBS_Address", 2,"cache_address");//选择默认
			}else{
				Intent intent = new Intent();
		        intent.setClass(getApplicationContext(), LoginSplashActivity.class);
		        startActivityForResult(intent,1);
			}
			} catch (JSONException e) {
				e.printStackTrace();
				Intent intent = new Intent();
		        intent.setClass(getApplicationContext(), LoginSplashActivity.class);
		        startActivityForResult(intent,1);
			}    
	}
	
	private void setListViewStatus()
	{
		// Expands one group per cart entry, so all goods rows show without user action.
		for(int i=0; i<myList.size(); i++){
			listView.expandGroup(i);
		}
	}

	/**
	 * 初始化组件
	 */
	private void init(){
		// The bundle is kept in a field because onActivityResult reads goods_ids from it again
		// after login.
		doBundle = this.getIntent().getExtras();
		sGoodsIds = doBundle.getString("goods_ids");
		weltadorData = new WeltadorData(getApplicationContext());
		
		btn_back =  (ImageView) findViewById(R.id.btn_bar_back);
		title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		btn_next = (Button) findViewById(R.id.btn_bar_next);
		btn_cart = (Button) findViewById(R.id.btn_bar_cart);
		
		btn_back.setVisibility(View.VISIBLE);
		title_name.setVisibility(View.VISIBLE);
		btn_next.setVisibility(View.GONE);
		btn_cart.setVisibility(View.GONE);
		title_name.setText(R.string.txt_cart_confirm_order);

		tv_cart_confirm_order_address = (TextView) findViewById(R.id.tv_cart_confirm_order_address);
		rl_cart_confirm_order_address = (RelativeLayout) findViewById(R.id.rl_cart_confirm_order_address);
		tv_cart_confirm_order_set_address_phone = (TextView) findViewById(R.id.tv_cart_confirm_order_set_address_phone);
		tv_cart_confirm_order_set_address_name = (TextView) findViewById(R.id.tv_cart_confirm_order_set_address_name);
		tv_cart_confirm_order_set_address_address = (TextView) findViewById(R.id.tv_cart_confirm_order_set_address_address);
		
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The (true, false) proxy sets the pull-down header labels, and (false, true) below sets
		// the pull-up footer labels.
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉即可刷新...");
        startLabels.setRefreshingLabel("加载中...");
        startLabels.setReleaseLabel("释放即可刷新...");

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉显示更多...");
        endLabels.setRefreshingLabel("加载中...");
        endLabels.setReleaseLabel("释放显示更多...");
        
        tv_cart_confirm_ammount = (TextView)findViewById(R.id.tv_cart_confirm_ammount);
        tv_cart_confirm_ammount.setText("实付金额：￥"+doBundle.getString("sAmmount"));
        
        TextView tv_cart_create_order = (TextView) findViewById(R.id.tv_cart_create_order);
        tv_cart_create_order.setText("提交订单");
        tv_cart_create_order.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("sAddress", sAddress);
				// Without an address id, the user gets only a toast and no request is sent.
				if ("".equals(sAddress)){
					Util.toastMessage(ConfirmOrderActivity.this, "请选择收货地址...");
				}else{
					progressDialog.show();
				   	Map<String , Object> map = new HashMap<String,Object>();
				    map.put("sId", sId);
				    map.put("sToken", sToken);
				    map.put("goods_ids", sGoodsIds);
				    map.put("addr_id", sAddress);
				    // The per-group buyer messages collected through setGroupMessage go out with
				    // the order as message_comp.
				    map.put("message_comp", CartsService.getCartMessage(myList));
				    getJsonResult(map,"Lct_HBS_CreateOrder", 3,"cache_confirm_order_list");// 提交订单
				}
				
			}
		});
        
		// The placeholder and the filled address panel both open the picker with request code 2,
		// and the result is handled in onActivityResult.
		tv_cart_confirm_order_address.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AddressActivity.class);
				intent.putExtra("doAction", "select");
				startActivityForResult(intent,2);
			}
		});
		
		rl_cart_confirm_order_address.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AddressActivity.class);
				intent.putExtra("doAction", "select");
				startActivityForResult(intent,2);
				
			}
		});
	}

	//组成员变化
	@Override
	public void setGroupMessage(int groupPosition, int childPosition,
			boolean isMessage, String sMessage) {
		// Only edits that carry a message change state. A false isMessage is ignored.
		if (isMessage)
		{
			for(int i=0; i<myList.size(); i++)
			{
				// Each group is reset to -1 first, so after the next line only the edited group
				// holds a non-negative editor value, its own position.
				myList.get(i).setEditor(-1);
				
			}
			myList.get(groupPosition).setEditor(groupPosition);
			myList.get(groupPosition).setMessage(sMessage);
			if (myListAdapter!=null) 
			{
				// The child list is rebuilt from myList and both lists go back to the adapter, so
				// the edited message shows on screen.
				_childList = CartsService.getChildList(myList);
				myListAdapter.setGroupList(myList);
				myListAdapter.setChildList(_childList);
			}
		}
	}
	
	  /**
	   * 获取 request 请求，获取json 串,异步处理
	   */
	  private void getJsonResult(final Map <String, Object> map,final String actName,final int doID,String cache_name) {
			 // Makes sure a directory with the given name exists under external storage. The field
			 // cache is reassigned on each call.
			 cache = new File(Environment.getExternalStorageDirectory(), cache_name);
			 if (!cache.exists())
			 {
			    cache.mkdirs();
			 }
			// The request runs on its own thread, and the reply goes back to the UI thread in the
			// handler's message, so cart loads (1) and order creation (3) each read their own reply.
			new Thread( new Runnable (){
					public void  run(){
					   try {
						   handler.sendMessage(handler.obtainMessage(doID, WebService .httpGet("oss", actName, map)));
					   	}
						catch (Exception e){
						     e.printStackTrace();
				             // Any failure sends -1000, which closes the dialog and shows the error
				             // toast.
				             handler.sendEmptyMessage(-1000);
					   	}
					}
			 }).start();
	}	
	
	  /**
	   * 获取 request 请求，获取json 串,异步处理
	   */
	  private void getJsonResultAddress(final Map <String, Object> map,final String actName,final int doID,String cache_name) {
		 // Unlike getJsonResult, the reply is kept in display_result_address and not in the
		 // message. A failure sends 0, which only closes the dialog and shows no toast.
		 cache = new File(Environment.getExternalStorageDirectory(), cache_name);
		 if (!cache.exists())
		 {
		    cache.mkdirs();
		 }
				 new Thread( new Runnable (){
					public void  run(){
					   try {
						   display_result_address = WebService .httpGet("oss", actName, map);
						   handler.sendEmptyMessage(doID);
					   	}
						catch (Exception e){
						     e.printStackTrace();
				             handler.sendEmptyMessage(0);
					   	}
					}
			 }).start();
}	
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) 
		{ 
			// After a successful login the token is read again and only the cart list is reloaded.
			// The address is not requested again.
			case 1: 
			if (resultCode == RESULT_OK ){
					 new Thread( new Runnable (){
						public void  run(){
							try {
								JSONObject userToken=new JSONObject (weltadorData.getData("userToken"));
									sId = userToken.getJSONObject("V").getString("sId");
									sToken = userToken.getJSONObject("V").getString("sToken");
									// After login the goods filter from the cart is kept, so the list
									// and the order still cover the chosen goods only.
									sGoodsIds = doBundle.getString("goods_ids");
							    	Map<String , Object> map = new HashMap<String,Object>();
							        map.put("sId", sId);
							        map.put("sToken", sToken);
							        map.put("goods_ids", sGoodsIds);
							        // The reply travels in message 1, so the handler treats it like
							        // the first cart load.
							        handler.sendMessage(handler.obtainMessage(1, WebService .httpGet("oss", "Lct_HBS_Cart_List", map))); 
							} catch (Exception e){
							     e.printStackTrace();
					             handler.sendEmptyMessage(-1000);
						   	}
							}
						}).start();
				}
				break;
			case 2:
				// A cancelled picker leaves the current address and sAddress unchanged.
				if(resultCode == RESULT_OK){
					rl_cart_confirm_order_address.setVisibility(View.VISIBLE);
					tv_cart_confirm_order_address.setVisibility(View.GONE);
					// The picker's sAddressID becomes the addr_id sent with the order, and the
					// other extras fill the three labels.
					sAddress = data.getStringExtra("sAddressID");
					tv_cart_confirm_order_set_address_phone.setText("收件人：" + data.getStringExtra("sAddressName"));
					tv_cart_confirm_order_set_address_name.setText("电话："+data.getStringExtra("sAddressPhone"));
					tv_cart_confirm_order_set_address_address.setText("收货地址："+data.getStringExtra("sAddressAddr"));
					
				}
				break;
		} 
	}
	
	/**
	 * Serves the pull-to-refresh gesture. It waits one second off the UI thread, then starts a
	 * cart-list request whose reply comes through message 1.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(Void... params) {
	        try {
	            Thread.sleep(1000);
	        } catch (InterruptedException e) {
	        }
	    	Map<String , Object> map = new HashMap<String,Object>();
	    	map.put("sId", sId);
	    	map.put("sToken", sToken);
	    	map.put("goods_ids", sGoodsIds);
	    	// getJsonResult only starts its own thread and returns at once, so onPostExecute ends
	    	// the refresh before the reply arrives.
	    	getJsonResult(map,"Lct_HBS_Cart_List", 1,"cache_cart_list");
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	 // Call onRefreshComplete when the list has been refreshed.
	    	mPullRefreshListView.onRefreshComplete();
	    }
	}

}
