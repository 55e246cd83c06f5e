/*
 * Shows the signed-in user's favourites in a pull-to-refresh list, split into five type tabs:
 * goods, package, case, store and article. Each load builds a parameter map and passes it to
 * getJsonResult, which calls WebService.httpGet on a new thread and posts the response to handler
 * with the page and type it asked for. On the main thread, handler parses the reply and either
 * replaces or appends to collectList, then refreshes the adapter, creating it on the first reply
 * that has items. Tab clicks, pull-down, scrolling to the end and the initial load all share
 * sType, pageindex and collectList. Tapping a row opens a detail screen chosen by the row's type.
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
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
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
import com.weltador.access.WeltadorData;
import com.weltador.adapter.CollectAdapter;
import com.weltador.model.CollectModel;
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
 * Keeps one list for all five tabs; a tab switch reuses collectList and the adapter, and the list
 * is cleared only when page 1 of the new type arrives.
 */
public class CollectActivity extends Activity {		
	private ImageView btn_back;
	private TextView title_name,tv_collect_tab_goods,tv_collect_tab_package,tv_collect_tab_case,
			tv_collect_tab_store,tv_collect_tab_article;
	private Button btn_next,btn_cart;	
	private WeltadorData weltadorData = new WeltadorData(this);
	public Bundle doBundle;
	/**
	 * The raw response the handler is parsing; each message carries its own response in msg.obj,
	 * so overlapping requests do not overwrite each other's.
	 */
	private String display_result = "",sId,sToken,sType;
	public ListView listView;
	public Dialog progressDialog;
	private PullToRefreshListView mPullRefreshListView;		
	private Handler handler;
	File cache;
	/**
	 * The adapter is built on this same list instance, so it is changed in place with clear and
	 * addAll and never reassigned; a new list would leave the adapter showing the old one.
	 */
	public List<CollectModel> collectList = new ArrayList<CollectModel>();
	/**
	 * Stays null until the first reply that has items, and is created only once after that.
	 */
	public CollectAdapter collectAdapter;
	/**
	 * 1 means the first page. Tab clicks, pull-down and the initial load reset it to 1, and
	 * reaching the last row increments it. A reply is judged by the page it asked for (msg.arg1).
	 */
	private int pageindex;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView or Android throws. setFeatureInt
		// then installs title_bar, whose views Init looks up.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_collect);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_bar);	
        
        // Created before any request, because getJsonResult shows this dialog and handler
        // dismisses it.
        progressDialog =  LctUtil.createLoadingDialog(this, false);
        doBundle = getIntent().getExtras();           	        
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_collect);        
        
        
        //加载数据 
        listView = mPullRefreshListView.getRefreshableView(); 
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// The label is the current time with date and abbreviated names. It is shown as
            	// the last-updated text in the pull header.
            	String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
            	refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                new GetDataTask().execute();
            }
        });
        
        mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
        	@Override
        	public void onLastItemVisible() {
        		// pageindex goes up before the request and the handler never lowers it. If page 3
        		// comes back with R "0", the next scroll to the end asks for page 4.
        		pageindex++;
        		Map<String, Object> map = new HashMap<String, Object>();   		
            	// Asks for 12 items per page; the same size is sent on every request.
            	map.put("iPageItem", 12);         
        		map.put("iPageIndex", pageindex);
        		map.put("sId", sId);
        		map.put("sToken", sToken);
        		map.put("sType", sType);
        		map.put("sKeywords", "");
        		// doID 1 routes the reply to the handler's case 1, which appends rather than
        		// replaces when the page asked for is above 1.
        		getJsonResult(map,"Lct_HBS_getUserFavorite",1,"collect_list");
        	}
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				 @Override
				 public void onItemClick(AdapterView<?> parent, View view, int position,long id) { 
					 // Reading the row through parent, not collectList.get(position), lets the
					 // ListView's own adapter account for any header rows the pull-to-refresh view
					 // adds.
					 CollectModel _collect = (CollectModel) parent.getItemAtPosition(position);
					 
					 // Each type opens its own screen with request code 2. The types are distinct
					 // strings, so at most one branch matches, and an unknown type opens nothing.
					 if("goods".equals(_collect.type)){
						Intent intent = new Intent();		        
				        intent.setClass(getApplicationContext(), GoodsInfoActivity.class);		        
				        // The item id is joined to "" so it travels as a String extra.
				        intent.putExtra("goods_id",""+_collect.item_id);
				        intent.putExtra("goods_type", "goods");
				        startActivityForResult(intent, 2);
					 }
					 // Package and case both open ServiceInfoActivity and differ only in the
					 // goods_type extra.
					 if("package".equals(_collect.type)){
							Intent intent = new Intent();		        
					        intent.setClass(getApplicationContext(), ServiceInfoActivity.class);		        
					        intent.putExtra("goods_id",""+_collect.item_id);
					        intent.putExtra("goods_type", "package");
					        startActivityForResult(intent, 2);
					 }
					 if("case".equals(_collect.type)){
							Intent intent = new Intent();		        
					        intent.setClass(getApplicationContext(), ServiceInfoActivity.class);		        
					        intent.putExtra("goods_id",""+_collect.item_id);
					        intent.putExtra("goods_type", "case");
					        startActivityForResult(intent, 2);
					 }
					 if("store".equals(_collect.type)){
							Intent intent = new Intent();		        
					        intent.setClass(getApplicationContext(), StoreInfoActivity.class);		        
					        // Store rows pass store_id plus a get_info extra of "get" in place of
					        // a type.
					        intent.putExtra("store_id",""+_collect.item_id);
					        intent.putExtra("get_info", "get");
					        startActivityForResult(intent, 2);
					 }
					 if("article".equals(_collect.type)){
							Intent intent = new Intent();		        
					        intent.setClass(getApplicationContext(), BbsDetailsActivity.class);		        
					        intent.putExtra("article_id",""+_collect.item_id);						        
					        // Article rows send both the bare id and a full page URL built on
					        // WebService.API_URL.
					        intent.putExtra("sUrl", WebService.API_URL +"/index.php?app=phone&act=bbs_details&article_id="+_collect.item_id );
					        startActivityForResult(intent, 2);
					 }
						
				}				
			}); 

      // Created on the main thread without a Looper argument, so it is bound to the main looper.
      // All list and view changes in handleMessage therefore run on the UI thread.
      handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				display_result = (String) msg.obj;
				
				// The dialog is dismissed for every message, including replies that the type check
				// below drops.
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				
				JSONObject jsonObject;		
				
				switch(msg.what){
	    		case 1:
	    			try {	    					
	    				// A reply for a type no longer shown is dropped.
	    				if(!sType.equals(msg.getData().getString("sType"))){	break;	}
	    				jsonObject = new JSONObject(display_result);
	    				// For a list reply, R "0" means no items: page 1 empties collectList and a
	    				// later page, such as one past the end, leaves it unchanged. Any other R
	    				// means V holds the items.
	    				if (jsonObject.getString("R").equals("0")) {	    						
	    					// msg.arg1 is the page this reply asked for, not the current
	    					// pageindex, so a late page-1 reply still clears.
	    					if(msg.arg1==1){	collectList.clear();	}
	    					if(collectAdapter!=null){
	    						collectAdapter.notifyDataSetChanged();
	    					}
	    				}
	    				else{
									// Page 1 replaces the list and later pages append to it. For
									// example, a tab click gives 12 rows, and one scroll to the
									// end adds page 2's 12 rows for 24.
									if(msg.arg1==1){	collectList.clear();	}
									List<CollectModel> _collectList = MemberService.parseJSON_CollectModels(jsonObject.getString("V"));
									collectList.addAll(_collectList);
									// addAll has already copied the references into collectList,
									// so clearing the parsed list does not remove the rows just
									// added.
									_collectList.clear();
									if(collectAdapter!=null){
			    						collectAdapter.notifyDataSetChanged();
			    					}else{
										// If the first reply for the screen is R "0", no adapter
										// exists yet and the list stays blank until a reply with
										// items arrives.
										collectAdapter = new CollectAdapter(
												getApplicationContext(), 
												collectList,
												R.layout.activity_list_collect,
												cache);										
										listView.setAdapter(collectAdapter);						
									}
	    				}	    					
	    					
	    			} catch (JSONException e) {
	    						e.printStackTrace();
	    					}
	    			catch(Exception e){
	    				e.printStackTrace();
	    			}
	    			
	    			break;
	    		
	    		// Both branches show V as a toast. Any R other than "0" also returns RESULT_OK to
	    		// the caller and closes the screen.
	    		case 2:
	    			try {	    					
	    				jsonObject = new JSONObject(display_result);
	    				
	    				if(jsonObject.getString("R").equals("0")){        			
	    					Toast.makeText(getApplicationContext(),jsonObject.getString("V"),
	    							Toast.LENGTH_LONG).show();
	    				}
	    				else{
	    					Toast.makeText(getApplicationContext(),jsonObject.getString("V"),
	    							Toast.LENGTH_LONG).show();
	    					
	    					Intent nIntent = new Intent();	    				 	    			
	        				setResult(RESULT_OK, nIntent);  
	        				finish(); 	    					
	    				}	    					
	    					
	    			} catch (JSONException e) {
	    						e.printStackTrace();
	    					}
	    			catch(Exception e){
	    				e.printStackTrace();
	    			}
	    			
	    			break;
	  
				// Shows a fixed error toast. A message with what 0, which the request thread sends
				// on failure, matches no case, so its only effect is the dialog dismissal above.
				case -1000:
					Toast.makeText(getApplicationContext(),
							"哦噢~~！亲，不好意思，出错了...",
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
      // Init uses progressDialog and mPullRefreshListView, so both must be set above. It also
      // starts the first request, whose reply goes through handler and listView, so it runs last.
      Init();
    }    
    
    /**
     * Reads the stored sId and sToken, sets up the title bar, pull labels and tab listeners, and
     * then requests page 1 of the starting type. That request must come last because its reply
     * uses everything set above.
     */
    private void Init(){
    	sId = weltadorData.getToken("sId");
    	sToken = weltadorData.getToken("sToken");
    	// Starting type, which the request at the end of this method sends and the handler checks
    	// replies against.
    	sType = "goods";
    	
    	btn_back = (ImageView)findViewById(R.id.btn_bar_back);	   
	    title_name = (TextView)findViewById(R.id.tv_bar_title_name);
		btn_next = (Button)findViewById(R.id.btn_bar_next);
	    btn_cart = (Button)findViewById(R.id.btn_bar_cart);	  
	    // The title bar here shows only the back button and the title.
	    btn_back.setVisibility(View.VISIBLE);
	    title_name.setVisibility(View.VISIBLE);
	    btn_next.setVisibility(View.GONE);
	    btn_cart.setVisibility(View.GONE);
	    title_name.setText(R.string.btn_me_collect);
	    
	    btn_back.setOnClickListener(new OnClickListener() {						
				@Override
				public void onClick(View v) {
					finish();							
				}
			});

	    // The (true, false) proxy sets the labels for the pull-down header, and the (false, true)
	    // proxy below sets them for the pull-up footer.
	    ILoadingLayout startLabels = mPullRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉即可刷新...");
        startLabels.setRefreshingLabel("加载中...");
        startLabels.setReleaseLabel("释放即可刷新...");
        
        ILoadingLayout endLabels = mPullRefreshListView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉显示更多...");
        endLabels.setRefreshingLabel("加载中...");
        endLabels.setReleaseLabel("释放显示更多...");
        
        tv_collect_tab_goods = (TextView)findViewById(R.id.tv_collect_tab_goods);
        tv_collect_tab_package = (TextView)findViewById(R.id.tv_collect_tab_package);
        tv_collect_tab_case = (TextView)findViewById(R.id.tv_collect_tab_case);
        tv_collect_tab_store = (TextView)findViewById(R.id.tv_collect_tab_store);
        tv_collect_tab_article = (TextView)findViewById(R.id.tv_collect_tab_article);
        
        // Every tab click highlights its tab, sets sType, resets pageindex to 1 and asks for page
        // 1. sType must change before the request, because both the map and the handler's type
        // check read it.
        tv_collect_tab_goods.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// "l", "c" and "r" pick the left, centre or right selected background; goods is
				// leftmost and article rightmost.
				setDefIcon("l",tv_collect_tab_goods);
				sType = "goods";		
				
				Map<String, Object> map = new HashMap<String, Object>();   		
				pageindex=1;
            	map.put("iPageItem", 12);         
        		map.put("iPageIndex", pageindex);
        		map.put("sId", sId);
        		map.put("sToken", sToken);
        		map.put("sType", sType);
        		map.put("sKeywords", "");
        		getJsonResult(map,"Lct_HBS_getUserFavorite",1,"collect_list");
			}        	
        });
        
        tv_collect_tab_package.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setDefIcon("c",tv_collect_tab_package);	
				sType = "package";	
				
				Map<String, Object> map = new HashMap<String, Object>();   		
				pageindex=1;
            	map.put("iPageItem", 12);         
        		map.put("iPageIndex", pageindex);
        		map.put("sId", sId);
        		map.put("sToken", sToken);
        		map.put("sType", sType);
        		map.put("sKeywords", "");
        		getJsonResult(map,"Lct_HBS_getUserFavorite",1,"collect_list");
			}        	
        });
        
        tv_collect_tab_case.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setDefIcon("c",tv_collect_tab_case);
				sType = "case";
				
				Map<String, Object> map = new HashMap<String, Object>();   		
				pageindex=1;
            	map.put("iPageItem", 12);         
        		map.put("iPageIndex", pageindex);
        		map.put("sId", sId);
        		map.put("sToken", sToken);
        		map.put("sType", sType);
        		map.put("sKeywords", "");
        		getJsonResult(map,"Lct_HBS_getUserFavorite",1,"collect_list");
			}        	
        });
        
        tv_collect_tab_store.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setDefIcon("c",tv_collect_tab_store);
				sType = "store";
				
				Map<String, Object> map = new HashMap<String, Object>();   		
				pageindex=1;
            	map.put("iPageItem", 12);         
        		map.put("iPageIndex", pageindex);
        		map.put("sId", sId);
        		map.put("sToken", sToken);
        		map.put("sType", sType);
        		map.put("sKeywords", "");
        		getJsonResult(map,"Lct_HBS_getUserFavorite",1,"collect_list");
			}        	
        });
        
        tv_collect_tab_article.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setDefIcon("r",tv_collect_tab_article);
				sType = "article";
				
				Map<String, Object> map = new HashMap<String, Object>();   		
				pageindex=1;
            	map.put("iPageItem", 12);         
        		map.put("iPageIndex", pageindex);
        		map.put("sId", sId);
        		map.put("sToken", sToken);
        		map.put("sType", sType);
        		map.put("sKeywords", "");
        		getJsonResult(map,"Lct_HBS_getUserFavorite",1,"collect_list");
			}        	
        });
        
        Map<String, Object> map = new HashMap<String, Object>();   		
		// First load of the starting type, sent with the same parameters a tab click uses.
		pageindex=1;
		map.put("iPageItem", 12);         
		map.put("iPageIndex", pageindex);
        map.put("sId", sId);
        map.put("sToken", sToken);
        map.put("sType", sType);
        map.put("sKeywords", "");
        getJsonResult(map,"Lct_HBS_getUserFavorite",1,"collect_list");
    }
    
    @SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setDefIcon(String draw,TextView tView){
    	Drawable draw_left_nor,draw_center_nor,draw_right_nor;
    	Drawable draw_left_now,draw_center_now,draw_right_now;
    	draw_left_nor = getResources().getDrawable(R.drawable.bbs_riji_nor); 
    	draw_center_nor = getResources().getDrawable(R.drawable.bbs_xingfu_nor); 
    	draw_right_nor = getResources().getDrawable(R.drawable.bbs_gushi_nor); 
    	draw_left_now = getResources().getDrawable(R.drawable.bbs_riji_sel); 
    	draw_center_now = getResources().getDrawable(R.drawable.bbs_xingfu_sel); 
    	draw_right_now = getResources().getDrawable(R.drawable.bbs_gushi_sel); 
    	
    	tv_collect_tab_goods.setBackground(draw_left_nor);
    	tv_collect_tab_package.setBackground(draw_center_nor);
    	tv_collect_tab_case.setBackground(draw_center_nor);
    	tv_collect_tab_store.setBackground(draw_center_nor);
    	tv_collect_tab_article.setBackground(draw_right_nor);
    	
    	tv_collect_tab_goods.setTextColor(Color.parseColor("#FF5165"));
    	tv_collect_tab_package.setTextColor(Color.parseColor("#FF5165"));
    	tv_collect_tab_case.setTextColor(Color.parseColor("#FF5165"));
    	tv_collect_tab_store.setTextColor(Color.parseColor("#FF5165"));
    	tv_collect_tab_article.setTextColor(Color.parseColor("#FF5165"));
    	
    	if("l".equals(draw)){
    		tView.setBackground(draw_left_now);
    	}
    	else if("c".equals(draw)){
    		tView.setBackground(draw_center_now);
    	}
    	else if("r".equals(draw)){
    		tView.setBackground(draw_right_now);
    	}
    	tView.setTextColor(Color.parseColor("#FFFFFF"));
    }
    
    private void getJsonResult(final Map<String, Object> map, final String  actName,final int doID,final String cache_name){
		// The dialog is shown once even when requests overlap, and the first reply to arrive
		// dismisses it for all of them.
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
		// Each call starts a new thread. Nothing cancels earlier ones, so replies can arrive in
		// any order, which is why the handler checks the type and page that travel with each
		// message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The blocking network call runs off the main thread. The response, the page
					// and the type asked for travel in the message, so the handler reads this
					// request's completed response.
					Message message = handler.obtainMessage(doID, (Integer) map.get("iPageIndex"), 0, WebService.httpGet("oss", actName, map));//获取返回数据JSON
					// getData creates the message's Bundle when it is first called, so putString
					// always has a Bundle to write to.
					message.getData().putString("sType", (String) map.get("sType"));
					handler.sendMessage(message);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// Sent on any exception from the request, including a failed httpGet.
					handler.sendEmptyMessage(0);	
				}
			}
		}).start();
	}
    
    /**
     * Pull-down refresh. doInBackground only waits; onPostExecute starts the request on the main
     * thread, since getJsonResult shows the dialog, and ends the refresh spinner before the reply
     * arrives. The handler updates the list later.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Short delay before reloading the first page.
            try {
                // Holds the refresh spinner for 1000 ms on the background thread before the
                // request starts.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
    		// Runs on the main thread. It reloads page 1 of whichever tab is current, so a
    		// pull-down never changes tabs.
    		Map<String, Object> map = new HashMap<String, Object>();   		
			pageindex=1;
			map.put("iPageItem", 12);         
			map.put("iPageIndex", pageindex);
            map.put("sId", sId);
            map.put("sToken", sToken);
            map.put("sType", sType);
            map.put("sKeywords", "");
			getJsonResult(map,"Lct_HBS_getUserFavorite",1,"collect_list");        		
        	// This redraws the current rows right away; the fresh page replaces them later, when
        	// the handler receives the reply.
        	if(collectAdapter!=null){
				collectAdapter.notifyDataSetChanged();
			}
            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();
        }
    }
}
