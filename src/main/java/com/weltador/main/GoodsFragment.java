/*
 * Lists goods of type "material" for the store whose id is in the fragment arguments under
 * "iStore", in a pull-to-refresh grid loaded twelve per page from a web service. Requests run on
 * their own threads in getJsonResult and post raw replies to the handler. The handler closes the
 * loading dialog, parses the goods into goodsList and creates or refreshes the one adapter.
 * Pulling down resets the page to 1 and replaces the list, and reaching the last item fetches the
 * next page and appends it.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.weltador.adapter.GoodsListAdapter;
import com.weltador.model.GoodsModel;
import com.weltador.service.GoodsService;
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
 * <pre>
 * 说明:商品列表
 * </pre>
 * 
 */
public class GoodsFragment extends Fragment {
	private PullToRefreshGridView mPullRefreshGridView;
	private View _view;
	public GridView listView;
	private String sType, sKeyWords, sCate;
	/**
	 * Page sent as iPageIndex and echoed back as arg1. A value of 1 makes the handler clear the
	 * list before adding goods.
	 */
	private int pageindex;
	File cache;
	private String display_result = "";
	public GoodsListAdapter myListAdapter;
	public Bundle doBundle;
	private Handler handler;
	public Dialog progressDialog;

	/**
	 * The adapter is given this same instance and the handler changes it in place, so
	 * notifyDataSetChanged is enough to show new items.
	 */
	public List<GoodsModel> goodsList = new ArrayList<GoodsModel>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.fragment_goods, container, false);
		// Kept for the "iStore" lookup on every request, so the fragment must be created with
		// arguments. onCreateView has to run before onActivityCreated for this to be set.
		doBundle = this.getArguments();
		return _view;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pageindex = 1;
		sType = "material";
		sKeyWords = "";
		sCate = "";
		myListAdapter = null;
		// Looked up through the host activity's view tree, which works here because the fragment's
		// view is attached by the time onActivityCreated runs.
		mPullRefreshGridView = (PullToRefreshGridView) this.getActivity().findViewById(R.id.fragment_pull_refresh_grid_goods);

		listView = mPullRefreshGridView.getRefreshableView();
		// 下拉刷新
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(GoodsFragment.this.getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetDataTask().execute();
			}
		});
		// 上拉加载更多
		mPullRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// From page 1 the first scroll to the end requests page 2, whose reply (arg1 2) is
				// appended. The page advances even if that request fails.
				pageindex++;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("iPageItem", 12);// 每页显示12条
				map.put("iPageIndex", pageindex);
				map.put("sType", sType);
				map.put("sKeywords", sKeyWords);
				map.put("cate_id", sCate);
				map.put("store_id", doBundle.getString("iStore"));
				getJsonResult(map, "Lct_HBS_getGoodsList", 1, "class_goods");
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GoodsModel goodsModel = (GoodsModel) parent.getItemAtPosition(position);
				Intent _intent = new Intent();
				_intent.setClass(getActivity(), GoodsInfoActivity.class);
				_intent.putExtra("goods_id", "" + goodsModel.goods_id);
				_intent.putExtra("goods_type", "goods");
				startActivityForResult(_intent, 2);
			}
		});
		/**
		 * handler处理
		 */
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				display_result = (String) msg.obj;
				// Once the fragment is detached, the reply is dropped before any UI is touched,
				// because the dialog, toasts and adapter all need the activity.
				if (getActivity() == null) return;
				//关闭进度条
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				// Only init shows the dialog, so later replies find it hidden and skip the
				// dismiss.
				switch (msg.what) {
					case 1:
						try {
							JSONObject result = new JSONObject(display_result);
							if (result.getString("R").equals("0")) {
								if (myListAdapter != null) {
									myListAdapter.notifyDataSetChanged();
								}
							} else {
								// A page-1 reply, from the first load or a pull-down, replaces the
								// list. A reply for any later page is appended.
								if (msg.arg1 == 1) {
									goodsList.clear();
								}
								List<GoodsModel> _goodsList = GoodsService.getList(result.getString("V"));
								goodsList.addAll(_goodsList);
								_goodsList.clear();
								// 判断适配器是否已创建
								if (myListAdapter != null) {
									myListAdapter.notifyDataSetChanged();
								} else {
									// Built once, on the first reply with goods, with the shared
									// list and the cache directory set by getJsonResult.
									myListAdapter = new GoodsListAdapter(getActivity(), goodsList, R.layout.activity_list_goods, cache);
									listView.setAdapter(myListAdapter);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 0:
						Toast.makeText(GoodsFragment.this.getActivity(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
						break;
					case -1000:
						Toast.makeText(GoodsFragment.this.getActivity(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
						break;
				}
			}

		};

		init();

	}

	/**
	 * 初始化控件
	 */
	private void init() {
		// 设置下拉刷新文本
		ILoadingLayout startLabels = mPullRefreshGridView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉即可刷新...");
		startLabels.setRefreshingLabel("加载中...");
		startLabels.setReleaseLabel("释放即可刷新...");
		// 设置上拉加载文本
		ILoadingLayout endLabels = mPullRefreshGridView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉显示更多...");
		endLabels.setRefreshingLabel("加载中...");
		endLabels.setReleaseLabel("释放显示更多...");
		// 打开进度条
		progressDialog = LctUtil.createLoadingDialog(getActivity(), true);
		// Created and shown before the first request, so progressDialog is never null when the
		// handler reads it.
		progressDialog.show();
		// 获取列表
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("iPageItem", 12);// 每页显示12条
		map.put("iPageIndex", pageindex);
		map.put("sType", sType);
		map.put("sKeywords", sKeyWords);
		map.put("cate_id", sCate);
		map.put("store_id", doBundle.getString("iStore"));
		getJsonResult(map, "Lct_HBS_getGoodsList", 1, "class_goods");
	}

	/**
	 * WebService数据访问
	 * 
	 * @param map
	 * @param actName
	 * @param doID
	 *            handler返回处理ID
	 */
	private void getJsonResult(final Map<String, Object> map, final String actName, final int doID, final String cache_name) {
		// Ensures the cache directory exists, then calls the service on a new thread. The reply is
		// posted with what set to doID and arg1 set to the map's Integer iPageIndex, and any
		// exception posts message 0 for the failure toast.
		cache = new File(Environment.getExternalStorageDirectory(), cache_name);
		if (!cache.exists()) {
			cache.mkdirs();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = WebService.httpGet("oss", actName, map);
					Log.e("LCT_RESULT", result);
					handler.sendMessage(handler.obtainMessage(doID, (Integer) map.get("iPageIndex"), 0, result));
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * 线程类，获取异步数据并更新ListView列表
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// 获取列表
			Map<String, Object> map = new HashMap<String, Object>();
			// Resetting to 1 makes the reply arrive with arg1 1, so the handler replaces the list
			// instead of appending.
			pageindex = 1;
			map.put("iPageItem", 12);// 每页显示12条
			map.put("iPageIndex", pageindex);
			map.put("sType", sType);
			map.put("sKeywords", sKeyWords);
			map.put("cate_id", sCate);
			map.put("store_id", doBundle.getString("iStore"));
			getJsonResult(map, "Lct_HBS_getGoodsList", 1, "class_goods");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs right after the request thread starts. The grid itself is updated later, when
			// the handler receives the reply.
			if (myListAdapter != null) {
				myListAdapter.notifyDataSetChanged();
			}
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshGridView.onRefreshComplete();
		}
	}
}
