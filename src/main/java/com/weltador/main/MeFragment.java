/*
 * Builds the member "me" tab: a header showing the locally stored profile (nickname, birthday,
 * avatar) and a six-row menu list that opens other screens. Setup runs in lifecycle order:
 * onCreate configures the shared ImageLoader, and onActivityCreated calls Init to look up views,
 * fill the menu arrays and bind listeners. Only then is the list adapter built from those arrays.
 * Child screens are started with request code 1 (reload the avatar from the returned "head_pic")
 * or 2 (switch the host activity back to the home fragment and tab 0), and onActivityResult acts
 * on that code.
 */
package com.weltador.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltador.access.WeltadorData;
import com.weltador.adapter.ItemListAdapter;
import com.weltador.main.tencent.Util;
import com.weltador.utils.RoundImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment  {
	
	/**
	 * Local data store that Init reads the "userInfo" JSON object from to fill the profile header.
	 */
	private WeltadorData weltadorData;
	private String sToken,sId;
	public ListView listItem;
	public ItemListAdapter itemAdapter;
	/**
	 * Parallel to arrIcon: entry i of each makes menu row i, so both must keep the same length and
	 * order as the positions handled in the item click switch.
	 */
	public String[] arrText;
	public int[] arrIcon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view exists, so the global ImageLoader is configured before Init and
		// onActivityResult call displayImage.
		configImageLoader();
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_me, container, false);
	}
 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must run before getItemList, because Init is what assigns arrText and arrIcon; it also
		// needs the fragment's view attached, which is why it is called here rather than in
		// onCreateView.
		Init();
		
		itemAdapter = new ItemListAdapter(getActivity(), getItemList(),R.layout.activity_list_item);
		listItem.setVerticalScrollBarEnabled(true);
		listItem.setAdapter(itemAdapter);
		 
		listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each position is the index into arrText, so position 3 is the merchant sign-up
				// row and position 5 the settings row.
				switch(position){
					case 0: //我的收藏
						Intent intentCollect = new Intent();
		                intentCollect.setClass(getActivity(), CollectActivity.class);
		                intentCollect.putExtra("doAction", "go_collect");
		                // Request code 1 means that on RESULT_OK the returned extras must carry
		                // "head_pic", which onActivityResult loads into the header avatar.
		                startActivityForResult(intentCollect, 1);
						break;
					case 1: //我的收货地址
						Intent intentAddress = new Intent();
		                intentAddress.setClass(getActivity(), AddressActivity.class);
		                intentAddress.putExtra("doAction", "go_address");
		                startActivityForResult(intentAddress, 1);
						break;
					case 2: //我的话题
						Intent intentBbs = new Intent();
		                intentBbs.setClass(getActivity(), MemberBbsActivity.class);
		                intentBbs.putExtra("doAction", "go_bbs");
		                startActivityForResult(intentBbs, 1);
						break;
					case 3: // 跳转至商家入驻页
						Intent intent = new Intent();
						intent.setClass(getActivity(), WebActivity.class);
						intent.putExtra("doAction", "goUrl");
		                intent.putExtra("sTitle", "商家入驻");
		                intent.putExtra("sUrl", "http://www.shop.example/index.php?app=phone&act=compay_reg");
		                startActivityForResult(intent, 1);
						break;
					case 4: //联系我们
						// ACTION_CALL places the call directly without the dialer's confirmation
						// and needs the CALL_PHONE permission. It is started without a result, so
						// no refresh follows.
						Intent tel_intent = new Intent("android.intent.action.CALL",
			                    Uri.parse("tel:4000-000-000"));
			            //执行意图  
			            startActivity(tel_intent); 
						break;
					case 5: // 设置
			            Intent intentSettings = new Intent();
			            intentSettings.setClass(getActivity(), SettingsActivity.class);
			            intentSettings.putExtra("doAction", "go_bbs");
			            // Request code 2, like the order and wallet links, means returning from
			            // settings sends the user to the home tab.
			            startActivityForResult(intentSettings, 2);
						break;
				} 
			}
		});
	}
			
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// 刷新头像
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					Bundle _Bundle = data.getExtras();
					RoundImageView iv_me_headImageView = (RoundImageView)getActivity().findViewById(R.id.iv_me_head);
					// The suffix is Random's default toString (class name plus hash code), which
					// usually differs per call. The URL, and so the image loader's cache key,
					// changes, forcing the new avatar to be fetched instead of the cached one.
					ImageLoader.getInstance().displayImage(_Bundle.getString("head_pic")+"?v="+new Random(),iv_me_headImageView);
				}
				break;
			// 返回首页
			case 2:
				MainFragment mainFragment = new MainFragment();
				Bundle _bundle = new Bundle();// 向MainFragment传值；
				_bundle.putString("sTitle", "首页");
				_bundle.putString("barName", "search_bar");
				HBSActivity parentActivity = (HBSActivity) getActivity();
				// The bundle carries the title and bar name the main fragment reads. Tab 0 is
				// selected to keep the tab bar in step with the swapped fragment.
				parentActivity.changeFragment(mainFragment, _bundle,"mainFragment");
				parentActivity.setTabSelection(0);
				break;
			default:
				break;
		}
	}
			
     
	/**
	 * Shows the request and result codes in an alert, then for code 2 performs the same switch to
	 * the home fragment and tab 0 as onActivityResult.
	 */
	private void onFragmentResult(int requestCode, int resultCode, Intent data) {
		Util.showAlertMessage(getActivity(), String.valueOf(requestCode)+"|"+resultCode, "温馨提示", false);
		switch (requestCode) {
			// 返回首页
			case 2:
				MainFragment mainFragment = new MainFragment();
				Bundle _bundle = new Bundle();// 向MainFragment传值；
				_bundle.putString("sTitle", "首页");
				_bundle.putString("barName", "search_bar");
				HBSActivity parentActivity = (HBSActivity) getActivity();
				parentActivity.changeFragment(mainFragment, _bundle,"mainFragment");
				parentActivity.setTabSelection(0);
			break;
			default:
				break;
		}
	}
	
	/**
	 * Turns the parallel arrays into one map per row, keyed "item_text" and "item_icon", the keys
	 * ItemListAdapter is given. The list has arrText.length rows; arrIcon must be at least that
	 * long or indexing throws.
	 */
	private List<? extends Map<String, ?>> getItemList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < arrText.length; i++) {
			Map<String, Object> mapItem = new HashMap<String, Object>();
			mapItem.put("item_text", arrText[i]);
			mapItem.put("item_icon", arrIcon[i]);
			list.add(mapItem);
		}
		return list;
	}
	
	/**
	 * Finds views through the activity, so it only works once the fragment's layout is part of the
	 * activity hierarchy. The edit box and edit button both open the editor with request code 1.
	 */
	private void Init(){
    	weltadorData = new WeltadorData(getActivity());
    	listItem = (ListView)getActivity().findViewById(R.id.lv_me_item);
    	arrText = new String[]{"我的收藏","我的收货地址","我的话题","我是商家 免费入驻","联系我们 4000-000-000","设置"};
		arrIcon = new int[] { R.drawable.icon_me_01, R.drawable.icon_me_02,R.drawable.icon_me_03, 
                              R.drawable.icon_me_04, R.drawable.icon_me_05,R.drawable.icon_me_07 , };
		
		LinearLayout ll_me_edit_info_box = (LinearLayout)getActivity().findViewById(R.id.ll_me_edit_info_box);
		ll_me_edit_info_box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(((HBSActivity)getActivity()), MemberEditInfoActivity.class);
				intent.putExtra("doAction", "doEdit");
				startActivityForResult(intent, 1);
			}
		});
		
		Button btn_edit_info = (Button)getActivity().findViewById(R.id.btn_edit_info);
		btn_edit_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(((HBSActivity)getActivity()), MemberEditInfoActivity.class);
				intent.putExtra("doAction", "doEdit");
				startActivityForResult(intent, 1);
			}
		});
		
		//加载本地个人资料数据展示
		TextView tv_me_nickTextView = (TextView)getActivity().findViewById(R.id.tv_me_nick); //昵称
		TextView tv_me_birthdayTextView = (TextView)getActivity().findViewById(R.id.tv_me_birthday); //生日
		RoundImageView iv_me_headImageView = (RoundImageView)getActivity().findViewById(R.id.iv_me_head); //头像
		try {
			JSONObject userJsonObject = weltadorData.getJSONObject("userInfo");
			if ( userJsonObject != null ) {
				// replace works on substrings, so a stored JSON null (read back as the text
				// "null") becomes the placeholder. A name that merely contains "null" is altered
				// too.
				String real_nameString = userJsonObject.getString("real_name").replace("null", "您的称呼");
				String birthdayString = userJsonObject.getString("birthday").replace("null","请设置您的婚期");
				tv_me_nickTextView.setText(real_nameString);
				tv_me_birthdayTextView.setText(birthdayString);
				ImageLoader.getInstance().displayImage(userJsonObject.getString("head_pic")+"?v="+new Random(),iv_me_headImageView);
			}
		} catch (JSONException e1) {
			// A missing key throws, leaving the header with whatever text the layout defines.
			e1.printStackTrace();
		}
		
		
		
		/** 全部订单 **/
		final TextView tv_me_order = (TextView)getActivity().findViewById(R.id.tv_me_order);
		tv_me_order.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	            Intent intent = new Intent();
	            intent.setClass(getActivity(), MemberOrderActivity.class);
	            intent.putExtra("doAction", "doList");
	            // Request code 2, so closing the order list returns to the home tab.
	            startActivityForResult(intent, 2);
			}
		});
		
		/** 我的钱包 **/
		final TextView tv_me_paypack = (TextView)getActivity().findViewById(R.id.tv_me_paypack);
		tv_me_paypack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	            Intent intent = new Intent();
	            intent.setClass(getActivity(), MemberWalletActivity.class);
	            intent.putExtra("doAction", "doList");
	            startActivityForResult(intent, 2);
			}
		});
    }
	
	/**
	 * Every image falls back to the default avatar while loading, on an empty URI and on failure.
	 * It is cached in memory and on disk under an MD5 of its URI.
	 */
	private void configImageLoader() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.my_tupain_touxiang)          // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.my_tupain_touxiang)  // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.my_tupain_touxiang)       // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
		.build(); // 构建完成
												   
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext()).defaultDisplayImageOptions(options)
		;
		                           
		// LIFO processing serves the most recently requested image first. Denying multiple sizes
		// keeps one decoded size per image in the memory cache.
		config.threadPriority(3)
		.denyCacheImageMultipleSizesInMemory()     
		.discCacheFileNameGenerator(new Md5FileNameGenerator()) //缓存文件名用URI的MD5值
		.tasksProcessingOrder(QueueProcessingType.LIFO);     
														   
		// Configures the process-wide singleton, so these options apply to every displayImage call
		// that passes none of its own.
		ImageLoader.getInstance().init(config.build());
	}
}
