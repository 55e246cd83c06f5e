/*
 * Runs one combined search over goods, packages, cases and stores and shows each group in its own
 * section. Pressing send or Enter in the keyword box starts a background web request; the worker
 * stores the raw reply in display_result and posts message 1, and the handler rebuilds the four
 * lists from the "V" object, hiding groups with no items. The last submitted keywords stay in
 * searchKeywords, so the count labels open the full category screens with the same query, while
 * tapping a row opens that item's detail screen. Pull-to-refresh runs only a timed task that ends
 * the refresh indicator.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.weltador.adapter.PackageListAdapter;
import com.weltador.adapter.StoreListAdapter;
import com.weltador.model.PackageModel;
import com.weltador.model.StoreModel;
import com.weltador.service.PackageService;
import com.weltador.service.StoreService;
import com.weltador.service.WebService;
import com.weltador.utils.MyListView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity{
	
	// 搜索结果显示对象
	public PackageListAdapter packageAdapter;	// 套餐列表适配器
	/**
	 * Each adapter is reset to null on every accepted reply and replaced only when its group has
	 * items; for an empty group the list view keeps its old adapter but is hidden.
	 */
	public PackageListAdapter goodsAdapter;		// 商品列表适配器
	public PackageListAdapter caseAdapter;		// 案例列表适配器
	public StoreListAdapter storeAdapter;		// 店铺列表适配器

	// 数据显示列表
	private MyListView packageListView;			// 套餐列表
	private MyListView goodsListView;			// 商品列表
	private MyListView caseListView;			// 案例列表
	private MyListView storeListView;			// 店铺列表
	
	private Handler handler;
	/**
	 * Written by the worker thread and read by the handler when message 1 arrives.
	 */
	private String display_result	= "";	// 数据结果
	
	// 缓存目录
	File cache;
	
	PullToRefreshScrollView mPullRefreshScrollView; // 下拉刷新
	ScrollView mScrollView;                         // 滚动条
	
	private TextView tv_search_count_package;			// 搜索：套餐
	private TextView tv_search_count_goods;				// 搜索：商品
	private TextView tv_search_count_case;				// 搜索：案例
	private TextView tv_search_count_store;				// 搜索：店铺
	
	private EditText et_search_bar_keywords;
	
	/**
	 * Updated only when a search is submitted, not as the user types, so the count labels reuse
	 * the submitted query even if the box text has changed since.
	 */
	private String searchKeywords = "";
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 去除原生标题
		setContentView(R.layout.activity_search);
		
		// 注册自定义标题栏
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_search);
		
		Init();
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_search);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		
		/**
		 * 主线程中处理搜索结果
		 */
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				/* 初处理信息并转换格式 */
				switch (msg.what) {
				case 1:
					try {
						JSONObject jsonResult = new JSONObject(display_result);
						// When R is "0" nothing changes and no message is shown, so the results of
						// the previous search stay on screen.
						if(!jsonResult.getString("R").equals("0")){
							// 列表容器
							LinearLayout ll_search_goods_list = (LinearLayout) findViewById(R.id.ll_search_goods_list);
							LinearLayout ll_search_package_list = (LinearLayout) findViewById(R.id.ll_search_package_list);
							LinearLayout ll_search_case_list = (LinearLayout) findViewById(R.id.ll_search_case_list);
							LinearLayout ll_search_store_list = (LinearLayout) findViewById(R.id.ll_search_store_list);
							
							// 商品数据解析
							goodsAdapter = null;
							// Groups are parsed in the order goods, packages, cases, stores; if a
							// key such as V.goods.item is missing, getJSONObject throws and the
							// remaining groups are left as they were, while earlier groups are
							// already updated.
							List<PackageModel> goodsList = PackageService.getList(jsonResult.getJSONObject("V").getJSONObject("goods").getJSONArray("item").toString());
							if(goodsList.size()>0){
								ll_search_goods_list.setVisibility(View.VISIBLE);
								// The server's count is shown as given, e.g. a count of "120"
								// appears as the number 120 in the label; the store label below
								// uses a different unit word.
								tv_search_count_goods.setText("搜索更多相关商品   约 "+jsonResult.getJSONObject("V").getJSONObject("goods").getString("count")+" 条");
								goodsAdapter		= new PackageListAdapter(SearchActivity.this, goodsList, R.layout.activity_list_package, null);
								goodsListView.setAdapter(goodsAdapter);
							}else{
								ll_search_goods_list.setVisibility(View.GONE);
							}
							
							// 套餐数据解析
							packageAdapter = null;
							List<PackageModel> packageList = PackageService.getList(jsonResult.getJSONObject("V").getJSONObject("package").getJSONArray("item").toString());
							if(packageList.size()>0){
								ll_search_package_list.setVisibility(View.VISIBLE);
								tv_search_count_package.setText("搜索更多相关套餐   约 "+jsonResult.getJSONObject("V").getJSONObject("package").getString("count")+" 条");
								packageAdapter		= new PackageListAdapter(SearchActivity.this, packageList, R.layout.activity_list_package, null);
								packageListView.setAdapter(packageAdapter);
							}else{
								ll_search_package_list.setVisibility(View.GONE);
							}
							
							// 案例数据解析
							caseAdapter = null;
							List<PackageModel> caseList = PackageService.getList(jsonResult.getJSONObject("V").getJSONObject("case").getJSONArray("item").toString());
							if(caseList.size()>0){
								ll_search_case_list.setVisibility(View.VISIBLE);
								tv_search_count_case.setText("搜索更多相关案例   约 "+jsonResult.getJSONObject("V").getJSONObject("case").getString("count")+" 条");
								caseAdapter		= new PackageListAdapter(SearchActivity.this, caseList, R.layout.activity_list_package, null);
								caseListView.setAdapter(caseAdapter);
							}else{
								ll_search_case_list.setVisibility(View.GONE);
							}
							
							// 店铺数据解析
							storeAdapter = null;
							List<StoreModel> storeList = StoreService.getList(jsonResult.getJSONObject("V").getJSONObject("store").getJSONArray("item").toString(), 1);
							if(storeList.size()>0){
								ll_search_store_list.setVisibility(View.VISIBLE);
								tv_search_count_store.setText("搜索更多相关店铺   约 "+jsonResult.getJSONObject("V").getJSONObject("store").getString("count")+" 家");
								storeAdapter		= new StoreListAdapter(SearchActivity.this, storeList, R.layout.activity_list_store_ver, 1, null);
								storeListView.setAdapter(storeAdapter);
							}else{
								ll_search_store_list.setVisibility(View.GONE);
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					}catch(Exception e){
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					}
					break;
				case 0:
					Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
					break;
				// Id -1000 gets the generic error toast; the request code in this class posts only
				// 1 or 0.
				case -1000:
					Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
	}
	
	private void Init(){

		// 搜索窗口
		final TextView tv_search_bar_demo = (TextView)findViewById(R.id.et_search_bar_demo); 			// 伪搜索框
		// 隐藏伪搜索框
		tv_search_bar_demo.setVisibility(View.GONE);
		// 显示真实搜索框
		et_search_bar_keywords = (EditText)findViewById(R.id.et_search_bar_keywords);
		// The placeholder text view is hidden and the real box is enabled and focused, so typing
		// starts here at once.
		et_search_bar_keywords.setVisibility(View.VISIBLE);
		et_search_bar_keywords.setEnabled(true);
		et_search_bar_keywords.requestFocus();
		// 搜索结果监听
		et_search_bar_keywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionid, KeyEvent event) {
				// A hardware Enter key also triggers a search, and the key action is not checked.
				if (actionid == EditorInfo.IME_ACTION_SEND || (event!=null&&event.getKeyCode()== KeyEvent.KEYCODE_ENTER)) {
					// 默认检索
					searchKeywords = et_search_bar_keywords.getText().toString();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sKeywords", searchKeywords);
					// An empty box is not checked, so a request is still sent with sKeywords set
					// to "".
					getJsonResult(map, "Lct_HBS_SearchAll", 1, "search_all_list");
				}
				// Returning false does not consume the action, so the system's default handling
				// for it still runs.
				return false;
			}
		});
		
		
		tv_search_count_package   = (TextView)findViewById(R.id.tv_search_count_package);   // 搜索套餐结果
		tv_search_count_goods  = (TextView)findViewById(R.id.tv_search_count_goods);  // 搜索商品结果
		tv_search_count_case   = (TextView)findViewById(R.id.tv_search_count_case);   // 搜索案例结果
		tv_search_count_store   = (TextView)findViewById(R.id.tv_search_count_store);   // 搜索店铺结果
		
		// The package and case labels both open ServiceActivity with cate_id "2" and differ only
		// in goods_type; goods opens GoodsActivity with "1" and stores open StoreActivity with
		// "0".
		tv_search_count_package.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent();
				intent.setClass(SearchActivity.this, ServiceActivity.class);
				intent.putExtra("cate_id", "2");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "package");
				intent.putExtra("sKeywords", searchKeywords);
				
				startActivityForResult(intent,1);
			}
		});
		tv_search_count_goods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent();
				intent.setClass(SearchActivity.this, GoodsActivity.class);
				intent.putExtra("cate_id", "1");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "material");
				intent.putExtra("sKeywords", searchKeywords);
				
				startActivityForResult(intent,1);
			}
		});
		tv_search_count_case.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent();
				intent.setClass(SearchActivity.this, ServiceActivity.class);
				intent.putExtra("cate_id", "2");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "case");
				intent.putExtra("sKeywords", searchKeywords);
				
				startActivityForResult(intent,1);
			}
		});
		tv_search_count_store.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent();
				intent.setClass(SearchActivity.this, StoreActivity.class);
				intent.putExtra("cate_id", "0");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "store");
				intent.putExtra("iRecommend", "");
				intent.putExtra("sKeywords", searchKeywords);
				
				startActivityForResult(intent,1);
			}
		});
		
		// 列表模式设置
		packageListView = (MyListView)findViewById(R.id.lv_package_list_search);
		goodsListView = (MyListView)findViewById(R.id.lv_goods_list_search);
		caseListView = (MyListView)findViewById(R.id.lv_case_list_search);
		storeListView = (MyListView)findViewById(R.id.lv_store_list_search);
		
		// 套餐详情（点击进入详情）
		packageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        public void onItemClick(AdapterView<?> parent,View view, int position, long id) {  
	        	// The cast assumes this list's adapter holds PackageModel items, which is true of
	        	// the PackageListAdapter set by the handler.
	        	PackageModel item = (PackageModel)parent.getItemAtPosition(position);

	        	final Intent intent = new Intent();
				intent.setClass(SearchActivity.this, ServiceInfoActivity.class);
				// Concatenating with "" turns goods_id into a String whatever its field type, so
				// detail screens always receive a string extra.
				intent.putExtra("goods_id", ""+item.goods_id);
				intent.putExtra("goods_type", "package");
				startActivityForResult(intent,2);
	        }
		});
		// 商品详情（点击进入详情）
		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        public void onItemClick(AdapterView<?> parent,View view, int position, long id) {  
	        	PackageModel item = (PackageModel)parent.getItemAtPosition(position);

	        	final Intent intent = new Intent();
				intent.setClass(SearchActivity.this, GoodsInfoActivity.class);
				intent.putExtra("goods_id", ""+item.goods_id);
				intent.putExtra("goods_type", "material");
				startActivityForResult(intent,2);
	        }
		});
		// 案例详情（点击进入详情）
		caseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        public void onItemClick(AdapterView<?> parent,View view, int position, long id) {  
	        	PackageModel item = (PackageModel)parent.getItemAtPosition(position);

	        	final Intent intent = new Intent();
				intent.setClass(SearchActivity.this, ServiceInfoActivity.class);
				intent.putExtra("goods_id", ""+item.goods_id);
				intent.putExtra("goods_type", "case");
				startActivityForResult(intent,2);
	        }
		});
		// 店铺详情（点击进入详情）
		storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        public void onItemClick(AdapterView<?> parent,View view, int position, long id) {  
	        	StoreModel item = (StoreModel)parent.getItemAtPosition(position);

	        	final Intent intent = new Intent();
				intent.setClass(SearchActivity.this, StoreInfoActivity.class);
				// Each value is converted with ""+, so a null field arrives as the text "null"
				// rather than as a missing extra.
				intent.putExtra("store_id", ""+item.store_id);
				intent.putExtra("store_name", ""+item.store_name);
				intent.putExtra("store_logo", ""+item.store_logo);
				intent.putExtra("get_info", "get");
				startActivityForResult(intent,2);
	        }
		});
		// 购物车
    	final Button titleBarCart = (Button) findViewById(R.id.btn_search_bar_cart);
		titleBarCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Intent _intent = new Intent();
				_intent.setClass(SearchActivity.this, CartActivity.class);
				startActivityForResult(_intent,2);
			}
		});
	}
	
	/**
	 * 封装搜索请求
	 * @param map
	 * @param actName 动作名称
	 * @param doID handler消息编号
	 * @param cache_name 缓存名称
	 */
	private void getJsonResult(final Map<String, Object> map, final String actName, final int doID, final String cache_name){
		// A directory named by cache_name, for example "search_all_list", is created under
		// external storage; the request starts whether or not creation succeeds.
		cache = new File(Environment.getExternalStorageDirectory(),cache_name);
		if(!cache.exists()){
			cache.mkdirs();
		}
		// Unlike the registration screen, no progress dialog is shown, so results simply appear
		// when the handler fills the lists.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					display_result	= WebService.httpGet("oss", actName, map);
					handler.sendEmptyMessage(doID);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception is reported as message 0, which only shows the retry toast and
					// leaves the current lists in place.
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
		
	}
	
	/**
	 * 下拉刷新异步类
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Simulates a background job.
			try {
				// Waits about three seconds; an interruption is ignored, and null is returned in
				// both cases.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Runs on the main thread after the wait and only ends the pull indicator; the search
			// is not sent again and the lists are unchanged.
			mPullRefreshScrollView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}
}
