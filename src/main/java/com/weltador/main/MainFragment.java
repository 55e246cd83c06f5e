/*
 * Runs the home screen. Once the host activity exists, it binds every tap target on the page and
 * then fills seven sections from JSON strings that WeltadorData returns by key. All rendering runs
 * in a main-thread Handler: a worker thread posts messages 1 to 7, each pull-to-refresh posts them
 * again, and each message parses one stored string into a list, grid or set of images. Taps on the
 * three fixed banners and on the carousel all go to adv_go, which picks a destination activity or
 * fragment from the advert's type and item id. A "store" advert first queries the web service in
 * an AsyncTask and opens the store page only once the reply arrives.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.weltador.access.WeltadorData;
import com.weltador.adapter.CaseListAdapter;
import com.weltador.adapter.PackageListAdapter;
import com.weltador.adapter.StoreListAdapter;
import com.weltador.model.AdvertModel;
import com.weltador.model.CaseModel;
import com.weltador.model.PackageModel;
import com.weltador.model.StoreModel;
import com.weltador.service.CaseService;
import com.weltador.service.PackageService;
import com.weltador.service.StoreService;
import com.weltador.service.WebService;
import com.weltador.utils.LctViewFactory;
import com.weltador.utils.LctViewPager;
import com.weltador.utils.MyGridView;
import com.weltador.utils.MyListView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Init, the handler cases, initialize and the click listeners all share this state. Init binds
 * views and listeners, the handler cases replace adapters, advert models and carousel arrays, and
 * the listeners read those models. All of it is touched on the main thread, because the handler
 * and the AsyncTask callbacks run there.
 */
@SuppressLint({ "CommitTransaction", "NewApi" })
public final class MainFragment extends Fragment {

	// Child fragment manager. It is assigned in onActivityCreated before Init runs, because Init
	// uses it to place the carousel fragment.
	FragmentManager fgManager;
	FragmentManager parentFgManager;

	// Init binds these section views. Handler cases 1 to 3 build a new adapter from the freshly
	// parsed list on every load instead of updating the old one.
	public MyListView packageListView;
	public MyGridView caseListView;
	public MyGridView storeListView;
	public PackageListAdapter packageAdapter;
	public CaseListAdapter caseAdapter;
	public StoreListAdapter storeAdapter;

	// Handler case 4 fills these three fixed banner images. A tap on each one reads the model at
	// the same index among am0 to am2.
	public ImageView iv_adv_0;
	public ImageView iv_adv_1;
	public ImageView iv_adv_2;

	// Handler case 6 fills these six category tiles from entries 0 to 5 of its array. Each tile
	// opens GoodsActivity with its own hard-coded cate_id, set in Init.
	public ImageView iv_goods_cate_0;
	public ImageView iv_goods_cate_1;
	public ImageView iv_goods_cate_2;
	public ImageView iv_goods_cate_3;
	public ImageView iv_goods_cate_4;
	public ImageView iv_goods_cate_5;

	// Handler case 7 fills these three quick-nav images from entries 0 to 2. Init binds them to
	// the imageView2_def to imageView4_def ids and sets no click listener on them.
	public ImageView iv_quickNav_0;
	public ImageView iv_quickNav_1;
	public ImageView iv_quickNav_2;

	// Carousel child fragment. Init creates and attaches it, and initialize feeds it after case 5
	// has parsed its data.
	private LctViewPager lctViewPager;

	// Pages handed to the carousel. initialize clears this list and refills it with n+2 image
	// views for n adverts.
	private List<ImageView> views = new ArrayList<ImageView>();
	// Carousel advert models, one per entry, in the same order as imageUrls.
	private List<AdvertModel> infos = new ArrayList<AdvertModel>();

	// Parallel arrays filled by case 5, each sized to the length of the V array, so index i across
	// all four describes one advert. They stay null until the first successful parse.
	private String[] imageUrls = null;
	private String[] adv_item_Ids = null;
	private String[] adv_types = null;
	private String[] adv_urls = null;

	// Case 4 builds these banner models together. Each stays null until then, so the banner click
	// listeners check for null before navigating.
	private AdvertModel am0;
	private AdvertModel am1;
	private AdvertModel am2;

	// 实例化工具类
	public WeltadorData weltadorData;
	// onActivityCreated creates this with the no-argument constructor, which binds it to the main
	// thread's Looper. Messages posted from the worker thread or from GetDataTask are therefore
	// handled on the main thread, in the order they were posted.
	private Handler handler;

	public String isRefresh = "0";

	// 广告切换
	private LctViewPager.ImageLctViewListener lctViewListener = new LctViewPager.ImageLctViewListener() {
		// Carousel tap callback. It navigates only while the pager is in cycle mode, which
		// initialize always turns on, and it passes the advert's own type, item id and URL to
		// adv_go.
		public void onImageClick(AdvertModel info, int position, View imageView) {
			if (lctViewPager.isCycle()) {
				position = position - 1;

				adv_go(info.getType(), info.getAdv_item_id(), info.getAdv_url());
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout. Every view lookup happens later through
		// getActivity().findViewById, which finds this layout's views only once they are attached
		// to the activity's hierarchy, as they are by onActivityCreated.
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The order matters. fgManager must be set before Init uses it, Init binds views before
		// the handler touches them, and the handler must exist before the loader thread posts to
		// it.
		super.onActivityCreated(savedInstanceState);

		fgManager = getChildFragmentManager();
		// 扩展框架实例化，上拉、下拉、刷新
		mPullRefreshScrollView = (PullToRefreshScrollView) getActivity()
				.findViewById(R.id.pull_refresh_scrollview_main);
		// Each pull starts a new GetDataTask. The scroll view's refresh indicator stays visible
		// until that task's onPostExecute calls onRefreshComplete.
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			
				new GetDataTask().execute();
			}
		});
		
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		
		Init();

		// 实例化自定义工具类
		weltadorData = new WeltadorData(getActivity());

		// Each case parses the string stored in weltadorData under its own key, expecting JSON with R
		// and V. R equal to "0" means V is a message shown as a toast. Any other R means V holds
		// the section data. Parse errors are only printed, and the section keeps what it showed
		// before.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);

				// Each case renders one section. Any what value not listed here falls through the
				// switch and does nothing.
				switch (msg.what) {
				// 提示信息
				case -1000:
					// Message -1000 shows a fixed error toast and reads no data.
					Toast.makeText(getActivity(), "哦噢~~！亲，不好意思，出错了...",
							Toast.LENGTH_LONG).show();

					break;
				
				case 1:
					try {

						// Package section. The V value is passed as a string to
						// PackageService.getList, and the list view bound in Init receives a new
						// adapter built from the result.
						JSONObject jsonResult = new JSONObject(
								weltadorData.getData("defPackage"));

						if (jsonResult.getString("R").equals("0")) {

							Toast.makeText(getActivity(), jsonResult.getString("V"),
									Toast.LENGTH_LONG).show();
						} else {

							packageAdapter = null;

							List<PackageModel> packageList = PackageService.getList(jsonResult
									.getString("V"));

							packageAdapter = new PackageListAdapter(
									getActivity(), packageList,
									R.layout.activity_list_package, null);

							packageListView.setAdapter(packageAdapter);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						JSONObject jsonResult = new JSONObject(
								weltadorData.getData("defCase"));

						if (jsonResult.getString("R").equals("0")) {

							Toast.makeText(getActivity(), jsonResult.getString("V"),
									Toast.LENGTH_LONG).show();
						} else {

							// The grid is looked up again from the activity rather than reused
							// from Init, so the adapter goes to whatever view holds that id at
							// this moment.
							caseListView = (MyGridView) getActivity()
									.findViewById(R.id.gv_case_list_main);

							caseAdapter = null;

							List<CaseModel> caseList = CaseService.getList(jsonResult
									.getString("V"));

							caseAdapter = new CaseListAdapter(getActivity(),
									caseList, R.layout.activity_list_case, null);

							caseListView.setAdapter(caseAdapter);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 3:
					try {
						JSONObject jsonResult = new JSONObject(
								weltadorData.getData("defStore"));

						if (jsonResult.getString("R").equals("0")) {

							Toast.makeText(getActivity(), jsonResult.getString("V"),
									Toast.LENGTH_LONG).show();
						} else {

							storeListView = (MyGridView) getActivity()
									.findViewById(R.id.gv_store_list_main);

							storeAdapter = null;

							List<StoreModel> storeList = StoreService.getList(
									jsonResult.getString("V"), 0);

							storeAdapter = new StoreListAdapter(getActivity(),
									storeList, R.layout.activity_list_store, 0,
									null);

							storeListView.setAdapter(storeAdapter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 4:

					try {

						JSONObject jsonResult = new JSONObject(
								weltadorData.getData("defAdvList"));

						if (jsonResult.getString("R").equals("0")) {

							Toast.makeText(getActivity(), jsonResult.getString("V"),
									Toast.LENGTH_LONG).show();
						} else {

							// All three entries are fetched before any model is built. If V has
							// fewer than three items, JSONException is thrown here, and am0 to am2
							// and the banner images stay as they were.
							JSONObject jsonAdv_0 = (JSONObject) jsonResult
									.getJSONArray("V").get(0);
							JSONObject jsonAdv_1 = (JSONObject) jsonResult
									.getJSONArray("V").get(1);
							JSONObject jsonAdv_2 = (JSONObject) jsonResult
									.getJSONArray("V").get(2);

							am0 = new AdvertModel();
							am0.setType(jsonAdv_0.getString("adv_type"));
							am0.setAdv_item_id(jsonAdv_0
									.getString("adv_item_id"));
							am0.setAdv_url(jsonAdv_0.getString("adv_url"));

							am1 = new AdvertModel();
							am1.setType(jsonAdv_1.getString("adv_type"));
							am1.setAdv_item_id(jsonAdv_1
									.getString("adv_item_id"));
							am1.setAdv_url(jsonAdv_1.getString("adv_url"));

							am2 = new AdvertModel();
							am2.setType(jsonAdv_2.getString("adv_type"));
							am2.setAdv_item_id(jsonAdv_2
									.getString("adv_item_id"));
							am2.setAdv_url(jsonAdv_2.getString("adv_url"));

							// Each entry carries two separate URL fields. The banner image comes
							// from the url key, while a tap uses adv_url.
							ImageLoader.getInstance().displayImage(
									jsonAdv_0.getString("url"), iv_adv_0);
							ImageLoader.getInstance().displayImage(
									jsonAdv_1.getString("url"), iv_adv_1);
							ImageLoader.getInstance().displayImage(
									jsonAdv_2.getString("url"), iv_adv_2);
						}
					} catch (JSONException e) {
						e.printStackTrace();

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 5:
					try {
						JSONObject jsonResult = new JSONObject(
								weltadorData.getData("defViewPager"));
						if (jsonResult.getString("R").equals("0")) {

							Toast.makeText(getActivity(), jsonResult.getString("V"),
									Toast.LENGTH_LONG).show();
						} else {

							// Each entry's url, adv_item_id, adv_type and adv_url go to the same
							// index in the four arrays. If a key is missing from an entry, the
							// loop throws before initialize runs, and the newly allocated arrays
							// keep nulls from that index onward.
							JSONArray _jsonArr = jsonResult.getJSONArray("V");

							imageUrls = new String[_jsonArr.length()];
							adv_item_Ids = new String[_jsonArr.length()];
							adv_types = new String[_jsonArr.length()];
							adv_urls = new String[_jsonArr.length()];

							for (int i = 0; i < _jsonArr.length(); i++) {
								imageUrls[i] = _jsonArr.getJSONObject(i)
										.getString("url");
								adv_item_Ids[i] = _jsonArr.getJSONObject(i)
										.getString("adv_item_id");
								adv_types[i] = _jsonArr.getJSONObject(i)
										.getString("adv_type");
								adv_urls[i] = _jsonArr.getJSONObject(i)
										.getString("adv_url");
							}
							// initialize reads the four arrays just filled. An empty V array
							// reaches it and makes its infos.get(size - 1) call throw, and the
							// catch below prints the error.
							initialize();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 6:
					try {
						JSONObject jsonResult = new JSONObject(
								weltadorData.getData("defGoodsList"));
						if (jsonResult.getString("R").equals("0")) {

							Toast.makeText(getActivity(), jsonResult.getString("V"),
									Toast.LENGTH_LONG).show();
						} else {

							// Exactly six entries are read by index, and any beyond six are
							// ignored. With fewer than six, getJSONObject throws partway through,
							// so the tiles already requested update and the remaining tiles keep
							// their old images.
							JSONArray jsonGoodsCateArr = jsonResult
									.getJSONArray("V");

							ImageLoader.getInstance().displayImage(
									jsonGoodsCateArr.getJSONObject(0).getString(
											"url"), iv_goods_cate_0);
							ImageLoader.getInstance().displayImage(
									jsonGoodsCateArr.getJSONObject(1).getString(
											"url"), iv_goods_cate_1);
							ImageLoader.getInstance().displayImage(
									jsonGoodsCateArr.getJSONObject(2).getString(
											"url"), iv_goods_cate_2);
							ImageLoader.getInstance().displayImage(
									jsonGoodsCateArr.getJSONObject(3).getString(
											"url"), iv_goods_cate_3);
							ImageLoader.getInstance().displayImage(
									jsonGoodsCateArr.getJSONObject(4).getString(
											"url"), iv_goods_cate_4);
							ImageLoader.getInstance().displayImage(
									jsonGoodsCateArr.getJSONObject(5).getString(
											"url"), iv_goods_cate_5);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 7:

					try {
						JSONObject jsonResult = new JSONObject(
								weltadorData.getData("defQuickNav"));
						if (jsonResult.getString("R").equals("0")) {

							Toast.makeText(getActivity(), jsonResult.getString("V"),
									Toast.LENGTH_LONG).show();
						} else {
							// Same indexed pattern as case 6, with three entries. This case
							// catches only JSONException, so other runtime exceptions raised here
							// are not caught by it.
							JSONArray jsonQuickNav = jsonResult
									.getJSONArray("V");

							ImageLoader.getInstance().displayImage(
									jsonQuickNav.getJSONObject(0).getString(
											"url"), iv_quickNav_0);
							ImageLoader.getInstance().displayImage(
									jsonQuickNav.getJSONObject(1).getString(
											"url"), iv_quickNav_1);
							ImageLoader.getInstance().displayImage(
									jsonQuickNav.getJSONObject(2).getString(
											"url"), iv_quickNav_2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				}
			}
		};

		// 加载首页各栏目数据
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The worker thread only queues messages 1 to 7. All parsing and view work happens
				// when the main-thread handler processes them, which is after onActivityCreated
				// has returned.
				try {
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(2);
					handler.sendEmptyMessage(3);
					handler.sendEmptyMessage(4);
					handler.sendEmptyMessage(5);
					handler.sendEmptyMessage(6);
					handler.sendEmptyMessage(7);

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}

			}
		}).start();

	}

	// Binds every fixed tap target on the page and reads no data. The banner listeners check their
	// models for null because a tap can arrive before case 4 has run.
	private void Init() {

		// Image loading must be configured before any handler case calls displayImage. Init runs
		// before the handler is created, so configuring here guarantees that order.
		configImageLoader();

		// 首页广告轮播
		lctViewPager = new LctViewPager();

		// The child back stack is popped first. The carousel is then added if the container is
		// empty, or it replaces the fragment already there, so only the new LctViewPager ends up
		// in that container.
		fgManager.popBackStack();
		FragmentTransaction fg = fgManager.beginTransaction();
		Fragment pageViewFragment = fgManager.findFragmentById(R.id.fragment_lct_viewpager_def);

		if (pageViewFragment == null) {
			fg.add(R.id.fragment_lct_viewpager_def, lctViewPager,
					"pageViewFragment");
		} else {

			fg.replace(R.id.fragment_lct_viewpager_def, lctViewPager,
					"pageViewFragment");

		}
		// commit only schedules the transaction on the main thread; it is not applied before Init
		// continues.
		fg.commit();

		iv_adv_0 = (ImageView) getActivity().findViewById(R.id.iv_adv_0);
		iv_adv_1 = (ImageView) getActivity().findViewById(R.id.iv_adv_1);
		iv_adv_2 = (ImageView) getActivity().findViewById(R.id.iv_adv_2);

		// Each banner opens the destination described by the model with the same index as its
		// image.
		iv_adv_0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (am0 != null) {
					adv_go(am0.getType(), am0.getAdv_item_id(), am0.getAdv_url());
				}

			}
		});

		iv_adv_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (am1 != null) {
					adv_go(am1.getType(), am1.getAdv_item_id(), am1.getAdv_url());
				}

			}
		});

		iv_adv_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (am2 != null) {
					adv_go(am2.getType(), am2.getAdv_item_id(), am2.getAdv_url());
				}

			}
		});

		TextView tv_home_find_store = (TextView) getActivity().findViewById(
				R.id.tv_home_find_store);
		TextView tv_home_find_service = (TextView) getActivity().findViewById(
				R.id.tv_home_find_service);
		TextView tv_home_shopping = (TextView) getActivity().findViewById(
				R.id.tv_home_shopping);
		TextView tv_home_diy = (TextView) getActivity().findViewById(
				R.id.tv_home_diy);

		TextView tv_goods_more = (TextView) getActivity().findViewById(
				R.id.tv_goods_more);

		iv_goods_cate_0 = (ImageView) getActivity().findViewById(
				R.id.iv_goods_cate_0);
		iv_goods_cate_1 = (ImageView) getActivity().findViewById(
				R.id.iv_goods_cate_1);
		iv_goods_cate_2 = (ImageView) getActivity().findViewById(
				R.id.iv_goods_cate_2);
		iv_goods_cate_3 = (ImageView) getActivity().findViewById(
				R.id.iv_goods_cate_3);
		iv_goods_cate_4 = (ImageView) getActivity().findViewById(
				R.id.iv_goods_cate_4);
		iv_goods_cate_5 = (ImageView) getActivity().findViewById(
				R.id.iv_goods_cate_5);

		iv_quickNav_0 = (ImageView) getActivity().findViewById(
				R.id.imageView2_def);
		iv_quickNav_1 = (ImageView) getActivity().findViewById(
				R.id.imageView3_def);
		iv_quickNav_2 = (ImageView) getActivity().findViewById(
				R.id.imageView4_def);

		RelativeLayout rll_item_one = (RelativeLayout) getActivity()
				.findViewById(R.id.rll_item_one);
		RelativeLayout rll_item_two = (RelativeLayout) getActivity()
				.findViewById(R.id.rll_item_two);
		RelativeLayout rll_item_three = (RelativeLayout) getActivity()
				.findViewById(R.id.rll_item_three);

		// Links to the list screens all send the same extras: cate_id, an empty cate_name,
		// goods_type and an empty sKeywords. StoreActivity also receives iRecommend, which is "0"
		// here and empty from the store "more" link below.
		tv_home_find_store.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), StoreActivity.class);
				intent.putExtra("cate_id", "0");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "store");
				intent.putExtra("iRecommend", "0");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		tv_home_find_service.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ServiceActivity.class);
				intent.putExtra("cate_id", "2");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "package");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		tv_home_shopping.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsActivity.class);
				intent.putExtra("cate_id", "1");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "material");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回

			}
		});

		// Web entries reuse WebActivity with doAction goUrl, a fixed title and a fixed portal URL.
		// The three banner rows below follow the same pattern with different act parameters.
		tv_home_diy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				intent.setClass(getActivity(), WebActivity.class);
				intent.putExtra("doAction", "goUrl");
				intent.putExtra("sTitle", "去体验");
				intent.putExtra("sUrl",
						"http://www.wedding-portal.example/index.php?app=phone&act=go_experience");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		rll_item_one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				intent.setClass(getActivity(), WebActivity.class);
				intent.putExtra("doAction", "goUrl");
				intent.putExtra("sTitle", "活动专区");
				intent.putExtra("sUrl",
						"http://www.wedding-portal.example/index.php?app=phone&act=activity");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		rll_item_two.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				intent.setClass(getActivity(), WebActivity.class);
				intent.putExtra("doAction", "goUrl");
				intent.putExtra("sTitle", "免费督导预约");
				intent.putExtra("sUrl",
						"http://www.wedding-portal.example/index.php?app=phone&act=doctor");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		rll_item_three.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				intent.setClass(getActivity(), WebActivity.class);
				intent.putExtra("doAction", "goUrl");
				intent.putExtra("sTitle", "个性订制");
				intent.putExtra("sUrl",
						"http://www.wedding-portal.example/index.php?app=phone&act=diy");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		// Sends the same extras as the shopping link, so both open the material goods list with
		// cate_id 1.
		tv_goods_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsActivity.class);
				intent.putExtra("cate_id", "1");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "material");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		// The six category tiles differ only in cate_id. Tile 0 sends 4, tile 1 sends 8, tile 2
		// sends 6, tile 3 sends 7, tile 4 sends 100 and tile 5 sends 5.
		iv_goods_cate_0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsActivity.class);
				intent.putExtra("cate_id", "4");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "material");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		iv_goods_cate_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsActivity.class);
				intent.putExtra("cate_id", "8");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "material");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		iv_goods_cate_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsActivity.class);
				intent.putExtra("cate_id", "6");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "material");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		iv_goods_cate_3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsActivity.class);
				intent.putExtra("cate_id", "7");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "material");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		iv_goods_cate_4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsActivity.class);
				intent.putExtra("cate_id", "100");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "material");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		iv_goods_cate_5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsActivity.class);
				intent.putExtra("cate_id", "5");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "material");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		// 精品套餐
		TextView tv_package_more = (TextView) getActivity().findViewById(
				R.id.tv_package_more);
		// The "more" links for packages and for cases both open ServiceActivity with cate_id 2 and
		// differ only in goods_type.
		tv_package_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ServiceActivity.class);
				intent.putExtra("cate_id", "2");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "package");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		// 案例欣赏
		TextView tv_case_more = (TextView) getActivity().findViewById(
				R.id.tv_case_more);
		tv_case_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ServiceActivity.class);
				intent.putExtra("cate_id", "2");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "case");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		// 优质商家
		TextView tv_store_more = (TextView) getActivity().findViewById(
				R.id.tv_store_more);
		tv_store_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), StoreActivity.class);
				intent.putExtra("cate_id", "0");
				intent.putExtra("cate_name", "");
				intent.putExtra("goods_type", "store");
				intent.putExtra("iRecommend", "");
				intent.putExtra("sKeywords", "");
				startActivityForResult(intent, 1);// 带参数跳回
			}
		});

		// 套餐列表
		packageListView = (MyListView) getActivity().findViewById(
				R.id.lv_package_list_main);
		// An item tap casts the adapter item to the model type the matching handler case supplied.
		// It passes the item's id as a string with request code 2, where the section links above
		// use 1.
		packageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				PackageModel item = (PackageModel) parent
						.getItemAtPosition(position);

				Intent intent = new Intent();
				intent.setClass(getActivity(), ServiceInfoActivity.class);
				intent.putExtra("goods_id", "" + item.goods_id);
				intent.putExtra("goods_type", "package");
				startActivityForResult(intent, 2);// 带参数跳回
			}
		});

		// 案例列表
		caseListView = (MyGridView) getActivity().findViewById(
				R.id.gv_case_list_main);
		caseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				CaseModel item = (CaseModel) parent.getItemAtPosition(position);

				Intent intent = new Intent();
				intent.setClass(getActivity(), ServiceInfoActivity.class);
				intent.putExtra("goods_id", "" + item.goods_id);
				intent.putExtra("goods_type", "case");
				startActivityForResult(intent, 2);// 带参数跳回

			}
		});

		// 优质商家列表
		storeListView = (MyGridView) getActivity().findViewById(
				R.id.gv_store_list_main);
		// A store tap passes id, name and logo with get_info "get". The advert path through
		// getStoreInfoAndGo instead passes the full store record with an empty get_info.
		storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				StoreModel item = (StoreModel) parent.getItemAtPosition(position);

				Intent intent = new Intent();
				intent.setClass(getActivity(), StoreInfoActivity.class);
				intent.putExtra("store_id", "" + item.store_id);
				intent.putExtra("store_name", "" + item.store_name);
				intent.putExtra("store_logo", "" + item.store_logo);
				intent.putExtra("get_info", "get");
				startActivityForResult(intent, 2);// 带参数跳回

			}
		});
	}

	// Builds the carousel input from the four parallel arrays. The real pages are wrapped with a
	// copy of the last image in front and a copy of the first image at the end. For example,
	// adverts A, B, C give views C, A, B, C, A, while infos keeps only A, B, C. This is the list
	// the pager receives together with cycle mode.
	private void initialize() {
		infos = new ArrayList<AdvertModel>();
		for (int i = 0; i < imageUrls.length; i++) {
			AdvertModel info = new AdvertModel();
			info.setUrl(imageUrls[i]);
			// The content is only a label with the advert's index appended.
			info.setContent("图片-->" + i);
			info.setAdv_item_id(adv_item_Ids[i]);
			info.setAdv_url(adv_urls[i]);
			info.setType(adv_types[i]);
			infos.add(info);
		}
		if (views != null) {
			views.clear();
		}
		// An empty imageUrls makes infos.get(-1) throw here, after views has already been cleared.
		// The caller in case 5 catches the exception.
		views.add(LctViewFactory.getImageView(getActivity(),
				infos.get(infos.size() - 1).getUrl()));
		for (int i = 0; i < infos.size(); i++) {
			position = i;
			views.add(LctViewFactory.getImageView(getActivity(), infos.get(i)
					.getUrl()));
		}
		views.add(LctViewFactory
				.getImageView(getActivity(), infos.get(0).getUrl()));
		// Cycle mode must be on for carousel taps to navigate, because the click listener checks
		// isCycle.
		lctViewPager.setCycle(true);// 是否循环
		lctViewPager.setData(views, infos, lctViewListener);
		lctViewPager.setWheel(true); // 开启轮播
		lctViewPager.setTime(3000);// 设置轮播时间
		lctViewPager.setIndicatorCenter();// 居中
	}

	// 配置设置
	private void configImageLoader() {

		// Placeholder drawables cover three states: while loading, a null or empty URI, and a
		// failed load. Images are cached both in memory and on disc.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_stub_six_nine)
				.showImageForEmptyUri(R.drawable.icon_empty)
				.showImageOnFail(R.drawable.icon_error).cacheInMemory(true)
				.cacheOnDisc(true).build();

		// Loader threads run below normal priority, and memory holds each image at one size only.
		// Disc cache files are named by the MD5 of the URI, and the newest requests are served
		// first (LIFO).
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity()).defaultDisplayImageOptions(options)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		// ImageLoader is a process-wide singleton, and its init ignores a new configuration once
		// initialised. The existing instance is therefore destroyed first so that this
		// configuration takes effect.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(config);
	}

	// Maps an advert to a destination. adv_type picks the screen, and adv_item_id "0" means the
	// section's list rather than a single item. For example, type package with id 0 opens the
	// package list, while id 12 opens the detail page for goods 12. Unknown types do nothing. A
	// null type throws NullPointerException at the switch, and a null id throws it at equals.
	private void adv_go(String adv_type, String adv_item_id, String adv_url) {

		switch (adv_type) {
		case "article":

			// Item id 0 replaces the host's content with a new BbsFragment and selects tab 2. The
			// host must be an HBSActivity, otherwise the cast throws ClassCastException.
			if (adv_item_id.equals("0")) {
				HBSActivity hbs = (HBSActivity) getActivity();
				BbsFragment bbsFragment = new BbsFragment();

				Bundle _bundle = new Bundle();
				_bundle.putString("sTitle", "婚吧");
				_bundle.putString("barName", "title_bar");
				hbs.changeFragment(bbsFragment, _bundle, "bbsFragment");
				hbs.setTabSelection(2);

			} else {
				// For any other article id, only adv_url is used; the id itself is not passed on.
				Intent intent = new Intent();
				intent.setClass(getActivity(), WebActivity.class);
				intent.putExtra("doAction", "goUrl");
				intent.putExtra("sTitle", "喜庆汇");
				intent.putExtra("sUrl", adv_url);
				startActivity(intent);

			}
			break;

		case "activity":

			Intent intent = new Intent();
			intent.setClass(getActivity(), WebActivity.class);
			intent.putExtra("doAction", "goUrl");
			intent.putExtra("sTitle", "喜庆汇");
			intent.putExtra("sUrl", adv_url);
			startActivity(intent);

			break;
		case "package":

			if (adv_item_id.equals("0")) {
				Intent intent1 = new Intent();
				intent1.setClass(getActivity(), ServiceActivity.class);
				intent1.putExtra("cate_id", "2");
				intent1.putExtra("cate_name", "");
				intent1.putExtra("goods_type", "package");
				intent1.putExtra("sKeywords", "");
				startActivity(intent1);
			} else {
				Intent intent2 = new Intent();
				intent2.setClass(getActivity(), ServiceInfoActivity.class);
				intent2.putExtra("goods_id", "" + adv_item_id);
				intent2.putExtra("goods_type", "package");
				startActivity(intent2);
			}

			break;

		case "case":

			if (adv_item_id.equals("0")) {
				Intent intent3 = new Intent();
				intent3.setClass(getActivity(), ServiceActivity.class);
				intent3.putExtra("cate_id", "2");
				intent3.putExtra("cate_name", "");
				intent3.putExtra("goods_type", "case");
				intent3.putExtra("sKeywords", "");
				startActivity(intent3);
			} else {
				Intent intent4 = new Intent();
				intent4.setClass(getActivity(), ServiceInfoActivity.class);
				intent4.putExtra("goods_id", "" + adv_item_id);
				intent4.putExtra("goods_type", "case");
				startActivity(intent4);
			}
			break;
		case "goods":

			if (adv_item_id.equals("0")) {
				Intent intent5 = new Intent();
				intent5.setClass(getActivity(), GoodsActivity.class);
				intent5.putExtra("cate_id", "1");
				intent5.putExtra("cate_name", "");
				intent5.putExtra("goods_type", "material");
				intent5.putExtra("sKeywords", "");
				startActivity(intent5);
			} else {
				Intent intent6 = new Intent();
				intent6.setClass(getActivity(), GoodsInfoActivity.class);
				intent6.putExtra("goods_id", "" + adv_item_id);
				intent6.putExtra("goods_type", "goods");
				startActivity(intent6);
			}

			break;

		case "posts":

			// Item id 0 behaves as it does for articles. Other ids open the post detail screen
			// with the id and a details URL built from WebService.API_URL.
			if (adv_item_id.equals("0")) {
				HBSActivity hbs = (HBSActivity) getActivity();
				BbsFragment bbsFragment = new BbsFragment();

				Bundle _bundle = new Bundle();
				_bundle.putString("sTitle", "婚吧");
				_bundle.putString("barName", "title_bar");
				hbs.changeFragment(bbsFragment, _bundle, "bbsFragment");
				hbs.setTabSelection(2);

			} else {
				Intent intent7 = new Intent();
				intent7.setClass(getActivity(), BbsDetailsActivity.class);
				intent7.putExtra("article_id", "" + adv_item_id);
				intent7.putExtra("sUrl", WebService.API_URL
						+ "/index.php?app=phone&act=bbs_details&article_id="
						+ adv_item_id);
				startActivity(intent7);
			}
			break;

		// A store advert needs the full store record first, so navigation waits for the
		// AsyncTask's onPostExecute.
		case "store":

			// 转跳店铺详细
			new getStoreInfoAndGo().execute(adv_item_id);

			break;
		case "cate_goods":

			// Category adverts pass adv_item_id straight through as cate_id, with no special
			// handling for 0.
			Intent intent8 = new Intent();
			intent8.setClass(getActivity(), GoodsActivity.class);
			intent8.putExtra("cate_id", adv_item_id);
			intent8.putExtra("cate_name", "");
			intent8.putExtra("goods_type", "material");
			intent8.putExtra("sKeywords", "");
			startActivity(intent8);
			break;
		case "cate_service":

			Intent intent9 = new Intent();
			intent9.setClass(getActivity(), ServiceActivity.class);
			intent9.putExtra("cate_id", adv_item_id);
			intent9.putExtra("cate_name", "");
			intent9.putExtra("goods_type", "package");
			intent9.putExtra("sKeywords", "");
			startActivity(intent9);
			break;
		case "cate_store":

			Intent intent10 = new Intent();
			intent10.setClass(getActivity(), StoreActivity.class);
			intent10.putExtra("cate_id", adv_item_id);
			intent10.putExtra("cate_name", "");
			intent10.putExtra("goods_type", "store");
			intent10.putExtra("iRecommend", "");
			intent10.putExtra("sKeywords", "");
			startActivity(intent10);
			break;
		default:
			break;
		}
	}

	// 转跳商家详情
	private class getStoreInfoAndGo extends AsyncTask<String, Void, Void> {
		/**
		 * Raw response written by doInBackground and read in onPostExecute. AsyncTask makes that
		 * write visible to the main thread.
		 */
		private String result;

		@Override
		protected Void doInBackground(String... params) {

			// Requests one item on page 1, filtered by sId, and expects the first entry of V to be
			// that store.
			String id = params[0];

			Map<String, Object> values = new HashMap<String, Object>();
			values.put("iPageItem", "1");
			values.put("iPageIndex", "1");
			values.put("sId", id);

			result = WebService.httpGet("oss", "Lct_HBS_StoreList", values);

			return null;
		}

		@Override
		protected void onPostExecute(Void para) {
			// Returns early if the fragment was detached while the request ran, since every later
			// step needs getActivity().
			if (getActivity() == null) return;
			super.onPostExecute(para);

			try {
				JSONObject jsonResult = new JSONObject(result);
				// Here success means R parses as an integer above zero, whereas the handler treats
				// only "0" as a message. Any R of zero or below shows the whole raw response
				// string in a toast.
				if (Integer.parseInt(jsonResult.getString("R")) > 0) {

					JSONArray jarray = jsonResult.getJSONArray("V");

					JSONObject jobject = jarray.getJSONObject(0);

					String store_name = jobject.getString("store_name");
					String store_logo = jobject.getString("store_logo");
					// The region_id value is discarded, but getString still throws if the key is
					// absent, which skips navigation just as any other missing field would.
					jobject.getString("region_id");
					String region_name = jobject.getString("region_name");
					String address = jobject.getString("address");

					String store_id = jobject.getString("store_id");
					String goods = jobject.getString("goods");
					String package_count = jobject.getString("package_count");
					String case_count = jobject.getString("case_count");
					String collect = jobject.getString("collect");

					Intent intent = new Intent();
					intent.setClass(getActivity(), StoreInfoActivity.class);
					intent.putExtra("store_id", store_id);
					intent.putExtra("store_name", store_name);
					intent.putExtra("store_logo", store_logo);
					
					intent.putExtra("store_goods", goods);
					intent.putExtra("store_package", package_count);
					intent.putExtra("store_case", case_count);
					intent.putExtra("store_collect", collect);
					intent.putExtra("region_name", region_name);
					intent.putExtra("address", address);
					intent.putExtra("get_info", "");
					startActivity(intent);

				} else {

					Toast.makeText(getActivity(), result, Toast.LENGTH_LONG)
							.show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 扩展视图
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	
	// 刷新数据
	public int refreshCount = 100;
	
	// Waits off the main thread and then posts messages 1 to 7 again from onPostExecute. Nothing
	// is downloaded here, so a refresh only redraws from the strings WeltadorData currently holds.
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		
		@Override
		protected String[] doInBackground(Void... params) {
			// Simulates a background job.
			try {
				// Thread.sleep takes milliseconds, so the default refreshCount of 100 gives a 100
				// ms pause. An interrupt simply ends the wait early.
				Thread.sleep(refreshCount);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Call onRefreshComplete when the list has been refreshed.

			handler.sendEmptyMessage(1);
			handler.sendEmptyMessage(2);
			handler.sendEmptyMessage(3);
			handler.sendEmptyMessage(4);
			handler.sendEmptyMessage(5);
			handler.sendEmptyMessage(6);
			handler.sendEmptyMessage(7);
			
			// The messages above are only queued, so onRefreshComplete runs first and the sections
			// redraw afterwards on the same main thread.
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	
	
	// Only initialize writes this field, leaving it at the last advert index. It starts at -1.
	int position = -1;
}
