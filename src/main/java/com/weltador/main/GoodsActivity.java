/*
 * Shows a category's goods in a pull-to-refresh grid, loaded twelve at a time from a web service
 * by page number. The goods type, keywords and category id come from the launching intent's
 * extras. Each request runs on its own thread in getJsonResult and posts the raw reply to the
 * handler, which parses it into goodsList and creates or refreshes the one adapter on the main
 * thread. Pulling down resets the page to 1 so the reply replaces the list, and reaching the last
 * item moves to the next page so the reply is appended.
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
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.weltador.adapter.GoodsListAdapter;
import com.weltador.model.GoodsModel;
import com.weltador.service.GoodsService;
import com.weltador.service.WebService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 说明: 分类商品页面列表样式
 * </pre>
 * 
 */
public class GoodsActivity extends Activity {
	private PullToRefreshGridView mPullRefreshGridView;
	public GridView listView;
	private Button btn_cart, btn_message;
	private ImageView btn_back;
	private String sType, sKeyWords, sCate;
	/**
	 * Page number sent as iPageIndex and echoed back as the reply's arg1. It starts at 1, rises by
	 * one each time the last item shows, and a pull-down resets it to 1.
	 */
	private int pageindex;
	private TextView title_name;
	/**
	 * Set by getJsonResult before its request thread starts, so it is already set when the handler
	 * builds the adapter with it.
	 */
	File cache;
	private String display_result = "";
	public GoodsListAdapter myListAdapter;
	public Bundle doBundle;
	private Handler handler;

	/**
	 * The adapter is given this same instance and the handler changes it in place, so
	 * notifyDataSetChanged is enough to show new items.
	 */
	public List<GoodsModel> goodsList = new ArrayList<GoodsModel>();

	/**
	 * Reads the extras without a null check, so the intent must carry a bundle. The custom title
	 * must be requested before setContentView and filled after it.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_goods);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		doBundle = this.getIntent().getExtras();
		// 初始化
		pageindex = 1;
		sType = doBundle.getString("goods_type");
		sKeyWords = doBundle.getString("sKeywords");
		sCate = doBundle.getString("cate_id");

		myListAdapter = null;
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_goods);

		listView = mPullRefreshGridView.getRefreshableView();
		// 下拉刷新
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(GoodsActivity.this.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetDataTask().execute();
			}
		});
		// 上拉加载更多
		mPullRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Increments before building the request, so from page 1 the first scroll to the
				// end asks for page 2. That reply carries arg1 2 and is appended. The page still
				// advances if the request then fails.
				pageindex++;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("iPageItem", 12);// 每页显示12条
				map.put("iPageIndex", pageindex);
				map.put("sType", sType);
				map.put("sKeywords", sKeyWords);
				map.put("cate_id", sCate);
				getJsonResult(map, "Lct_HBS_getGoodsList", 1, "class_goods");
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GoodsModel goodsModel = (GoodsModel) parent.getItemAtPosition(position);
				Intent _intent = new Intent();
				_intent.setClass(getApplicationContext(), GoodsInfoActivity.class);
				_intent.putExtra("goods_id", "" + goodsModel.goods_id);
				_intent.putExtra("goods_type", "goods");
				startActivityForResult(_intent, 2);
			}
		});

		/**
		 * handler处理
		 */
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what is the doID given to getJsonResult, or 0 when the request threw; arg1 is
				// the requested page and obj the raw reply.
				display_result = (String) msg.obj;
				switch (msg.what) {
					case 1:
						try {
							JSONObject result = new JSONObject(display_result);
							// An R of "0" adds nothing and only redraws the current list; any
							// other R means V holds goods to parse.
							if (result.getString("R").equals("0")) {
								if (myListAdapter != null) {
									myListAdapter.notifyDataSetChanged();
								}
							} else {
								// Only a page-1 reply (first load or pull-down) clears the list
								// first. For example, twelve goods for page 1 and then twelve for
								// page 2 leave 24 items.
								if (msg.arg1 == 1) {
									goodsList.clear();
								}
								List<GoodsModel> _goodsList = GoodsService.getList(result.getString("V"));
								goodsList.addAll(_goodsList);
								_goodsList.clear();
								// 判断适配器是否已创建
								if (myListAdapter != null) {
									myListAdapter.notifyDataSetChanged();
								} else {
									// The adapter is built once, on the first reply with goods,
									// with the shared list and the cache directory; later replies
									// only notify it.
									myListAdapter = new GoodsListAdapter(getApplicationContext(), goodsList, R.layout.activity_list_goods, cache);
									listView.setAdapter(myListAdapter);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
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
		init();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		// Ends by issuing the page-1 request, so it must run after the handler is created in
		// onCreate.
		btn_back = (ImageView) findViewById(R.id.btn_bar_back);
		title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		btn_message = (Button) findViewById(R.id.btn_bar_message);
		btn_cart = (Button) findViewById(R.id.btn_bar_cart);

		btn_back.setVisibility(View.VISIBLE);
		btn_message.setVisibility(View.VISIBLE);
		btn_cart.setVisibility(View.VISIBLE);

		// 后退
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		title_name.setText("婚庆用品");

		// 购物车按钮
		btn_cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent _intent = new Intent();
				_intent.setClass(getApplicationContext(), CartActivity.class);
				startActivity(_intent);
			}
		});

		// 消息按钮
		btn_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent _intent = new Intent();
				_intent.setClass(getApplicationContext(), CartActivity.class);
				startActivity(_intent);
			}
		});

		// 设置下拉刷新文本
		ILoadingLayout startLabels = mPullRefreshGridView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉即可刷新...");
		startLabels.setRefreshingLabel("加载中...");
		startLabels.setReleaseLabel("释放即可刷新...");
		// 设置上拉加载文本
		ILoadingLayout endLabels = mPullRefreshGridView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉显示更多...");
		endLabels.setRefreshingLabel("加载中...");
		endLabels.setReleaseLabel("释放显示更多...");

		// 获取列表
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("iPageItem", 12);// 每页显示12条
		map.put("iPageIndex", pageindex);
		map.put("sType", sType);
		map.put("sKeywords", sKeyWords);
		map.put("cate_id", sCate);
		getJsonResult(map, "Lct_HBS_getGoodsList", 1, "class_goods");
	}

	/**
	 * WebService数据访问
	 * 
	 * @param map
	 * @param actName
	 * @param doID
	 *            handler返回处理ID
	 */
	private void getJsonResult(final Map<String, Object> map, final String actName, final int doID, final String cache_name) {
		// Creates the directory named cache_name under external storage if it is absent, then does
		// the HTTP call on a new thread. The reply is posted with what set to doID and arg1 set to
		// the map's iPageIndex, which must be an Integer. Any exception posts message 0, which
		// shows the failure toast.
		cache = new File(Environment.getExternalStorageDirectory(), cache_name);
		if (!cache.exists()) {
			cache.mkdirs();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.sendMessage(handler.obtainMessage(doID, (Integer) map.get("iPageIndex"), 0, WebService.httpGet("oss", actName, map)));
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * 线程类，获取异步数据并更新ListView列表
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Waits one second, resets the page to 1 and starts a page-1 request on its own thread, so
		 * it returns before the reply arrives.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// 获取列表
			Map<String, Object> map = new HashMap<String, Object>();
			pageindex = 1;
			map.put("iPageItem", 12);// 每页显示12条
			map.put("iPageIndex", pageindex);
			map.put("sType", sType);
			map.put("sKeywords", sKeyWords);
			map.put("cate_id", sCate);
			getJsonResult(map, "Lct_HBS_getGoodsList", 1, "class_goods");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread once the request has only been started. The grid is filled
			// later by the handler, which replaces the list with the page-1 reply.
			if (myListAdapter != null) {
				myListAdapter.notifyDataSetChanged();
			}
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshGridView.onRefreshComplete();
		}
	}
}
