/*
 * Lists forum posts in a pull-to-refresh list, twelve per page, filtered by one of four category
 * tabs with ids 29 to 32. Each request runs on its own thread through getJsonResult and returns to
 * one main-thread Handler, with the page number in arg1 and the category in arg2. Page 1 replaces
 * the list, later pages append to it, and replies for a category no longer selected are dropped.
 * The tabs, pull-down refresh and reaching the last row each set the shared pageindex and cateId
 * before requesting. Tapping a row opens BbsDetailsActivity with the post id and its page URL.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

@SuppressLint("NewApi")
public class BbsFragment extends Fragment {
	/**
	 * Last response body taken from msg.obj.
	 */
	private String display_result = "";
	private PullToRefreshListView mPullRefreshListView;
	public Dialog progressDialog;
	public ListView listView;
	private Handler handler;
	public ArticleListAdapter myListAdapter;
	/**
	 * Created in the constructor and handed to the adapter, so the Handler edits this same list in
	 * place and only needs notifyDataSetChanged.
	 */
	public List<ArticleModel> myList;
	private TextView tv_bbs_riji,tv_bbs_xinfu,tv_bbs_gonglue,tv_bbs_gushi;
	/**
	 * pageindex is the page of the latest request. cateId is the selected category: it is sent as
	 * cate_id and compared with each reply's arg2.
	 */
	private int pageindex,cateId;
	private String sKeyWords;
	File cache;
	
	public BbsFragment(){
		myList = new ArrayList<ArticleModel>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   
            Bundle savedInstanceState) {  
        return inflater.inflate(R.layout.fragment_bbs,   
                container, false);   
    }  
	
	@SuppressLint("HandlerLeak")
	@Override  
	public void onActivityCreated(Bundle savedInstanceState) {  
		super.onActivityCreated(savedInstanceState);
		// Reset on every onActivityCreated, so a rebuilt view starts again at page 1 of category
		// 29, the same id the first tab sets.
		pageindex = 1;
		// Cleared so that the first successful reply builds a new adapter for the newly found
		// listView.
		myListAdapter = null;
		cateId = 29;
		sKeyWords = "";
		mPullRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.pull_refresh_list_bbs);
		listView = mPullRefreshListView.getRefreshableView(); // 获得原始的listView
		// 上下拉刷新事件
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Time and date of this refresh, shown as the last-updated text in the pull
				// header.
				String label = DateUtils.formatDateTime(getActivity(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// 更新本地更新的时间显示
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 获取数据并且刷新界面
				new GetDataTask().execute();
				}
			});
		// Each time the last row becomes visible, the next page of the current category is
		// requested. For example, after page 1 this asks for page 2, which the Handler appends
		// because its arg1 is not 1.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				pageindex++;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				getJsonResult(map, "Lct_HBS_Bbs_List", 1, "class_bbs");
				}
			});
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				display_result = (String) msg.obj;
				// If the fragment is no longer attached, the reply is ignored before any UI or
				// getActivity use.
				if (getActivity() == null) return;
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				 switch(msg.what){
				    // Code sent by getJsonResult when the request throws.
				    case -1000:
				    	Toast.makeText(getActivity(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
				    	break;
				    case 1:
				    	JSONObject jsonResult;
				    	try {
					    	// A reply for a category no longer shown is dropped.
					    	if(msg.arg2 != cateId){
					    		break;
					    	}
					    	jsonResult = new JSONObject(display_result);
							if(jsonResult.getString("R").equals("0")){
								// No rows on page 1 empties the list, so the last category's posts go.
								if(msg.arg1 == 1){
									myList.clear();
								}
								if(myListAdapter != null){
									myListAdapter.notifyDataSetChanged();
								}
							}else{
								if(msg.arg1 == 1){
									myList.clear();
								}
								// addAll copies the references, so clearing _bbsList afterwards
								// leaves myList intact.
								List<ArticleModel> _bbsList = ArticleService.getList(jsonResult.getString("V"));
								myList.addAll(_bbsList);
								_bbsList.clear();
								if(myListAdapter != null){
					            	myListAdapter.notifyDataSetChanged();
					            }else{
								    // Built only on the first successful reply; later replies
								    // reuse it through notifyDataSetChanged.
								    myListAdapter = new ArticleListAdapter(getActivity(), myList, R.layout.activity_list_article,cache); // 创建适配器  
					                listView.setAdapter(myListAdapter); // 设置适配器  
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
		// Must come after the Handler is set, because init's request replies to it, and before the
		// tab listeners, because init looks up the tab views.
		init();
		
		/** 日记 */
		tv_bbs_riji.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// All four tabs are reset to the unselected look first, then only the tapped one
				// is highlighted.
				setDefIcon();
				Drawable draw_now = getResources().getDrawable(R.drawable.bbs_riji_sel);
				tv_bbs_riji.setBackground(draw_now);
				tv_bbs_riji.setTextColor(Color.parseColor("#FFFFFF"));
				progressDialog.show();
				Map<String, Object> map = new HashMap<String, Object>();
				// Page 1 makes the reply replace the list. cateId changes before the request, so
				// any reply still pending for the old category fails the arg2 check.
				pageindex = 1;
				cateId = 29;
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				getJsonResult(map, "Lct_HBS_Bbs_List", 1, "class_bbs");
			}
		});
		/** 幸福 */
		tv_bbs_xinfu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setDefIcon();
				Drawable draw_now = getResources().getDrawable(R.drawable.bbs_xingfu_sel);
				tv_bbs_xinfu.setBackground(draw_now);
				tv_bbs_xinfu.setTextColor(Color.parseColor("#FFFFFF"));
				progressDialog.show();
				Map<String, Object> map = new HashMap<String, Object>();
				pageindex = 1;
				cateId = 30;
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				getJsonResult(map, "Lct_HBS_Bbs_List", 1, "class_bbs");
			}
		});
		/**	攻略*/
		tv_bbs_gonglue.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setDefIcon();
				Drawable draw_now = getResources().getDrawable(R.drawable.bbs_xingfu_sel);
				tv_bbs_gonglue.setBackground(draw_now);
				tv_bbs_gonglue.setTextColor(Color.parseColor("#FFFFFF"));
				progressDialog.show();
				Map<String, Object> map = new HashMap<String, Object>();
				pageindex = 1;
				cateId = 31;
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				getJsonResult(map, "Lct_HBS_Bbs_List", 1, "class_bbs");
			}
		});
		
		/* 故事 */
		tv_bbs_gushi.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setDefIcon();
				Drawable draw_now = getResources().getDrawable(R.drawable.bbs_gushi_sel);
				tv_bbs_gushi.setBackground(draw_now);
				tv_bbs_gushi.setTextColor(Color.parseColor("#FFFFFF"));
				progressDialog.show();
				Map<String, Object> map = new HashMap<String, Object>();
				pageindex = 1;
				cateId = 32;
				map.put("iPageItem", 12);
				map.put("iPageIndex", pageindex);
				map.put("sId", "0");
				map.put("cate_id", cateId);
				map.put("sKeyWords", sKeyWords);
				getJsonResult(map, "Lct_HBS_Bbs_List", 1, "class_bbs");
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// 点击项时
            	ArticleModel article = (ArticleModel)parent.getItemAtPosition(position); 
            	Intent intent = new Intent();
    			intent.setClass(getActivity(), BbsDetailsActivity.class);
    			intent.putExtra("article_id",""+article.article_id);			
    			// BbsDetailsActivity reads both extras: article_id for its header request and sUrl
    			// for the WebView body.
    			intent.putExtra("sUrl",WebService.API_URL+"/index.php?app=phone&act=bbs_details&article_id="+article.article_id);
    			startActivityForResult(intent,2);
            }
           });
		}
	
	/**
	 * 下拉刷新调用方法
	 * */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Waits one second before requesting; an interruption only cuts the wait short.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Map<String, Object> map = new HashMap<String, Object>();
			pageindex = 1;
			map.put("iPageItem", 12);
			map.put("iPageIndex", pageindex);
			map.put("sId", "0");
			map.put("cate_id", cateId);
			map.put("sKeyWords", sKeyWords);
			getJsonResult(map, "Lct_HBS_Bbs_List", 1, "class_bbs");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(myListAdapter != null){
            	myListAdapter.notifyDataSetChanged();
            }
			// 停止动画
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	
	private void init(){
		tv_bbs_riji = (TextView) getActivity().findViewById(R.id.tv_bbs_riji);
		tv_bbs_xinfu = (TextView) getActivity().findViewById(R.id.tv_bbs_xinfu);
		tv_bbs_gonglue = (TextView) getActivity().findViewById(R.id.tv_bbs_gonglue);
		tv_bbs_gushi = (TextView) getActivity().findViewById(R.id.tv_bbs_gushi);
		
		// (true, false) selects the pull-down header labels, and (false, true) selects the pull-up
		// footer labels.
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);  
        startLabels.setPullLabel("下拉即可刷新...");// 刚下拉时，显示的提示  
        startLabels.setRefreshingLabel("加载中...");// 刷新时  
        startLabels.setReleaseLabel("释放即可刷新...");// 下拉达到一定距离时，显示的提示  
        
        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);  
        endLabels.setPullLabel("上拉显示更多...");// 刚上拉时，显示的提示  
        endLabels.setRefreshingLabel("加载中...");// 刷新时  
        endLabels.setReleaseLabel("释放显示更多...");// 上拉达到一定距离时，显示的提示  
		// Created and shown before the first request, because the Handler dismisses it when the
		// reply arrives.
		progressDialog = LctUtil.createLoadingDialog(getActivity(), true);
		progressDialog.show();
        Map<String, Object> map = new HashMap<String, Object>();
		map.put("iPageItem", 12);
		map.put("iPageIndex", pageindex);
		map.put("sId", "0");
		map.put("cate_id", cateId);
		map.put("sKeyWords", sKeyWords);
		getJsonResult(map, "Lct_HBS_Bbs_List", 1, "class_bbs");
	}
	
	/**
	 * Puts all four tabs back to their unselected drawables and text color.
	 */
	private void setDefIcon(){
		Drawable draw_riji = getResources().getDrawable(R.drawable.bbs_riji_nor);
        Drawable draw_xinfu = getResources().getDrawable(R.drawable.bbs_xingfu_nor);
        Drawable draw_gonglue = getResources().getDrawable(R.drawable.bbs_xingfu_nor);
        Drawable draw_gushi = getResources().getDrawable(R.drawable.bbs_gushi_nor);
        tv_bbs_riji.setBackground(draw_riji);
        tv_bbs_xinfu.setBackground(draw_xinfu);
        tv_bbs_gonglue.setBackground(draw_gonglue);
        tv_bbs_gushi.setBackground(draw_gushi);
        tv_bbs_riji.setTextColor(Color.parseColor("#E83E68"));
        tv_bbs_xinfu.setTextColor(Color.parseColor("#E83E68"));
        tv_bbs_gonglue.setTextColor(Color.parseColor("#E83E68"));
        tv_bbs_gushi.setTextColor(Color.parseColor("#E83E68"));
	}
	
	/**
	 * 获得服务器返回结果
	 * @param1 map
	 * @param2 actName
	 * @param3 doID
	 * @param4 cache_name
	 * */
	private void getJsonResult(final Map<String, Object> map,final String actName,final int doID,final String cache_name){
		// Shows no dialog itself; the tab clicks and init show one, while paging and refresh do
		// not.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// The response, the page and the category it asked for travel in the message,
					// so the handler parses each response as the page it is.
					String result = WebService.httpGet("oss", actName, map);
					Log.v("LCT_RESULT", result);
					// arg1 and arg2 come from the boxed iPageIndex and cate_id values in the map,
					// so each reply carries the page and category it was requested for.
					handler.sendMessage(handler.obtainMessage(doID, (Integer) map.get("iPageIndex"), (Integer) map.get("cate_id"), result));
				} catch (Exception e) {
					e.printStackTrace();
					// The failure code matches case -1000 in the Handler; the message carries no
					// body.
					handler.sendEmptyMessage(-1000);
				}
			}
		}).start();
	}
}
