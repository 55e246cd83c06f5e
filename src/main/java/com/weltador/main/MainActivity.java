/*
 * Shows a four-page image intro while prefetching default home-screen data in the background.
 * myTaskDo sends seven GET requests one after another on a worker thread, collects the raw replies
 * in mapResult, then signals a UI-thread handler that saves each reply whose R field is positive
 * into WeltadorData. SamplePagerAdapter supplies the image pages, and onPageSelected moves the dot
 * indicator and reveals the go-home button on the last page. That button records mStart as 1,
 * opens HBSActivity and closes the intro.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltador.access.WeltadorData;
import com.weltador.service.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements ViewPager.OnPageChangeListener{

	/**
	 * Filled by the worker thread and read by the handler after message 1; each saved reply is
	 * removed, so only replies whose R was not positive remain.
	 */
	private  Map<String, Object> mapResult = new HashMap<String, Object>();	
	private WeltadorData weltadorData = new WeltadorData(this);
	private Handler handler;
	
	public ImageView iv_go_home;
	public ViewGroup group;
	public ViewPager viewPager;
	public ImageView[] tips;
	public ImageView[] mImageViews;
	public int[] imgIdArray;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// Starts the prefetch before the views are set up; the intro never waits for it.
		myTaskDo();
		
		iv_go_home = (ImageView) findViewById(R.id.iv_go_home);
		iv_go_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				  weltadorData.saveData("mStart","1");
				  startActivity(new Intent(getApplication(), HBSActivity.class));
				  finish();				
			}
		});
		
		// 加载底部圆点容器		
		group = (ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		imgIdArray = new int[] { R.drawable.image_page_1_1, R.drawable.image_page_1_2,
				R.drawable.image_page_1_3, R.drawable.image_page_1_4 };

		// 将点点加入到ViewGroup中
		tips = new ImageView[imgIdArray.length];
		// Adds one 32x32 dot per image; only the first starts focused, matching the pager's first
		// page.
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(32, 32));
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

			group.addView(imageView);
		}

		// 图片视图数组
		mImageViews = new ImageView[imgIdArray.length];

		// 设置Adapter
		viewPager.setAdapter(new SamplePagerAdapter());
		// 设置监听，主要是设置点点的背景
		viewPager.setOnPageChangeListener(this);

	}
	
	@SuppressLint("HandlerLeak")
	private void myTaskDo(){
		// Created before the worker starts, so handler is already set when the worker sends its
		// message; being built on the UI thread, its saveData calls run there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {					
				case 1:
					
					try {
						WeltadorData weltadorData = new WeltadorData(MainActivity.this);
						
						//初始化套餐基本信息
						JSONObject defPackage = new JSONObject(mapResult.get("defPackage").toString()); 
		   				String R_Package      = defPackage.getString("R");
		   				if ( Integer.parseInt(R_Package) > 0) { 
		   					weltadorData.saveData("defPackage",mapResult.get("defPackage").toString());
		   					mapResult.remove("defPackage");
		   				} 
		   				
		   				//初始化案例基本信息
		   				JSONObject defCase  = new JSONObject(mapResult.get("defCase").toString());
		   				String R_Case       = defCase.getString("R");
		   				if ( Integer.parseInt(R_Case) > 0) {  
		   					weltadorData.saveData("defCase",mapResult.get("defCase").toString());
		   					mapResult.remove("defCase");
		   				}
		   				
		   				//初始化分店基本信息
		   				JSONObject defStore  = new JSONObject(mapResult.get("defStore").toString());
		   				String R_Store       = defStore.getString("R");
		   				if ( Integer.parseInt(R_Store) > 0) {  
		   					weltadorData.saveData("defStore",mapResult.get("defStore").toString());
		   					mapResult.remove("defStore");
		   				}		   				
		   				
		   				//初始化快速服务导航
		   				JSONObject defQuickNav  = new JSONObject(mapResult.get("defQuickNav").toString());
		   				Log.i("dddd", "快速"+mapResult.get("defQuickNav").toString());
		   				if ( Integer.parseInt(defQuickNav.getString("R")) > 0) {  
		   					weltadorData.saveData("defQuickNav",mapResult.get("defQuickNav").toString());
		   					mapResult.remove("defQuickNav");
		   				}
		   				
		   				//初始化默认商品列表		   				
		   				JSONObject defGoods  = new JSONObject(mapResult.get("defGoodsList").toString());
		   				String R_Goods       = defGoods.getString("R");
		   				if ( Integer.parseInt(R_Goods) > 0) {  
		   					weltadorData.saveData("defGoodsList",mapResult.get("defGoodsList").toString());
		   					mapResult.remove("defGoodsList");
		   				 }		   				
		   				
		   				//初始化默认轮播图片
		   				JSONObject defViewPage  = new JSONObject(mapResult.get("defViewPager").toString());
		   				String R_VPer       = defViewPage.getString("R");
		   				if ( Integer.parseInt(R_VPer) > 0) {  
		   					weltadorData.saveData("defViewPager",mapResult.get("defViewPager").toString());
		   					mapResult.remove("defViewPager");
		   				}
		   				
		   				//初始化默认活动广告
		   				JSONObject defAdv   = new JSONObject(mapResult.get("defAdvList").toString());
		   				String R_Adv        = defAdv.getString("R");
		   				if ( Integer.parseInt(R_Adv) > 0) {  
		   					weltadorData.saveData("defAdvList",mapResult.get("defAdvList").toString());
		   					mapResult.remove("defAdvList");
		   				}		   				

						 
						 
					} catch (JSONException e) {
						e.printStackTrace();
					} 					

					break;
				// A failed prefetch saves nothing, and whatever replies arrived stay in mapResult.
				case 0:					
					break;
				}
			}
		};
	
		// Requests run strictly in order, so if one throws, the rest are skipped and message 0 is
		// sent.
		new Thread(new Runnable() {
			public void run() {
				try {
					
					//初始化套餐基本信息	
				    Map<String, Object> mapPackage = new HashMap<String, Object>();
				    mapPackage.put("iCount", 3);
					mapResult.put("defPackage", WebService.httpGet("oss", "Lct_HBS_DefPackage", mapPackage));
					
					//初始化案例
				    Map<String, Object> mapCase = new HashMap<String, Object>();
				    mapCase.put("iCount", 4);
 	                mapResult.put("defCase", WebService.httpGet("oss", "Lct_HBS_DefCase", mapCase));	
					
					//初始化默认商品列表
 					Map<String, Object> mapGoodsClass = new HashMap<String, Object>();
 					mapGoodsClass.put("iCount", 6);
 					mapResult.put("defGoodsList", WebService.httpGet("oss", "Lct_HBS_DefGoods", mapGoodsClass));
 					
 					//初始化默认广告
 					Map<String, Object> mapDefAdv = new HashMap<String, Object>();
 					mapDefAdv.put("sId", 0);
 					mapResult.put("defAdvList", WebService.httpGet("oss", "Lct_HBS_DefAdvImages", mapDefAdv));
 					
					//初始化默认具体的轮播广告					
					Map<String, Object> mapDefViewPager = new HashMap<String, Object>();
					mapDefViewPager.put("iCount", 3);
					mapResult.put("defViewPager", WebService.httpGet("oss", "Lct_HBS_DefAdvImagesList", mapDefViewPager));	

					//初始化快速导航广告				
					Map<String, Object> mapQuickNav = new HashMap<String, Object>();
					mapQuickNav.put("advert_name", "App首页活动区");
					mapResult.put("defQuickNav", WebService.httpGet("oss", "Lct_HBS_AdvertList", mapQuickNav));					
 
 					//初始化默认分店信息
 					Map<String, Object> mapDefStore = new HashMap<String, Object>();
 					mapDefStore.put("iCount", 4);
					mapResult.put("defStore", WebService.httpGet("oss", "Lct_HBS_DefStore", mapDefStore));
 					
					// Sent only after all seven replies are stored in mapResult.
					handler.sendEmptyMessage(1);
 
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
		
	}	
 
	// 滚动时调用
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	// 滚动状态改变时调用
	public void onPageScrollStateChanged(int arg0) {
	}

	// 页面对应的下标
	public void onPageSelected(int position) {
		setImageBackground(position);
	}

	// 改变底部点的背景，最后一页显示进入首页按钮
	private void setImageBackground(int selectItems) {
		// Only the dot at selectItems is focused. mImageViews has the same length as imgIdArray,
		// so with four images page index 3 shows iv_go_home and every other page hides it.
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
		
		if (selectItems == mImageViews.length-1) {
			iv_go_home.setVisibility(View.VISIBLE);
		} else {
			iv_go_home.setVisibility(View.GONE);
		}
	}

	/**
	 * 填充ViewPager的页面适配器
	 * 
	 */
	public class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {		
			// Page count comes from imgIdArray, so adding a drawable there adds a page; tips and
			// mImageViews are sized from the same array.
			return imgIdArray.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new ImageView added to container and returned as its own key. That is
			// why isViewFromObject compares identity and destroyItem removes the key as a view.
			ImageView imageView = new ImageView(container.getContext());
			imageView .setImageResource(imgIdArray[position]);
			imageView .setScaleType(ImageView.ScaleType.CENTER_CROP);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}
	}	
	
}
