/*
 * Shows the signed-in user's shopping cart as an expandable list of groups (CartsModel), each with
 * goods rows (CartsGoodsModel), where the user can select, edit quantities, delete and check out.
 * Every server call goes through getJsonResult, which runs WebService.httpGet on a new thread and
 * posts the reply to the main-thread handler under a code: 1 for the cart list, 2 for a quantity
 * edit, 3 for a delete. The handler reads the reply's "R" field and then refreshes, opens login,
 * or rebuilds myList and _childList from the "V" payload. Selection changes come from the adapter
 * through changeCheckedInStore, which recounts totals with getCartCount and updates the footer.
 * The tags on btn_bar_submit and tv_cart_confirm_order hold the browse/edit mode that the click
 * handlers branch on.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.weltador.access.WeltadorData;
import com.weltador.adapter.CartsListAdapter;
import com.weltador.model.CartsGoodsModel;
import com.weltador.model.CartsModel;
import com.weltador.service.CartsService;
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
 * 
 * 项目名称：WeltadorApp
 * 类描述：购物车界面
 * 
 */
public class CartActivity extends Activity implements CartsListAdapter.changeCheckedStatus {

	// 返回值
	private String display_result = "";

	/**
	 * Group rows for the list; reloads clear and refill this same list object. The delete handler
	 * pairs _childList.get(i).get(j) with myList.get(i).goods.get(j), so both must keep the same
	 * order.
	 */
	public List<CartsModel> myList = new ArrayList<CartsModel>();

	/**
	 * Goods rows per group, rebuilt from myList by CartsService.getChildList after each load and
	 * inside getCartCount; check flags, edit flags and quantities are read and set here.
	 */
	public List<List<CartsGoodsModel>> _childList = new ArrayList<List<CartsGoodsModel>>();

	/**
	 * Footer totals with keys quantity, ammount, goodsIds and all; getCartCount replaces the whole
	 * map and stores ammount as a two-decimal string.
	 */
	public Map<String, Object> _cartCountMap;
	private PullToRefreshExpandableListView mPullRefreshListView;
	/**
	 * Created in onCreate after init(); each message's what is the request code given to
	 * getJsonResult.
	 */
	private Handler handler;
	/**
	 * Dismissed at the start of every handled message, including the error code 0, so no reply
	 * leaves it showing.
	 */
	public Dialog progressDialog;
	public CartsListAdapter myListAdapter;
	public ExpandableListView listView;
	public WeltadorData weltadorData;
	File cache;

	/**
	 * sId and sToken come from the "V" object of the stored "userToken" JSON and go with every
	 * request.
	 */
	private String sId;
	private String sToken;
	private String sGoodsIds;

	private CheckBox cb_cart_checked_all;
	/**
	 * In edit mode its tag holds the total text saved on entering edit mode, so it can be put back
	 * afterwards.
	 */
	private TextView tv_cart_selected_ammount; // 已选商品
	/**
	 * Tag is "submit" in browse mode; in edit mode it holds the saved checkout label, which is not
	 * "submit", and the click handler branches on this.
	 */
	private TextView tv_cart_confirm_order; // 结算
	private LinearLayout ll_carts_btn_box;
	private ImageView btn_back;
	public RelativeLayout rtl_cart_empty_box;
	private TextView tv_cart_empty_go_mall;
	private TextView title_name; // 标题名称
	private Button btn_next;
	private Button btn_cart;
	private TextView btn_bar_submit;

	/**
	 * Builds the title bar, list and handler, then either asks for the cart (code 1) or opens
	 * login when no usable token is stored.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_carts);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);

		myListAdapter = null;

		// Must be assigned before init(), which reads this view's loading-layout proxies.
		mPullRefreshListView = (PullToRefreshExpandableListView) findViewById(R.id.pull_refresh_expandable_listview_carts);

		progressDialog = LctUtil.createLoadingDialog(CartActivity.this, true);
		
		init();

		// ExpandableListView实际上是mPullRefreshListView的子View
		listView = mPullRefreshListView.getRefreshableView();
		listView.setFocusable(false);
		listView.setGroupIndicator(null); // 去掉默认带的箭头
		// 控制列表不能被点击
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			// Consuming every group click stops groups from collapsing; the groups are expanded
			// explicitly after each load.
			@Override
			public boolean onGroupClick(ExpandableListView arg0, View arg1,
					int arg2, long arg3) {
				return true; // true 不能点击
			}

		});

		// 设置下拉刷新事件
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Clears and reloads the cart; see GetDataTask.
						new GetDataTask().execute();
					}
				});

		// Add an end-of-list listener
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

					}
				});

		// Runs on the main thread, so view updates for every server reply happen here.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Null for empty messages such as code 0; only cases 1 to 3 parse it.
				display_result = (String) msg.obj;

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				switch (msg.what) {

				case -1000:
					Toast.makeText(getApplicationContext(),
							"哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
					break;

				case 0:
					break;

				// 获取购物车商品列表
				case 1:

					try {
						// 把返回的json格式字符串转为json对象
						JSONObject result = new JSONObject(display_result);

						// "0" only refreshes the list, "-1" sends the user to login, and any other
						// value is taken as success with the cart in "V".
						String flag = result.getString("R");
						if (flag.equals("0")) {
							myListAdapter.notifyDataSetChanged();
						} else if (flag.equals("-1")) {
							// Request code 1, like the first load's login, so returning from this
							// login reloads the cart with the new token.
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									LoginSplashActivity.class);
							startActivityForResult(intent, 1);
						} else {

							// Cleared and refilled rather than replaced, so any holder of this
							// list object sees the new rows.
							myList.clear();

							// 购物车数据列表
							List<CartsModel> _tempList = CartsService.getList(result.getString("V"));

							myList.addAll(_tempList);

							// addAll copied the element references, so clearing the temporary list
							// leaves myList filled.
							_tempList.clear();

							// 获取儿子项
							_childList = CartsService.getChildList(myList);

							// With the adapter nulled here, the reuse branch below is not taken
							// and a new adapter is built and set on each successful load.
							myListAdapter = null;

							// 判断是否有商品
							if (myList.size() == 0) {
								// An empty cart hides the footer, the edit button and the list,
								// and shows the empty-cart box with its link back.
								ll_carts_btn_box.setVisibility(View.GONE);
								btn_bar_submit.setVisibility(View.GONE);
								rtl_cart_empty_box.setVisibility(View.VISIBLE);
								mPullRefreshListView.setVisibility(View.GONE);
							} else {
								ll_carts_btn_box.setVisibility(View.VISIBLE);
								btn_bar_submit.setVisibility(View.VISIBLE);
								rtl_cart_empty_box.setVisibility(View.GONE);
								mPullRefreshListView.setVisibility(View.VISIBLE);
							}

							if (myListAdapter != null) {
								myListAdapter.setGroupList(myList);
								myListAdapter.setChildList(_childList);
								myListAdapter.notifyDataSetChanged();
							} else {
								myListAdapter = new CartsListAdapter(
										getApplicationContext(), myList,
										_childList,
										R.layout.activity_list_carts,
										R.layout.activity_list_carts_goods, 0);

								// Registers this activity as the adapter's changeCheckedStatus
								// callback, so row checks and quantity changes reach
								// changeCheckedInStore.
								myListAdapter
										.setGroupIsChecked(CartActivity.this);
								listView.setAdapter(myListAdapter);

								// 控制列表展开
								for (int i = 0; i < myListAdapter
										.getGroupCount(); i++) {
									listView.expandGroup(i);
								}
							}

							// expandableListView 列表展开
							setListViewStatus();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;

				// 修改购物车数量和状态
				case 2:
					try {
						// 把返回的json格式字符串转为json对象
						JSONObject result = new JSONObject(display_result);
						// Any value other than "0" leaves edit mode; "0" only refreshes and keeps
						// edit mode on.
						String flag = result.getString("R");
						if (flag.equals("0")) {
							myListAdapter.notifyDataSetChanged();
						} else {
							// 编辑才修改
							btn_bar_submit.setText("编辑");
							btn_bar_submit.setTag("edit");
							// Puts back the checkout label saved as the tag on entering edit mode,
							// e.g. "结算(2)", then resets the tag to "submit" for browse mode.
							tv_cart_confirm_order.setText(tv_cart_confirm_order
									.getTag().toString());
							tv_cart_confirm_order.setTag("submit");
							tv_cart_selected_ammount
									.setText(tv_cart_selected_ammount.getTag()
											.toString());
							tv_cart_selected_ammount.setTag("总计：￥0.00");
							for (int i = 0; i < _childList.size(); i++) {
								for (int j = 0; j < _childList.get(i).size(); j++) {
									_childList.get(i).get(j).setIsEdit(false);
									// Copies getQuantity() into the quantity field that
									// getCartCount multiplies by price.
									_childList.get(i).get(j).quantity = _childList
											.get(i).get(j).getQuantity();
								}
							}
							// A group index of -1 changes no selection; the call only refreshes
							// the list, recounts totals and redraws the footer.
							changeCheckedInStore(-1, false, 0, false,
									false, 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				// 删除购物车商品
				case 3:
					try {
						// 把返回的json格式字符串转为json对象
						JSONObject result = new JSONObject(display_result);
						String flag = result.getString("R");
						if (flag.equals("0")) {
							myListAdapter.notifyDataSetChanged();
						} else if (flag.equals("-1")) {
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									LoginSplashActivity.class);
							startActivityForResult(intent, 1);
						} else {

							// After a delete the footer returns to browse mode with zero totals
							// before the cart is rebuilt from the reply.
							cb_cart_checked_all.setChecked(false);
							btn_bar_submit.setText("编辑");
							btn_bar_submit.setTag("edit");
							tv_cart_confirm_order.setText("结算(0)");
							tv_cart_confirm_order.setTag("submit");
							tv_cart_selected_ammount.setText("总计：￥0.00");
							tv_cart_selected_ammount.setTag("总计：￥0.00");

							myList.clear();

							// 购物车数据列表
							List<CartsModel> _tempList = CartsService.getList(result.getString("V"));

							myList.addAll(_tempList);

							_tempList.clear();

							// 获取儿子项
							_childList = CartsService.getChildList(myList);

							myListAdapter = null;

							// 判断是否有商品
							if (myList.size() == 0) {
								ll_carts_btn_box.setVisibility(View.GONE);
								btn_bar_submit.setVisibility(View.GONE);
								rtl_cart_empty_box.setVisibility(View.VISIBLE);
								mPullRefreshListView.setVisibility(View.GONE);
							} else {
								ll_carts_btn_box.setVisibility(View.VISIBLE);
								btn_bar_submit.setVisibility(View.VISIBLE);
								rtl_cart_empty_box.setVisibility(View.GONE);
								mPullRefreshListView.setVisibility(View.VISIBLE);
							}

							if (myListAdapter != null) {
								myListAdapter.setGroupList(myList);
								myListAdapter.setChildList(_childList);
								myListAdapter.notifyDataSetChanged();
							} else {
								myListAdapter = new CartsListAdapter(
										getApplicationContext(), myList,
										_childList,
										R.layout.activity_list_carts,
										R.layout.activity_list_carts_goods, 0);

								myListAdapter
										.setGroupIsChecked(CartActivity.this);
								listView.setAdapter(myListAdapter);

								// 控制列表展开
								for (int i = 0; i < myListAdapter
										.getGroupCount(); i++) {
									listView.expandGroup(i);
								}
							}

							// expandableListView 列表展开
							setListViewStatus();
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

		try {
			// An empty stored object or unparseable JSON both lead to login with request code 1,
			// whose result onActivityResult handles.
			JSONObject json = new JSONObject(weltadorData.getData("userToken"));
			if (json.length() > 0) {
				this.sId = json.getJSONObject("V").getString("sId");
				this.sToken = json.getJSONObject("V").getString("sToken");
				this.sGoodsIds = "";

				progressDialog.show();

				Map<String, Object> _allMap = new HashMap<String, Object>();
				_allMap.put("sId", this.sId);
				_allMap.put("sToken", this.sToken);
				_allMap.put("goods_ids", sGoodsIds);
				getJsonResult(_allMap, "Lct_HBS_Cart_List", 1,
						"cache_cart_list");
			} else {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						LoginSplashActivity.class);
				startActivityForResult(intent, 1);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), LoginSplashActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	// 初始化附加数据函数
	private void init() {
		rtl_cart_empty_box = (RelativeLayout) findViewById(R.id.rtl_cart_empty_box);
		// Start values until the first getCartCount; the "all" key only appears once getCartCount
		// has run.
		_cartCountMap = new HashMap<String, Object>();
		_cartCountMap.put("quantity", 0);
		_cartCountMap.put("ammount", 0);
		_cartCountMap.put("goodsIds", "");
		btn_back = (ImageView) findViewById(R.id.btn_bar_back);
		title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		btn_next = (Button) findViewById(R.id.btn_bar_next);
		btn_cart = (Button) findViewById(R.id.btn_bar_cart);
		btn_bar_submit = (TextView) findViewById(R.id.btn_bar_submit);
		tv_cart_empty_go_mall = (TextView) findViewById(R.id.tv_cart_empty_go_mall);
		weltadorData = new WeltadorData(getApplicationContext());

		// title_bar控制
		btn_back.setVisibility(View.VISIBLE);
		title_name.setVisibility(View.VISIBLE);
		btn_next.setVisibility(View.GONE);
		btn_cart.setVisibility(View.GONE);
		btn_bar_submit.setVisibility(View.VISIBLE);
		btn_bar_submit.setText("编辑");
		btn_bar_submit.setTag("edit");
		title_name.setText(R.string.txt_cart);

		ll_carts_btn_box = (LinearLayout) findViewById(R.id.ll_carts_btn_box);
		tv_cart_selected_ammount = (TextView) findViewById(R.id.tv_cart_selected_ammount);
		cb_cart_checked_all = (CheckBox) findViewById(R.id.cb_cart_checked_all);
		tv_cart_confirm_order = (TextView) findViewById(R.id.tv_cart_confirm_order);
		tv_cart_confirm_order.setTag("submit");

		// 去商城逛逛
		tv_cart_empty_go_mall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 绑定全选事件
		cb_cart_checked_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isChecked() already holds the state after the click; each group call below
				// recounts all totals, so n groups mean n recounts.
				if (cb_cart_checked_all.isChecked()) {
					for (int i = 0; i < myList.size(); i++) {
						myList.get(i).setIscheck(true);
						changeCheckedInStore(i, true, -1,
								true, false, 0);
					}
				} else {
					for (int i = 0; i < myList.size(); i++) {
						myList.get(i).setIscheck(false);
						changeCheckedInStore(i, false, -1,
								false, false, 0);
					}
				}
			}
		});

		// 绑定返回事件
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 编辑按钮事件
		btn_bar_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (myList.size() != 0) {
					// Entering edit mode saves both footer texts into their tags, shows "删除" and a
					// zero total, and marks every goods row as editable.
					if ("edit".equals(btn_bar_submit.getTag().toString())) {
						btn_bar_submit.setText("完成");
						btn_bar_submit.setTag("submit");
						tv_cart_confirm_order.setTag(tv_cart_confirm_order
								.getText());
						tv_cart_confirm_order.setText("删除");
						tv_cart_selected_ammount
								.setTag(tv_cart_selected_ammount.getText());
						tv_cart_selected_ammount.setText("总计：￥0.00");
						for (int i = 0; i < _childList.size(); i++) {
							for (int j = 0; j < _childList.get(i).size(); j++) {
								_childList.get(i).get(j).setIsEdit(true);
							}
						}
						myListAdapter.notifyDataSetChanged();
					} else {
						// Leaving edit mode sends the edited quantities with code 2; the handler
						// restores the footer once the reply comes back.
						Map<String, Object> _allMap = new HashMap<String, Object>();
						_allMap.put("sId", sId);
						_allMap.put("sToken", sToken);
						_allMap.put("arrGoods", CartsService
								.getCartEditInfoToJsonString(_childList));
						getJsonResult(_allMap, "Lct_HBS_EditCart", 2,
								"cache_cart_edit");
					}

				}
			}
		});

		// 设置下拉提示样式;
		ILoadingLayout startLabels = mPullRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉即可刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("加载中...");// 刷新时
		startLabels.setReleaseLabel("释放即可刷新...");// 下拉达到一定距离时，显示的提示

		// 设置上拉提示样式;
		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(
				false, true);
		endLabels.setPullLabel("上拉显示更多...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("加载中...");// 刷新时
		endLabels.setReleaseLabel("释放显示更多...");// 上拉达到一定距离时，显示的提示

		// 绑定结算事件
		tv_cart_confirm_order.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (myList.size() != 0) {
					// A tag other than "submit" means edit mode, so the button deletes; in browse
					// mode it starts checkout.
					String sCartList = "";
					// 如果是完成的状态，点击才可以执行删除操作
					if (!"submit".equals(tv_cart_confirm_order.getTag()
							.toString())) {
						for (int i = 0; i < _childList.size(); i++) {
							for (int j = 0; j < _childList.get(i).size(); j++) {
								if (_childList.get(i).get(j).getIscheck()) {
									// Collects rec_id values as "a,b," with a trailing comma, e.g.
									// rows 12 and 15 checked give "12,15,".
									sCartList += myList.get(i).goods.get(j).rec_id
											+ ",";
								}
							}
						}

						if (sCartList.length() > 0) {
							// 删除购物车
							progressDialog.show();
							// Cuts at the last comma, turning "12,15," into "12,15" before it is
							// sent as sCarts.
							sCartList = sCartList.substring(0,
									sCartList.lastIndexOf(','));
							Map<String, Object> _allMap = new HashMap<String, Object>();
							_allMap.put("sId", sId);
							_allMap.put("sToken", sToken);
							_allMap.put("sCarts", sCartList);
							getJsonResult(_allMap, "Lct_HBS_DropCart", 3,
									"cache_cart_drop");
						} else {
							Toast.makeText(getApplicationContext(),
									"亲，请选择要删除的商品。", Toast.LENGTH_LONG).show();
						}
					} else {
						// The returned map supplies goodsIds and allAmmount; an empty goodsIds
						// means nothing is selected.
						Map<String, Object> _map = CartsService.getSelectedCartString(_childList);

						if (_map.get("goodsIds").toString().length() > 0) {
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									ConfirmOrderActivity.class);
							intent.putExtra("goods_ids", _map.get("goodsIds").toString());
							intent.putExtra("sAmmount", _map.get("allAmmount").toString());
							// onActivityResult only acts on request code 1, so returning from
							// order confirmation changes nothing here.
							startActivityForResult(intent, 2);
						} else {
							Toast.makeText(getApplicationContext(),
									"亲，请选择要购买的商品。", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
	}

	// 返回头信息
	private void getJsonResult(final Map<String, Object> map,
			final String actName, final int doID, final String cache_name) {
		// One new thread per call, so replies can reach the handler in any order when requests
		// overlap.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The response travels in the doID message, so the handler reads this
					// request's own reply on the main thread.
					handler.sendMessage(handler.obtainMessage(doID, WebService.httpGet("oss", actName, map)));
				} catch (Exception e) {
					e.printStackTrace();
					// Code 0 only dismisses the progress dialog; the user sees no message.
					handler.sendEmptyMessage(0);
				}
			}

		}).start();
	}

	// 动态刷新页面改变信息
	public void getCartCount() {
		// Counts every goods row and the checked ones to fill _cartCountMap for the footer and the
		// select-all box.
		_cartCountMap = new HashMap<String, Object>();
		int _goodsNumber = 0;
		// The total is the sum of quantity times price over checked lines only. For example, a
		// line with quantity 2 at price "3.50" plus a line with quantity 1 at "10" gives "17.00". A
		// price string that does not parse makes Float.parseFloat throw.
		float _cartAmmount = 0;
		String _isCheckedAll = "";
		String _goodsIds = "";
		int allGoods = 0;
		int selectGoods = 0;

		// 获取儿子项
		_childList = CartsService.getChildList(myList);

		for (int i = 0; i < _childList.size(); i++) {
			for (int j = 0; j < _childList.get(i).size(); j++) {
				allGoods += 1;
				if (_childList.get(i).get(j).getIscheck()) {
					// Each checked goods_id is prefixed with "-", so ids 5 and 9 give "-5-9".
					_goodsIds += "-" + _childList.get(i).get(j).goods_id;
					_goodsNumber += 1;
					float price = Float.parseFloat(_childList.get(i).get(j).price);
					_cartAmmount += _childList.get(i).get(j).quantity * price;
					selectGoods += 1;
				}
			}
		}

		// An empty cart leaves "all" as an empty string, so the select-all box is cleared rather
		// than set.
		if (allGoods > 0 && allGoods == selectGoods) {
			_isCheckedAll = "all";
		}

		_cartCountMap.put("quantity", _goodsNumber);
		// Formats with two decimals, e.g. 17.0f becomes "17.00".
		_cartCountMap.put("ammount", String.format("%.2f", _cartAmmount));
		_cartCountMap.put("goodsIds", _goodsIds);
		_cartCountMap.put("all", _isCheckedAll);
	}

	/**
	 * Callback from the adapter and the select-all box: applies one quantity or check change, then
	 * refreshes list, totals, select-all box and footer.
	 */
	@Override
	public void changeCheckedInStore(int groupPosition, boolean isCheck,
			int childPosition, boolean childIsChecked, boolean changeQuantity,
			int nQuantity) {

		// 判断是修改发送行为
		if (changeQuantity) {
			// The quantity path needs valid group and child indices; check states are left as they
			// were.
			_childList.get(groupPosition).get(childPosition)
					.setNquantity(nQuantity);
		} else {

			/**
			 * 判断是否为组项
			 */
			if (groupPosition >= 0) {
				// A negative childPosition means the whole group. Every child of that group takes
				// childIsChecked.
				if (childPosition < 0) { // 产品全选
					myList.get(groupPosition).setIscheck(isCheck);
					for (int i = 0; i < _childList.get(groupPosition).size(); i++) {
						_childList.get(groupPosition).get(i)
								.setIscheck(childIsChecked);
					}
				} else {
					myList.get(groupPosition).setIscheck(isCheck);
					_childList.get(groupPosition).get(childPosition)
							.setIscheck(childIsChecked);
				}
			}
		}

		// Redraws rows before recounting, so checkboxes show the new flags at once.
		myListAdapter.notifyDataSetChanged();

		getCartCount();

		// Syncs the select-all box with the recount, so checking the last unchecked row checks it
		// too.
		if ("all".equals(_cartCountMap.get("all").toString())) {
			cb_cart_checked_all.setChecked(true);
		} else {
			cb_cart_checked_all.setChecked(false);
		}

		// 结算状态显示合计，编辑状态显示删除
		if ("submit".equals(tv_cart_confirm_order.getTag().toString())) {
			// The total and count only show in browse mode; edit mode keeps the zero total and the
			// delete label.
			tv_cart_selected_ammount.setText("总计：￥"
					+ _cartCountMap.get("ammount"));
			tv_cart_confirm_order.setText("结算("
					+ _cartCountMap.get("quantity") + ")");
		} else {
			tv_cart_selected_ammount.setText("总计：￥0.00");
			tv_cart_confirm_order.setText("删除");
		}

	}

	// 实现数据的展示
	private void setListViewStatus() {
		// Expands each group so every goods row is visible, matching the blocked group clicks.
		for (int i = 0; i < myList.size(); i++) {
			listView.expandGroup(i);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 comes from login; any result other than RESULT_OK closes the cart.
		switch (requestCode) {
		case 1:
			// 如果不是返回结果，直接结束
			if (resultCode == RESULT_OK) {
				// Reads the new token and asks for the cart on a worker thread; the reply goes
				// through handler code 1 like the first load.
				new Thread(new Runnable() {
					public void run() {

						try {
							JSONObject json = new JSONObject(weltadorData.getData("userToken"));
							sId = json.getJSONObject("V").getString("sId");
							sToken = json.getJSONObject("V").getString("sToken");
							sGoodsIds = "";

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("sId", sId);
							map.put("sToken", sToken);
							map.put("goods_ids", sGoodsIds);
							handler.sendMessage(handler.obtainMessage(1, WebService.httpGet("oss",
									"Lct_HBS_Cart_List", map)));

						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(0);
						}

					}
				}).start();
			} else {
				finish();
			}
			break;

		}
	}

	/**
	 * 
	 * 项目名称：WeltadorApp 类描述：异步实现内容刷新
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		// 后台处理部分
		@Override
		protected Void doInBackground(Void... params) {
			// 短暂延迟后再重新加载
			try {
				// Interruption is ignored and the reload goes ahead.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			// The list is emptied on the main thread that draws it, before the reload is asked
			// for, so the reply always lands after it.
			publishProgress();

			// 重新加载主页信息
			Map<String, Object> _allMap = new HashMap<String, Object>();
			_allMap.put("sId", CartActivity.this.sId);
			_allMap.put("sToken", CartActivity.this.sToken);
			_allMap.put("goods_ids", sGoodsIds);
			getJsonResult(_allMap, "Lct_HBS_Cart_List", 1,
					"cache_cart_list");

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the main thread via publishProgress, clearing the rows before the list
			// request starts.
			myList.clear();
		}

		// 根据AsyncTask的原理，onPostExecute里的result的值就是doInBackground()的返回值
		@Override
		protected void onPostExecute(Void result) {
			// The list request from doInBackground runs on its own thread, so its reply may reach
			// the handler before or after this method.
			if (myListAdapter != null) {
				// 获取儿子项
				_childList = CartsService.getChildList(myList);

				myListAdapter.setGroupList(myList);
				myListAdapter.setChildList(_childList);
				myListAdapter.notifyDataSetChanged();

				// 获取商品信息
				getCartCount();

				if ("all".equals(_cartCountMap.get("all").toString())) {
					cb_cart_checked_all.setChecked(true);
				} else {
					cb_cart_checked_all.setChecked(false);
				}

				// Forces browse mode, so the branch below shows the recounted total and count, and
				// the edit button is reset to "编辑".
				tv_cart_confirm_order.setTag("submit");
				// 结算状态显示合计，编辑状态显示删除
				if ("submit".equals(tv_cart_confirm_order.getTag().toString())) {
					tv_cart_selected_ammount.setText("总计：￥"
							+ _cartCountMap.get("ammount"));
					tv_cart_confirm_order.setText("结算("
							+ _cartCountMap.get("quantity") + ")");
				} else {
					tv_cart_selected_ammount.setText("总计：￥0.00");
					tv_cart_confirm_order.setText("删除");
				}

				btn_bar_submit.setText("编辑");
				btn_bar_submit.setTag("edit");
			} else {
				// 重新加载主页信息
				Map<String, Object> _allMap = new HashMap<String, Object>();
				_allMap.put("sId", CartActivity.this.sId);
				_allMap.put("sToken", CartActivity.this.sToken);
				_allMap.put("goods_ids", sGoodsIds);
				getJsonResult(_allMap, "Lct_HBS_Cart_List", 1,
						"cache_cart_list");
			}
			// Hides the pull-to-refresh header whichever branch ran.
			mPullRefreshListView.onRefreshComplete();
		}
	}

}
