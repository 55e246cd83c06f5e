/*
 * Shows one store's header (logo, name, address and counts) above a tab area whose tabs swap
 * fragments. If get_info is "get", the header comes from a one-row web request: getJsonResult
 * stores the text in display_result and then sends message 1. Otherwise it comes from the caller's
 * extras, via message 2. The main-thread handler fills the header views, so Init looks them up
 * before starting either thread. The default goods tab and every tab click go through
 * changeFragment, which empties the back stack first so only one tab fragment is added at a time.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;
import com.weltador.utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class StoreInfoActivity extends Activity
{
	private ImageView btn_back;
	private TextView title_name;	//页头
	/**
	 * Caller's extras: store_id is used by every tab and request; the other keys are read only
	 * when get_info is not "get".
	 */
	public Bundle doBundle;
	
	//Fragment切换
	FragmentManager fgManager;
	/**
	 * Each tab field is replaced by a new fragment on every click of that tab.
	 */
	private Fragment goodsFragment;
	private Fragment packageFragment;
	private Fragment caseFragment;
	private Fragment webFragment;
	
	private Handler handler;
	/**
	 * Written on the worker thread in getJsonResult before message 1 is posted, and read by case 1
	 * of handleMessage.
	 */
	private String display_result = "";
	File cache;
	private ImageView store_logo;
	private TextView store_name;
	private TextView store_address;
	private TextView store_goods;
	private TextView store_package;
	private TextView store_case;
	private TextView store_collects;
	public Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_store_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		doBundle = this.getIntent().getExtras();
		
		//取得Fragment管理器
		fgManager = getFragmentManager();
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// The dialog is created in Init before either thread starts; the isShowing guard
				// covers the extras path, which never shows it.
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				switch (msg.what)
				{
					case -1000:
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
						break;
					case 0:
						Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
						break;
					case 1:
						try
						{
							JSONObject jobj = new JSONObject(display_result);
							if (jobj.getString("R").equals("0"))
							{
								Util.toastMessage(StoreInfoActivity.this,"当前店铺不存在或已关闭。");
							}
							else{
								// Only the first row of V is read, which matches the one-item
								// request built in Init.
								JSONObject jsonRow = jobj.getJSONArray("V").getJSONObject(0);
								ImageLoader.getInstance().displayImage(jsonRow.getString("store_logo"), store_logo);
								store_name.setText(jsonRow.getString("store_name"));
								store_address.setText(jsonRow.getString("address"));
								store_goods.setText("商品 " + jsonRow.getString("goods"));
								store_package.setText("套餐 " + jsonRow.getString("package_count"));
								store_case.setText("案例 " + jsonRow.getString("case_count"));
								store_collects.setText("粉丝 " + jsonRow.getString("collects"));
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
						}
						break;
					case 2:
						// The extras' keys differ from the JSON's (store_goods for goods,
						// store_collect for collects) because StoreActivity names them that way
						// when it fills the intent.
						ImageLoader.getInstance().displayImage(doBundle.getString("store_logo"), store_logo);
						store_name.setText(doBundle.getString("store_name"));
						store_address.setText(doBundle.getString("address"));
						store_goods.setText("商品 " + doBundle.getString("store_goods"));
						store_package.setText("套餐 " + doBundle.getString("store_package"));
						store_case.setText("案例 " + doBundle.getString("store_case"));
						store_collects.setText("粉丝 " + doBundle.getString("store_collect"));
						break;
				}
			}
		};
		Init();

	}
	
	/**
	 * 初始化
	 */
	private void Init(){
		btn_back = (ImageView)findViewById(R.id.btn_bar_back);
		title_name = (TextView)findViewById(R.id.tv_bar_title_name);
		btn_back.setVisibility(View.VISIBLE);
		title_name.setVisibility(View.VISIBLE);
		title_name.setText(R.string.txt_menu_store_info);

		// Header views are found here, before the thread that posts message 1 or 2 starts.
		store_logo =  (ImageView)findViewById(R.id.iv_store_details_logo);
		store_name =  (TextView)findViewById(R.id.tv_store_details_name);
		store_address =  (TextView)findViewById(R.id.tv_store_details_address);
		
		store_goods = (TextView)findViewById(R.id.tv_store_details_goods_count);
		store_package = (TextView)findViewById(R.id.tv_store_details_package_count);
		store_case = (TextView)findViewById(R.id.tv_store_details_case_count);
		store_collects = (TextView)findViewById(R.id.tv_store_details_collect_count);

		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
        //角标点击切换
        LinearLayout ll_store_tab_item_box = (LinearLayout)this.findViewById(R.id.ll_store_tab_item_box);
        // Every child of the tab box gets this listener, and both the listener and resetTab cast
        // children to TextView, so the box must hold only TextViews.
        for (int i=0;i<ll_store_tab_item_box.getChildCount();i++){
        	ll_store_tab_item_box.getChildAt(i).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				// The tag names the tab; a child whose tag text is empty ignores clicks.
    				if(view.getTag().toString().length() > 0){
    					resetTab();
    					TextView tabview = (TextView)view;
    					tabview.setTextColor(Color.parseColor("#FF5165"));
						tabview.setBackgroundResource(R.drawable.title_bg);
						//设置参数包
						Bundle bundle = new Bundle();
						// The package and case tabs both use ServiceFragment and differ only by
						// this sPager value.
						bundle.putString("sPager", tabview.getTag().toString());
						bundle.putString("iStore",doBundle.getString("store_id"));
						if("goods".equals(tabview.getTag().toString())){
							goodsFragment = new GoodsFragment();
							changeFragment(goodsFragment,bundle,"goodsFragment");
						}else if("package".equals(tabview.getTag().toString())){
							packageFragment = new ServiceFragment();
							changeFragment(packageFragment,bundle,"packageFragment");
						}else if("case".equals(tabview.getTag().toString())){
							caseFragment = new ServiceFragment();
							changeFragment(caseFragment,bundle,"caseFragment");
						}else if("details".equals(tabview.getTag().toString())){
							webFragment = new WebFragment();
							// The details tab loads the store's detail page from API_URL, with
							// store_id in the query.
							bundle.putString("sUrl", WebService.API_URL + "/index.php?app=phone&act=store_details&store_id="+doBundle.getString("store_id"));
				        	changeFragment(webFragment,bundle,"webFragment");
						}
    				}
    			}
    		});
        }
        
    	//创建并添加商品模块
		goodsFragment = new GoodsFragment();
		//设置参数包
		Bundle bundle = new Bundle();
		bundle.putString("sPager", "goods");
		bundle.putString("iStore",doBundle.getString("store_id"));
		changeFragment(goodsFragment,bundle,"goodsFragment");
		progressDialog = LctUtil.createLoadingDialog(this, true);
		// StoreActivity passes an empty get_info, so a store opened from its list takes the extras
		// path.
		if("get".equals(doBundle.getString("get_info"))){
			progressDialog.show();
			Map<String, Object> map = new HashMap<String, Object>();
		    map.put("iPageItem", 1);
		    map.put("iPageIndex", 1);
		    // One item per page, with sId set to the store id, picks out this single store.
		    map.put("sId", doBundle.getString("store_id"));
		    map.put("sKeywords", "");
		    map.put("cate_id", "");
		    map.put("iRecommend", 0);
		    getJsonResult(map,"Lct_HBS_StoreList",1,"store_list");	
		}
		else{
			// This thread only posts message 2; the header is filled later on the main thread.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						handler.sendEmptyMessage(2);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				}
			}).start();
		}
	}
	
   /**
    * 绑定按钮物理事件
    */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// changeFragment puts every tab on the back stack, so default back handling would first pop
		// the tab. Finishing here leaves the screen directly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			// Closes the screen on back, and super.onKeyDown still runs afterwards.
			StoreInfoActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Pops every back stack entry at once before adding, so the old tab's views are gone before
     * the new tab looks up its own in the activity, and the new tab is the only entry added by this
     * method that stays on the back stack.
     */
    private void changeFragment(Fragment fg,Bundle bundle, String tag){
    	//清空退栈内Fragment
		int count =fgManager.getBackStackEntryCount();
		// The count is read once before the loop because each pop lowers getBackStackEntryCount.
		for(int i = 0; i < count; i++){
			// The immediate pop finishes before the new add transaction is built.
			fgManager.popBackStackImmediate();
		}
		FragmentTransaction transaction = fgManager.beginTransaction(); // 开启一个Fragment事务
		// Arguments are set before the fragment is added, so the fragment can read them when
		// created.
		fg.setArguments(bundle);  //给Fragment设置默认参数
		transaction.add(R.id.hbs_store_fragment_pages, fg, tag);
		transaction.addToBackStack(tag);  //将Fragment添加到Activity的回退栈
		// commit is not immediate; the fragment is attached on a later main-thread pass.
		transaction.commit();             //提交
	}
    
    public void resetTab(){
    	//还原全部角标样式
        LinearLayout ll_store_tab_item_box = (LinearLayout)this.findViewById(R.id.ll_store_tab_item_box);
        for (int i=0;i<ll_store_tab_item_box.getChildCount();i++){
        	TextView tabview = (TextView)ll_store_tab_item_box.getChildAt(i);
        	tabview.setTextColor(Color.parseColor("#5E5E5E"));
        	// Resource 0 removes the background, undoing the highlight set on click.
        	tabview.setBackgroundResource(0);
    	}
    }
    
	/* 取得Json格式的查询结果 */
	private void getJsonResult(final Map<String, Object> map, final String actName, final int doID, final String cache_name)
	{
		// Directory under external storage named by cache_name, created if it is missing.
		cache = new File(Environment.getExternalStorageDirectory(), cache_name);
		if (!cache.exists())
		{
			cache.mkdirs();
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Assigned before the message is sent, so case 1 reads this response.
					display_result = WebService.httpGet("oss", actName,map);
					handler.sendEmptyMessage(doID);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any failure posts what 0, which shows the retry toast.
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
