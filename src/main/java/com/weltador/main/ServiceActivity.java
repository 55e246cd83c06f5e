/*
 * Lists service goods of two kinds, packages and cases, in a pull-to-refresh list that pages
 * through a remote goods-list call twelve items at a time. Each request is built from the current
 * type, page, keywords and category and sent on a worker thread by getJsonResult. The reply comes
 * back as a Message to the main-thread handler, which parses the JSON and fills whichever of the
 * two lists and adapters matches the shown type. The first load, a tab tap or a pull-down resets
 * to page 1 and replaces the rows, while reaching the last row requests the next page and appends.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltador.adapter.CaseListAdapter;
import com.weltador.adapter.PackageListAdapter;
import com.weltador.model.CaseModel;
import com.weltador.model.PackageModel;
import com.weltador.service.CaseService;
import com.weltador.service.PackageService;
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
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ServiceActivity extends Activity {
	
    /**
     * Tab labels that switch between the package and case lists; they are only assigned in init,
     * so listeners on them must be set after init runs.
     */
    public TextView tv_service_package,tv_service_case;
       
    
	//Lct_HBS_getGoodsList
	private String display_result="";
	
	private ImageView btn_back;
	private Button btn_message; 
	private Button btn_cart;
	private TextView title_name; 
	
    public ListView listView; 
	private PullToRefreshListView mPullRefreshListView;
	
	/**
	 * Starts at 1; tab taps and refreshes set it back to 1, and each time the last row shows it
	 * goes up by one before the next page is requested.
	 */
	private int pageindex;  //页码传参
	/**
	 * Receives every outcome on the main thread: what is the outcome (1 reply, 0 failed request),
	 * arg1 the page the reply belongs to, obj the reply text and the data's sType the type that
	 * was asked for.
	 */
	private Handler handler;
	/**
	 * Loading dialog created in init; the handler dismisses it on every message, whatever the
	 * outcome.
	 */
	public Dialog progressDialog;
	
	public PackageListAdapter packageListAdapter = null; 
	/**
	 * Backing list for packageListAdapter; the handler clears it whenever a case reply is shown,
	 * and clears caseList for a package reply, so only one of the two lists holds rows at a time.
	 */
	public List<PackageModel> packageList = new ArrayList<PackageModel>();
	public CaseListAdapter caseListAdapter = null; 
	public List<CaseModel> caseList = new ArrayList<CaseModel>();
	
	public Bundle doBundle;
	
	//查询参数
	private String sType;
	private String sKeyWords;
	private String sCate;
	
	/**
	 * Folder on external storage named after the current type, repointed by each getJsonResult
	 * call and handed to an adapter only when that adapter is built.
	 */
	File cache;
  
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView; the title layout is
		// then set on the window afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_service);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		doBundle = this.getIntent().getExtras();
		pageindex = 1;
		// The starting type decides both which list is requested first and which tab init
		// highlights.
		sType = doBundle.getString("goods_type");
		sKeyWords = doBundle.getString("sKeywords");
		sCate = doBundle.getString("cate_id");
		
		packageListAdapter = null; 
		caseListAdapter = null;
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_service);
		
		
		listView = mPullRefreshListView.getRefreshableView();
		
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Stamps the refresh header with the current date and time in abbreviated
						// form before the refresh task starts.
						String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						new GetDataTask().execute();
					}
				});
		
		
		//最后一个可视化
		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener(){
					public void onLastItemVisible() {
						// Moves to the next page before building the request, so replies for page
						// 2 or later carry arg1 above 1 and the handler appends rather than
						// replaces. For example, after the first page, scrolling to the end asks
						// for page 2, rows 13 to 24.
						pageindex++;
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("iPageItem", 12);
						map.put("iPageIndex", pageindex);
						map.put("sType", sType);
						map.put("sKeywords", sKeyWords);
						map.put("cate_id", sCate);
						getJsonResult(map,"Lct_HBS_getGoodsList",1,"service_"+sType);
					}
		});
		
		
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			   
			   public void onItemClick(AdapterView<?> listView,View view, int position, long id) {
					// The row type is chosen by sType, which matches the attached adapter once a
					// reply for that type has been shown; the detail screen gets the id as a
					// string plus the type.
					if (sType.equals("package")) {
						PackageModel packageModel = (PackageModel)listView.getItemAtPosition(position);
						Intent intent = new Intent();
			            intent.setClass(getApplicationContext(), ServiceInfoActivity.class);
			        	intent.putExtra("goods_id", ""+packageModel.goods_id);
			        	intent.putExtra("goods_type", "package");
				        startActivityForResult(intent,2);
					}else{
						CaseModel caseModel = (CaseModel)listView.getItemAtPosition(position);
						Intent intent = new Intent();
			            intent.setClass(getApplicationContext(), ServiceInfoActivity.class);
			        	intent.putExtra("goods_id", ""+caseModel.goods_id);
			        	intent.putExtra("goods_type", "case");
				        startActivityForResult(intent,2);
					}
			   }
	    }); 
		
		
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// On a failed request the message carries no obj, so this becomes null; only the
				// reply branch parses it.
				display_result = (String) msg.obj;
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				switch (msg.what) {
				   case -1000:
					   Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...",Toast.LENGTH_LONG).show();
				   break;
				   // Sent by the worker thread when the HTTP call or anything before sending the
				   // reply throws.
				   case 0:
					   Toast.makeText(getApplicationContext(), "请求失败，请重新请求...",Toast.LENGTH_LONG).show(); 
				   break;
				   case 1: 
					   try {
						   // display_result is this message's own reply, so overlapping requests
						   // each parse their own; a reply for a type no longer shown is dropped.
						   if (!sType.equals(msg.getData().getString("sType"))) {
							   break;
						   }
						   JSONObject jsonObj = new JSONObject(display_result);
						   // R is the outcome flag: "0" adds no rows and only redraws the current
						   // ones, anything else means V holds the rows to show.
						   String flag = jsonObj.getString("R");
						   if (sType.equals("package")) {
							   // Showing packages empties the case list and drops its adapter, so
							   // switching back to cases later builds a fresh adapter with that
							   // moment's cache folder.
							   caseList.clear();
							   if (caseListAdapter!=null) {
								   caseListAdapter.notifyDataSetChanged();
								}
							   caseListAdapter = null;
							   
							   if (flag.equals("0")) {
								  if (packageListAdapter!=null) {
									  packageListAdapter.notifyDataSetChanged();
								  }
							   }else{
								  // arg1 is the requested page: page 1 replaces the rows, later
								  // pages are appended. Example: a page-1 reply of 12 packages
								  // after 36 were shown leaves 12; a page-4 reply leaves 48.
								  if (msg.arg1==1) {
									   packageList.clear();
								  } 
								  List<PackageModel> _packageList = PackageService.getList( jsonObj.getString("V") );
								  packageList.addAll(_packageList);
								  // The parsed rows are already copied into packageList, so the
								  // temporary list can be emptied without affecting the display.
								  _packageList.clear();
								  if (packageListAdapter!=null) {
									  packageListAdapter.notifyDataSetChanged();
								  }else{
									  // The first package reply after the list was emptied builds
									  // the adapter and attaches it to the list view; later
									  // replies only notify it.
									  packageListAdapter = new PackageListAdapter(getApplicationContext(),packageList, R.layout.activity_list_package_ver,cache);
						        	  listView.setAdapter(packageListAdapter);
								  }
							   }
						   }
						   
						   if (sType.equals("case")) {
							   // Mirror of the package branch: package rows and adapter are
							   // dropped before case rows are shown.
							   packageList.clear();
							   if (packageListAdapter!=null) {
								   packageListAdapter.notifyDataSetChanged();
							   }
							   packageListAdapter = null;   
							   
							   if (flag.equals("0")){
								   if (caseListAdapter!=null) {
									   caseListAdapter.notifyDataSetChanged(); 
								   }
								   
							   }else{
								   if (msg.arg1==1) {
									   caseList.clear();
								   } 
								   List<CaseModel> _caseList = CaseService.getList(jsonObj.getString("V"));
								   caseList.addAll(_caseList);
								   _caseList.clear();
								   if (caseListAdapter!=null) {
									   caseListAdapter.notifyDataSetChanged(); 
								   }else{
									   caseListAdapter = new CaseListAdapter(getApplicationContext(),caseList, R.layout.activity_list_case,cache);
									   listView.setAdapter(caseListAdapter);
								   } 
							   }  
						   }
					   } catch (JSONException e1) {
						 e1.printStackTrace();
						 Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...",Toast.LENGTH_LONG).show();
					   } catch(Exception e2){
						 e2.printStackTrace();  
						 Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...",Toast.LENGTH_LONG).show();
					   }
				   break;
				   default:
				   break; 
				}
			}
		};
		// init must run after the handler exists, because its first request posts back to it, and
		// before the tab listeners, because it looks the tabs up.
		init();
		//套餐、案例切换
		tv_service_package.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// Resets both tabs to their unselected look, then marks the package tab as
						// selected.
						setDefIcon();
						Drawable draw_now = getResources().getDrawable(R.drawable.bbs_riji_sel);
						tv_service_package.setBackground(draw_now); 
						tv_service_package.setTextColor(Color.parseColor("#FFFFFF"));
						// A tab tap restarts from page 1 for the new type, so the handler replaces
						// the old type's rows once the reply arrives.
						progressDialog.show();
						pageindex = 1;
						sType = "package";
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("iPageItem", 12);
						map.put("iPageIndex", pageindex);
						map.put("sType", sType);
						map.put("sKeywords", sKeyWords);
						map.put("cate_id", sCate);
						getJsonResult(map,"Lct_HBS_getGoodsList",1,"service_"+sType);
					} 
		});
		
		tv_service_case.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						setDefIcon();
						Drawable draw_now = getResources().getDrawable(R.drawable.bbs_gushi_sel);
						tv_service_case.setBackground(draw_now);
						tv_service_case.setTextColor(Color.parseColor("#FFFFFF"));
						progressDialog.show();
						pageindex = 1;
						sType = "case";
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("iPageItem", 12);
						map.put("iPageIndex", pageindex);
						map.put("sType", sType);
						map.put("sKeywords", sKeyWords);
						map.put("cate_id", sCate);
						getJsonResult(map,"Lct_HBS_getGoodsList",1,"service_"+sType);
					} 
		});
	} 
	
	
	/**
	 * 设置默认ICON
	 */
	protected void setDefIcon() {
		// Both tabs get their unselected background and pink text; callers then repaint the chosen
		// one.
		Drawable draw_package = this.getResources().getDrawable(R.drawable.bbs_riji_nor);
	    Drawable draw_case = this.getResources().getDrawable(R.drawable.bbs_gushi_nor);
	    tv_service_package.setBackground(draw_package);
	    tv_service_case.setBackground(draw_case);
	    tv_service_package.setTextColor(Color.parseColor("#E83E68"));
	    tv_service_case.setTextColor(Color.parseColor("#E83E68"));
	}
	 

	/**
	 * Looks up the title bar and tab views, wires their actions and the pull labels, shows the
	 * loading dialog and fires the request for page 1 of the starting type.
	 */
	private void init(){  
	   
		btn_back = (ImageView)findViewById(R.id.btn_bar_back);
		title_name = (TextView)findViewById(R.id.tv_bar_title_name);
		btn_message = (Button)findViewById(R.id.btn_bar_message);
		btn_cart = (Button)findViewById(R.id.btn_bar_cart);
		
		btn_back.setVisibility(View.VISIBLE);
		btn_message.setVisibility(View.VISIBLE);
		btn_cart.setVisibility(View.VISIBLE);
		
		//设置返回
		btn_back.setOnClickListener(new OnClickListener(){
			@Override 
			public void onClick(View arg0) {
				finish();
			}
		});
		title_name.setText("婚庆服务");
	
		btn_cart.setOnClickListener(new OnClickListener(){
			@Override 
			public void onClick(View arg0) {
				Intent _intent = new Intent();
		   	 	_intent.setClass(getApplicationContext(), CartActivity.class);  
		   	 	startActivity(_intent);
			}
		});
		
		btn_message.setOnClickListener(new OnClickListener(){
			@Override 
			public void onClick(View arg0) {
				Intent _intent = new Intent();
		   	 	_intent.setClass(getApplicationContext(), CartActivity.class);  
		   	 	startActivity(_intent);
			}
		});
		
		// 设置上下拉提示文字
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉即可刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("加载中...");// 刷新时
		startLabels.setReleaseLabel("释放即可刷新...");// 下拉达到一定距离时，显示的提示

		// This proxy covers only the bottom end of the list, whose labels speak of loading more.
		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉显示更多...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("加载中...");// 刷新时
		endLabels.setReleaseLabel("释放显示更多...");// 上拉达到一定距离时，显示的提示
		
		tv_service_package = (TextView)findViewById(R.id.tv_service_package);
		tv_service_case = (TextView)findViewById(R.id.tv_service_case);
		
		//loading...控件
		progressDialog = LctUtil.createLoadingDialog(this, true);
		// The dialog stays up until the handler receives the first reply or failure.
		progressDialog.show();
		
		// Only a starting type of case changes the tab look here; otherwise the layout's own tab
		// look is kept.
		if ("case".equals(doBundle.getString("goods_type"))) {
			 setDefIcon();
			 Drawable draw_now = this.getResources().getDrawable(R.drawable.bbs_gushi_sel);
			 tv_service_case.setBackground(draw_now);
			 tv_service_case.setTextColor(Color.parseColor("#FFFFFF"));
		}
		
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("iPageItem", 12);
		map.put("iPageIndex", pageindex);
		map.put("sType", sType);
		map.put("sKeywords", sKeyWords);
		map.put("cate_id", sCate);
		getJsonResult(map,"Lct_HBS_getGoodsList",1,"service_"+sType);
		 
	}
	
	
	/**
	 * Sends one request on a new thread and posts the outcome to the handler with what set to doID
	 * and arg1 to the page in map; cache is repointed first, so it names the folder of the most
	 * recent request's type.
	 */
	private void getJsonResult(final Map<String,Object> map,final String actName,final int doID,String cache_name){
		cache = new File(Environment.getExternalStorageDirectory(), cache_name);
		if (!cache.exists()) {
			cache.mkdirs(); //在手机SD卡上创建文件夹 
		}
		
		//启动线程,获取返回结果
        new Thread(new Runnable(){
			public void run() {
				try {
					String reply=WebService.httpGet("oss",actName, map);
					Log.e("LCT_RESULT", reply);
					// iPageIndex must be an Integer in map for this cast; the requested type
					// travels in the message data so the handler can drop replies for a type no
					// longer shown.
					Message message = handler.obtainMessage(doID, (Integer) map.get("iPageIndex"), 0, reply);
					message.getData().putString("sType", (String) map.get("sType"));
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				} 
			} 
		}).start();
	}
	

	/**
	 * Handles a pull-down refresh: waits a second off the main thread, asks again for page 1 of
	 * the current type, then closes the refresh header.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// An interrupted wait is ignored and the request is still made.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				
			}
			
			Map<String,Object> map = new HashMap<String,Object>();
			// Resetting to page 1 makes the reply replace the rows, and later end-of-list loads
			// continue from page 2.
			pageindex = 1;
			map.put("iPageItem", 12);
			map.put("iPageIndex", pageindex);
			map.put("sType", sType);
			map.put("sKeywords", sKeyWords);
			map.put("cate_id", sCate);
			getJsonResult(map,"Lct_HBS_getGoodsList",1,"service_"+sType);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs once the request has been started, not when its reply arrives; the handler
			// fills the list later, so this only redraws the rows already held.
			if (sType.equals("case")) {
				if (caseListAdapter!=null) {
					caseListAdapter.notifyDataSetChanged(); 
				} 
			} 
			if (sType.equals("package")) {
				if (packageListAdapter!=null) {
					packageListAdapter.notifyDataSetChanged();
				}  
			}
			// Call onRefreshComplete when the list has been refreshed.
		    mPullRefreshListView.onRefreshComplete();
		}
	}
	
	 
}
