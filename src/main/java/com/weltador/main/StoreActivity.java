/*
 * Shows a paged list of stores fetched from a web service: pulling down reloads page 1, and
 * reaching the last row requests the next page. Tapping a store opens StoreInfoActivity with that
 * store's fields as extras. Each request runs on its own thread in getJsonResult. That thread
 * posts the response, the doID and the requested page to the main-thread handler. The handler
 * parses the JSON, replaces or extends storeList, and then creates or notifies the one adapter.
 * onCreate must build the handler before init() sends the first request, because the request
 * thread posts to it, and init creates the progressDialog that handleMessage dismisses.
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
import com.weltador.adapter.StoreListAdapter;
import com.weltador.model.StoreModel;
import com.weltador.service.StoreService;
import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class StoreActivity extends Activity
{
	/**
	 * Sent as iPageIndex: starts at 1, goes up on each last-item event, and GetDataTask sets it
	 * back to 1.
	 */
	private int pageindex;		//分页页码
	/**
	 * Set only to "" in onCreate, so every request from this screen sends an empty sId.
	 */
	private String sId;			//分类-父级ID
	private String sCate;		//分类-自己ID
	private String iRecommend;	//推荐
	private String sKeyWords;   //搜索关键字
	
	private ImageView btn_back;
	private TextView title_name;
	private Button btn_next;
	private Button btn_cart;
	
	public Bundle doBundle;
	public StoreListAdapter storeListAdapter = null;
	public ListView listView;
    private  PullToRefreshListView mPullRefreshListView;
	/**
	 * Last response text, copied from msg.obj in handleMessage; it is null after a failed request,
	 * because that message carries no obj.
	 */
	private String display_result = "";
	private Handler handler;
	public Dialog progressDialog;
	public List<StoreModel> storeList = new ArrayList<StoreModel>();  //产品列表数据源
	/**
	 * Directory under external storage, reassigned by every getJsonResult call and handed to the
	 * adapter when the adapter is first created.
	 */
	File cache;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_store);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		// The launching intent must carry extras: sKeywords, cate_id and iRecommend are read once
		// here and then sent unchanged in every request map.
		doBundle = this.getIntent().getExtras();
		pageindex = 1;  //第1页
		sId = "";       //根目录
		sKeyWords = doBundle.getString("sKeywords");//搜索关键字
		sCate =  doBundle.getString("cate_id");  //分类ID
		iRecommend =  doBundle.getString("iRecommend");  //推荐
		storeListAdapter = null;    
	    mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_store);
	    
	    listView = mPullRefreshListView.getRefreshableView();
        
	    // 点击刷新
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Abbreviated date and time, shown under the pull header as the last refresh time.
            	String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                
                // Do work to refresh the list here.
                new GetDataTask().execute();
            }
        });
	    
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			public void onLastItemVisible() {
				// The page number goes up before the request is sent. The handler clears the list
				// only for a response to page 1, so pages after the first are appended.
				pageindex++;
	    		
	    		Map<String, Object> map = new HashMap<String, Object>();
			    // Same page size of 12 as the requests in init and GetDataTask, so pages line up
			    // when appended.
			    map.put("iPageItem", 12);
			    map.put("iPageIndex", pageindex);
			    map.put("sId", sId);
			    map.put("cate_id", sCate);
			    map.put("sKeywords", sKeyWords);
			    map.put("iRecommend", iRecommend);
			    // doID 1 selects the list-parsing branch of handleMessage, and "store_list" names
			    // the cache directory.
			    getJsonResult(map,"Lct_HBS_StoreList",1,"store_list");			
			}
        });
        
	    //ListView点击事件
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter holds StoreModel objects; each field below is concatenated with ""
				// to make a String, so a null field arrives as the text "null".
				StoreModel store = (StoreModel) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), StoreInfoActivity.class);
				intent.putExtra("store_id", "" + store.store_id);
				intent.putExtra("store_name", "" + store.store_name);
				intent.putExtra("store_logo", "" + store.store_logo);
				intent.putExtra("store_goods", "" + store.goods);
				intent.putExtra("store_package", "" + store.package_count);
				intent.putExtra("store_case", "" + store.case_count);
				intent.putExtra("store_collect", "" + store.collects);
				
				intent.putExtra("region_name", "" + store.region_name);
				intent.putExtra("address", "" + store.address);
				// An empty get_info makes StoreInfoActivity show these extras instead of fetching
				// the store, because its Init only fetches when get_info is "get".
				intent.putExtra("get_info", "");

				startActivityForResult(intent, 2);
			}
		});
	    
		// Created on the main thread, so handleMessage runs there and may touch views. msg.what is
		// the doID given to getJsonResult, or 0 when the request threw; msg.obj is the response and
		// msg.arg1 the page it asked for.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				display_result = (String) msg.obj;
				// Safe to dereference: init creates the dialog before the first request is sent;
				// the isShowing check covers paging and refreshes, which never show it.
				if (progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				switch (msg.what){
					case -1000:
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
						break;
					case 0:
						Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
						break;
					case 1:
						try{
							JSONObject jobj = new JSONObject(display_result);
							// An R of "0" leaves storeList as it was and only redraws it; any
							// other R means rows are in V.
							if(jobj.getString("R").equals("0")){
								if(storeListAdapter != null){
									storeListAdapter.notifyDataSetChanged();
								}
							}else{
								// A page index of 1 covers both the first load and a pull refresh.
								if(msg.arg1 == 1){
									storeList.clear();
								}
								
								List<StoreModel> _storeList = StoreService.getList(jobj.getString("V"),1);
								storeList.addAll(_storeList);
								// addAll has already copied the element references into storeList,
								// so clearing the temporary list leaves storeList intact.
								_storeList.clear();
								
								if(storeListAdapter != null){
									storeListAdapter.notifyDataSetChanged();
								}else{
									// Built once, with storeList itself as its data, so later
									// changes to storeList only need notifyDataSetChanged.
									storeListAdapter = new StoreListAdapter(getApplicationContext(),
											storeList,
											R.layout.activity_list_store_ver,1,cache);
									listView.setAdapter(storeListAdapter);
								}
							}
						}catch(JSONException e){
							e.printStackTrace();
						}catch (Exception e){
							e.printStackTrace();
						}
						break;
				}
			}
		};
		// Runs after the handler exists, because init immediately starts a request that posts to
		// it.
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		// These views come from the custom title bar layout set in onCreate.
		btn_back = (ImageView)findViewById(R.id.btn_bar_back);
		title_name = (TextView)findViewById(R.id.tv_bar_title_name);
		btn_next = (Button)findViewById(R.id.btn_bar_next);
		btn_cart = (Button)findViewById(R.id.btn_bar_cart);
		btn_back.setVisibility(View.VISIBLE);
		title_name.setVisibility(View.VISIBLE);
		btn_next.setVisibility(View.GONE);
		btn_cart.setVisibility(View.GONE);
		
		title_name.setText(R.string.txt_menu_store);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		 // 下拉
         ILoadingLayout startLabels = mPullRefreshListView
                 .getLoadingLayoutProxy(true, false);
         startLabels.setPullLabel("下拉即可刷新...");// 刚下拉时，显示的提示
         startLabels.setRefreshingLabel("加载中...");// 刷新时
         startLabels.setReleaseLabel("释放即可刷新...");// 下拉达到一定距离时，显示的提示

     	 // 上拉
         ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(
                 false, true);
         endLabels.setPullLabel("上拉显示更多...");// 刚上拉时，显示的提示
         endLabels.setRefreshingLabel("加载中...");// 刷新时
         endLabels.setReleaseLabel("释放显示更多..."); // 上拉达到一定距离时，显示的提示
		// Shown only for this first load; later requests leave it hidden.
		progressDialog = LctUtil.createLoadingDialog(this, true);
		progressDialog.show();

		Map<String, Object> map = new HashMap<String, Object>();
	    map.put("iPageItem", 12);
	    map.put("iPageIndex", pageindex);
	    map.put("sId", sId);
	    map.put("sKeywords", sKeyWords);
	    map.put("cate_id", sCate);
	    map.put("iRecommend", iRecommend);
	    // First request for page 1; its response clears the still-empty list and creates the
	    // adapter.
	    getJsonResult(map,"Lct_HBS_StoreList",1,"store_list");		
	}

	/* 取得Json格式的查询结果 */
	private void getJsonResult(final Map<String, Object> map, final String actName, final int doID, final String cache_name)
	{
		// Only "store_list" is passed in this class, so every call points at the same directory
		// and creates it if it is missing.
		cache = new File(Environment.getExternalStorageDirectory(), cache_name);
		if (!cache.exists())
		{
			cache.mkdirs();
		}
		// A new thread for each call; results reach the UI only through the handler message.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The response and the page it asked for go to handleMessage in the message.
					handler.sendMessage(handler.obtainMessage(doID, (Integer) map.get("iPageIndex"), 0, WebService.httpGet("oss", actName, map)));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any failure, including a parse or network exception inside httpGet, ends up
					// as what 0, which shows the retry toast.
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * Pull-to-refresh job: doInBackground waits, resets the page and starts a request on yet
	 * another thread without waiting for it. onPostExecute then stops the animation, and the new
	 * rows arrive later through the handler.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            // Simulates a background job.
            try {
                // The one-second pause keeps the refresh indicator visible before it is closed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            
            //重新查询
            Map<String, Object> map = new HashMap<String, Object>();
            // Reset so that the next last-item event asks for page 2.
            pageindex = 1;
    	    map.put("iPageItem", 12);
    	    map.put("iPageIndex", pageindex);
    	    map.put("sId", sId);
    	    map.put("sKeywords", sKeyWords);
    	    map.put("cate_id", sCate);
    	    map.put("iRecommend", iRecommend);
    	    getJsonResult(map,"Lct_HBS_StoreList",1,"store_list");		
            return null;
        }

        protected void onPostExecute(Void result) {
        	// This redraws the current data only; the reloaded page replaces it when its message
        	// is handled.
        	if(storeListAdapter != null){
				storeListAdapter.notifyDataSetChanged();
			}
        	// Without this call the pull header would keep spinning.
        	mPullRefreshListView.onRefreshComplete();
        }
    }

}
