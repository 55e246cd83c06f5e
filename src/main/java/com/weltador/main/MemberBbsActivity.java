/*
 * Shows the signed-in member's articles in a pull-to-refresh list split across four tabs, each tab
 * sending its own category id (29 to 32) with the request. Every load builds the same parameter
 * map and passes it to getJsonResult: first start, tab tap, pull-down refresh and reaching the
 * last row all do this. getJsonResult runs the web call on a new thread and posts the reply to the
 * handler built in onCreate. On the main thread, the handler parses the JSON and either replaces
 * or extends myList, creating the adapter on the first reply that has rows. pageindex and cateId
 * are shared state: tab taps reset the page to 1 and set the category, and scrolling to the end
 * raises the page.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltador.access.WeltadorData;
import com.weltador.adapter.ArticleListAdapter;
import com.weltador.model.ArticleModel;
import com.weltador.service.ArticleService;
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
 * 描述：我的文章模块
 */
@SuppressLint("NewApi")
public class MemberBbsActivity extends Activity {

	/**
	 * Created when the activity object is built, with the activity as its argument; onCreate reads
	 * the member's sId and sToken from it before any request is made.
	 */
	private WeltadorData weltadorData = new WeltadorData(this);
	// 以下基本数据
	private ImageView btn_back; 				//返回按钮
	private TextView title_name; 				//标题文字
	private Button btn_next; 					//下一页按钮
	private Button btn_cart; 					//购物车按钮
	/**
	 * Shown before the first request and each tab request, and dismissed by the handler on any
	 * message; the last-row and pull-refresh paths never show it.
	 */
	public Dialog progressDialog; 				//加载loading动画
	public Bundle doBundle;

	private TextView tv_bbs_riji,tv_bbs_xinfu,tv_bbs_gushi,tv_bbs_gonglue;
	
	// 以下自定义变量
	File cache ;
	/**
	 * Read once in onCreate and sent with every request as the member identity.
	 */
	private String sId,sToken;				//会员身份	
	private Handler handler; 				//handler
	private PullToRefreshListView mPullRefreshListView; //listview
	public ListView listView; 				// listview
	public ArticleListAdapter myListAdapter; // list adapter
	/**
	 * The adapter is created over this same list object, so the handler changes it in place with
	 * clear and addAll and then notifies the adapter instead of replacing the list.
	 */
	public List<ArticleModel> myList = new ArrayList<ArticleModel>();
	// 分页与筛选
	private int pageindex;
	/**
	 * Category of the current tab; it travels back as msg.arg2 so the handler can drop replies
	 * meant for another tab.
	 */
	private int cateId;
	/**
	 * Set to an empty string in onCreate and never changed in this class, so every request sends
	 * an empty keyword.
	 */
	private String sKeyWords;
	/**
	 * Holds the obj of the last handled message: the response string for what = 1, and null for
	 * -1000 because sendEmptyMessage carries no obj.
	 */
	private String display_result = "";
	
	// 启动函数
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 自定义标题栏设置
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the custom title bar layout to be applied.
		setContentView(R.layout.fragment_bbs);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);

		// 显示loading动画
		progressDialog = LctUtil.createLoadingDialog(MemberBbsActivity.this, true);

		doBundle = getIntent().getExtras();
		sId = weltadorData.getToken("sId");
		sToken = weltadorData.getToken("sToken");
		// Page 1 and a null adapter mark a fresh list; the handler creates the adapter on the
		// first reply with rows.
		pageindex = 1;
		myListAdapter = null;
		
		// Starts on the same category the first tab sets, so the first load matches that tab.
		cateId = 29;
		sKeyWords = "";

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_bbs);

		// The inner ListView receives the adapter and the item click listener; the pull-to-refresh
		// wrapper only supplies the refresh and last-row events.
		listView = mPullRefreshListView.getRefreshableView();

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Formats the current time with date, time and abbreviated fields as the
						// last-updated label under the pull header, then GetDataTask reloads page
						// 1.
						String label = DateUtils.formatDateTime(getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

						// Do work to refresh the list here.
						new GetDataTask().execute();
					}
				});
		
		// Add an OnLastItemVisibleListener
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// The page number is raised before the request, so the request asks for a page
				// above 1 and the handler adds its rows after the ones already shown instead of
				// replacing them.
				pageindex++;
				// Same parameters as the tab requests, 12 rows per page, but it keeps the current
				// cateId so the next page of the shown tab is fetched.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", sId);
				map.put("sToken", sToken);
				map.put("article_id", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				// doID 1 routes the reply to the page-display case of the handler.
				getJsonResult(map, "Lct_HBS_myBbs", 1, "member_bbs");
			}
		});
		
		// Created without a Looper argument during onCreate, so it is bound to the main thread and
		// handleMessage may touch the list, adapter and dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				display_result = (String) msg.obj;

				// Every message closes the loading dialog, including the what = -1000 sent when a
				// request throws.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				switch (msg.what) {
				case -1000: // 程序自身错误

					// Shown for any exception in the request thread; the list keeps whatever rows
					// it had.
					Toast.makeText(getApplicationContext(), "\u54e6\u5662~~\uff01\u4eb2\uff0c\u4e0d\u597d\u610f\u601d\uff0c\u51fa\u9519\u4e86...",Toast.LENGTH_LONG).show();
					break;

				case 1: // 页面显示

					try {
						// display_result is the response this message carries, msg.arg1 the page
						// and msg.arg2 the tab it asked for; a reply for a tab no longer shown is
						// dropped.
						if (msg.arg2 != cateId) {
							break;
						}
						// A reply that is not valid JSON or lacks "R" or "V" throws, which is
						// printed and leaves the list as it was.
						JSONObject object = new JSONObject(display_result);
						// An "R" of "0" means no rows came back: page 1 empties the list, so the
						// last tab's rows go, and a later page keeps it.
						if (object.getString("R").equals("0")) {
							if (msg.arg1 == 1){
								myList.clear();
							}
							if (myListAdapter != null)  {
								myListAdapter.notifyDataSetChanged();
							}
						} else {
							
							if (msg.arg1 == 1){
								myList.clear(); // 数据清空
							}
							// The "V" value is parsed into models, which are copied into myList
							// before the temporary list is cleared. For example, a page 2 reply of
							// 12 rows after page 1's 12 leaves 24 rows.
							List<ArticleModel> _bbsList = ArticleService
									.getList(object.getString("V"));
							myList.addAll(_bbsList);
							_bbsList.clear();

							if (myListAdapter != null)  {
								myListAdapter.notifyDataSetChanged();
							} else {
								// The first reply with rows builds the adapter over myList with
								// the cache directory set by the latest getJsonResult call; later
								// replies only notify it.
								myListAdapter = new ArticleListAdapter(getApplicationContext(), myList,
										R.layout.activity_list_article, cache);
								listView.setAdapter(myListAdapter);
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}

			}
		};
		// init sends the first request, so it must run after handler is assigned; it also looks up
		// the tab views used by the listeners set below, so it must come before them.
		init();

		// listener
		
		// 日记
		tv_bbs_riji.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// All four tabs go back to their normal look first, so only the tapped tab ends up
				// with the selected background and white text.
				setDefIcon();
				Drawable draw_now=getResources().getDrawable(R.drawable.bbs_riji_sel);
				tv_bbs_riji.setBackground(draw_now);
				tv_bbs_riji.setTextColor(Color.parseColor("#FFFFFF"));
				
				// Tab taps show the loading dialog, which the handler dismisses when the reply or
				// an error arrives.
				progressDialog.show();
				Map<String, Object> map = new HashMap<String, Object>();
				// With page 1 the handler clears the old tab's rows when the reply comes. cateId
				// changes before the request, so replies still pending for the old tab are
				// dropped.
				pageindex = 1;
				cateId = 29;
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", sId);
				map.put("sToken", sToken);
				map.put("article_id", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				getJsonResult(map, "Lct_HBS_myBbs", 1, "member_bbs");
			}
			
		});
		
		// 幸福
		tv_bbs_xinfu.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				setDefIcon();
				Drawable draw_now=getResources().getDrawable(R.drawable.bbs_xingfu_sel);
				tv_bbs_xinfu.setBackground(draw_now);
				tv_bbs_xinfu.setTextColor(Color.parseColor("#FFFFFF"));
				
				progressDialog.show();
				Map<String, Object> map = new HashMap<String, Object>();
				pageindex = 1;
				// Same steps as the first tab, with category 30.
				cateId = 30;
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", sId);
				map.put("sToken", sToken);
				map.put("article_id", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				getJsonResult(map, "Lct_HBS_myBbs", 1, "member_bbs");
			}
		});
		
		// 攻略
		tv_bbs_gonglue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				setDefIcon();
				Drawable draw_now=getResources().getDrawable(R.drawable.bbs_xingfu_sel);
				tv_bbs_gonglue.setBackground(draw_now);
				tv_bbs_gonglue.setTextColor(Color.parseColor("#FFFFFF"));
				
				progressDialog.show();
				Map<String, Object> map = new HashMap<String, Object>();
				pageindex = 1;
				// Same steps as the first tab, with category 31.
				cateId = 31;
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", sId);
				map.put("sToken", sToken);
				map.put("article_id", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				getJsonResult(map, "Lct_HBS_myBbs", 1, "member_bbs");
			}
		});
		
		// 故事
		tv_bbs_gushi.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				setDefIcon();
				Drawable draw_now=getResources().getDrawable(R.drawable.bbs_gushi_sel);
				tv_bbs_gushi.setBackground(draw_now);
				tv_bbs_gushi.setTextColor(Color.parseColor("#FFFFFF"));
				
				progressDialog.show();
				Map<String, Object> map = new HashMap<String, Object>();
				pageindex = 1;
				// Same steps as the first tab, with category 32.
				cateId = 32;
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", sId);
				map.put("sToken", sToken);
				map.put("article_id", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				getJsonResult(map, "Lct_HBS_myBbs", 1, "member_bbs");
			}
		});
		
		// 点击文章打开详情
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The row model comes from the adapter. Its article_id goes to the detail screen
				// both as an extra and inside the page URL built on WebService.API_URL.
				ArticleModel article = (ArticleModel) adapterView.getItemAtPosition(position);
				
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), BbsDetailsActivity.class);
				intent.putExtra("article_id", article.article_id + "");
				intent.putExtra("sUrl",
						WebService.API_URL + "/index.php?app=phone&act=bbs_details&article_id="
								+ article.article_id);
				
				startActivityForResult(intent, 2);
			}
		});
		
	}

	// 初始界面设置
	private void init() {

		// 基本信息
		btn_back = (ImageView) findViewById(R.id.btn_bar_back);
		title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		btn_next = (Button) findViewById(R.id.btn_bar_next);
		btn_cart = (Button) findViewById(R.id.btn_bar_cart);
		
		// 页面标题设置
		btn_back.setVisibility(View.VISIBLE);
		title_name.setVisibility(View.VISIBLE);
		btn_next.setVisibility(View.GONE);
		btn_cart.setVisibility(View.GONE);
		title_name.setText(R.string.btn_me_article);

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// These lookups must happen before onCreate registers the tab click listeners.
		tv_bbs_riji = (TextView) findViewById(R.id.tv_bbs_riji);
		tv_bbs_xinfu = (TextView) findViewById(R.id.tv_bbs_xinfu);
		tv_bbs_gonglue = (TextView) findViewById(R.id.tv_bbs_gonglue);
		tv_bbs_gushi = (TextView) findViewById(R.id.tv_bbs_gushi);
		
		// The argument pair (true, false) addresses only the pull-down header and (false, true)
		// only the pull-up footer, so each gets its own labels.
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("\u4e0b\u62c9\u5373\u53ef\u5237\u65b0...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("\u52a0\u8f7d\u4e2d...");// 刷新时
		startLabels.setReleaseLabel("\u91ca\u653e\u5373\u53ef\u5237\u65b0...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("\u4e0a\u62c9\u663e\u793a\u66f4\u591a...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("\u52a0\u8f7d\u4e2d...");// 刷新时
		endLabels.setReleaseLabel("\u91ca\u653e\u663e\u793a\u66f4\u591a...");// 上拉达到一定距离时，显示的提示
		
		// First request, using the values onCreate set: page 1 and category 29, with the loading
		// dialog shown.
		progressDialog.show();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("iPageItem", 12);
		map.put("iPageIndex", pageindex);
		map.put("sId", sId);
		map.put("sToken", sToken);
		map.put("article_id",  "0");
		map.put("cate_id", cateId);
		map.put("sKeyWords", sKeyWords);
		getJsonResult(map, "Lct_HBS_myBbs", 1, "member_bbs");
		
		
	}
	
	
	/**
	 * Puts all four tabs back to an unselected background and the same pink text colour.
	 */
	private void setDefIcon(){
		
		Drawable draw_riji=getResources().getDrawable(R.drawable.bbs_riji_nor);
		Drawable draw_xinfu=getResources().getDrawable(R.drawable.bbs_xingfu_nor);
		Drawable draw_gonglue=getResources().getDrawable(R.drawable.bbs_xingfu_nor);
		Drawable draw_gushi=getResources().getDrawable(R.drawable.bbs_gushi_nor);
		tv_bbs_riji.setBackground(draw_riji);
		tv_bbs_xinfu.setBackground(draw_xinfu);
		tv_bbs_gonglue.setBackground(draw_gonglue);
		tv_bbs_gushi.setBackground(draw_gushi);
		
		tv_bbs_riji.setTextColor(Color.parseColor("#E83E68"));
		tv_bbs_xinfu.setTextColor(Color.parseColor("#E83E68"));
		tv_bbs_gonglue.setTextColor(Color.parseColor("#E83E68"));
		tv_bbs_gushi.setTextColor(Color.parseColor("#E83E68"));
	}

	//*:-------------------------------------------------private
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on a worker thread. After a one-second pause it resets to page 1 and starts the
		 * usual request, which runs on yet another thread, so this returns before the reply
		 * arrives.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// 稍作延迟后重新加载第一页
			try {
				// An interrupted pause is ignored and the reload goes ahead at once.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			Map<String, Object> map = new HashMap<String, Object>();
			pageindex = 1;
			map.put("iPageItem", 12);
			map.put("iPageIndex", pageindex);
			map.put("sId", sId);
			map.put("sToken", sToken);
			map.put("article_id",  "0");
			map.put("cate_id", cateId);
			map.put("sKeyWords", sKeyWords);
			getJsonResult(map, "Lct_HBS_myBbs", 1, "member_bbs");
			
			return null;
		}

		/**
		 * Runs on the main thread once the request thread has started, not when its reply has
		 * come; the handler fills the list later, and onRefreshComplete hides the refreshing
		 * header.
		 */
		@Override
		protected void onPostExecute(Void result) {

			if (myListAdapter != null) 
				myListAdapter.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
		}
	}
	

	/**
	 * 描述：多线程请求
	 * @param map of {key:values, ...} 
	 * @param actName
	 * @param doID
	 */
	private void getJsonResult(final Map<String, Object> map, 
							   final String actName,
							   final int doID,
							   final String cache_name) {

		// On every call this becomes a folder named cache_name at the root of external storage,
		// created along with any missing parents.
		cache = new File(Environment.getExternalStorageDirectory(), cache_name);
		if(!cache.exists()){cache.mkdirs();}
		
		// Each call starts its own thread, so overlapping requests can answer in any order; the
		// page and category carried in the message let the handler tell the replies apart.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The Integer casts rely on every caller putting iPageIndex and cate_id as int
				// values; obtainMessage stores them as arg1 and arg2.
				try {

					// The request is sent to the "oss" service with actName and the parameters in
					// map. The response, the page and the tab it asked for travel in the message,
					// so the handler reads this response.
					handler.sendMessage(handler.obtainMessage(doID, (Integer) map.get("iPageIndex"), (Integer) map.get("cate_id"), WebService.httpGet("oss", actName, map)));

				} catch (Exception e) {
					e.printStackTrace();
					// A failed request posts what = -1000, which shows the error toast.
					handler.sendEmptyMessage(-1000);
				}
			}
		}).start();
	}
	
}// class_end
