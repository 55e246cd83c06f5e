/*
 * Shows the detail of one goods, package or case item, chosen by the goods_type and goods_id
 * extras, and lets goods and packages be added to the cart with a chosen spec. init wires the
 * views and immediately fetches the item. The worker thread stores the response in display_result
 * and posts message 1, and the handler then fills the views and, when the item has specs, the spec
 * grid. Tapping a spec updates sSpecId and the price. The add-to-cart control sends sSpecId as
 * message 2, or opens the login screen when no user is signed in.
 */
package com.weltador.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weltador.access.WeltadorData;
import com.weltador.adapter.GoodsSpecsAdapter;
import com.weltador.model.CaseModel;
import com.weltador.model.GoodsModel;
import com.weltador.model.GoodsSpecsModel;
import com.weltador.model.PackageModel;
import com.weltador.service.CaseService;
import com.weltador.service.GoodsService;
import com.weltador.service.MemberService;
import com.weltador.service.PackageService;
import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 说明: 商品、套餐、案例详情（goods_type 为 goods/material、package、case）。
 * 商品与套餐可选择规格加入购物车，案例仅展示
 * </pre>
 */
public class GoodsInfoActivity extends Activity {
	private ImageView btn_back, iv_goods_info_image;
	private Button btn_cart, btn_next;
	private TextView title_name, tv_goods_info_name, tv_goods_info_price, tv_goods_info_store_name, tv_goods_info_add_cart;
	private LinearLayout ll_goods_info_specs;
	private GridView gv_goods_info_specs;
	private WeltadorData weltadorData = new WeltadorData(this);
	public Bundle doBundle;
	public Dialog progressDialog;
	private Handler handler;
	/**
	 * sType is the normalized item kind that is sent to the server. display_result is shared
	 * between the worker thread and the handler.
	 */
	private String display_result = "", sType;
	/**
	 * Starts at "0" and changes only when specs load or a spec is tapped, so an item without specs
	 * is added to the cart with spec_id "0".
	 */
	private String sSpecId = "0"; // 选中的规格
	public List<GoodsSpecsModel> specList = new ArrayList<GoodsSpecsModel>();
	public GoodsSpecsAdapter specsAdapter;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_goods_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		doBundle = getIntent().getExtras();
		// "goods" 与 "material" 都是商品
		sType = doBundle.getString("goods_type");
		// Mapping "goods" to "material" lets both values share the goods branches and sends one
		// sType to the server. Since only "case" and "package" are tested later, any other value
		// is treated as goods.
		if ("goods".equals(sType)) {
			sType = "material";
		}
		progressDialog = LctUtil.createLoadingDialog(this, true);
		
		// Message ids: 1 carries the detail response, 2 the add-to-cart response, 0 a failed
		// request and -1000 a generic error. The loading dialog is dismissed for every id.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				switch (msg.what) {
					case 1: // 详情
						try {
							JSONObject jsonResult = new JSONObject(display_result);
							if (jsonResult.getString("R").equals("0")) {
								Toast.makeText(getApplicationContext(), jsonResult.getString("V"), Toast.LENGTH_LONG).show();
							} else if ("case".equals(sType)) {
								// Only the first element of V is used. An empty array makes get(0)
								// throw, which is caught below and leaves the views unfilled.
								CaseModel caseModel = CaseService.getList(jsonResult.getString("V")).get(0);
								tv_goods_info_name.setText(caseModel.goods_name);
								tv_goods_info_store_name.setText(caseModel.store_name);
								ImageLoader.getInstance().displayImage(caseModel.default_image, iv_goods_info_image);
							} else {
								String sImage;
								if ("package".equals(sType)) {
									PackageModel packageModel = PackageService.getList(jsonResult.getString("V")).get(0);
									tv_goods_info_name.setText(packageModel.goods_name);
									tv_goods_info_price.setText("￥" + packageModel.price);
									tv_goods_info_store_name.setText(packageModel.store_name);
									sImage = packageModel.default_image;
								} else {
									GoodsModel goodsModel = GoodsService.getList(jsonResult.getString("V")).get(0);
									tv_goods_info_name.setText(goodsModel.goods_name);
									tv_goods_info_price.setText("￥" + goodsModel.price);
									tv_goods_info_store_name.setText(goodsModel.store_name);
									sImage = goodsModel.default_image;
								}
								// V is parsed again as a raw JSON array because the specs are read
								// from the first item's JSON, not from the model objects.
								JSONObject itemObject = new JSONArray(jsonResult.getString("V")).getJSONObject(0);
								if (itemObject.has("specs") && itemObject.getJSONArray("specs").length() > 0) {
									specList.clear();
									specList.addAll(GoodsService.parseJSON_SpecsModels(itemObject.getJSONArray("specs").toString()));
									// 默认选中第一个规格
									sSpecId = "" + specList.get(0).spec_id;
									// A new adapter is built on each detail load, with selection
									// index 0 matching the default spec chosen just above. The
									// spec section stays hidden when the item has no specs.
									specsAdapter = new GoodsSpecsAdapter(getApplicationContext(), specList, R.layout.activity_list_goods_spec, 0);
									gv_goods_info_specs.setAdapter(specsAdapter);
									ll_goods_info_specs.setVisibility(View.VISIBLE);
								}
								// The image is loaded after the spec handling, so an exception
								// while reading specs skips the image as well.
								ImageLoader.getInstance().displayImage(sImage, iv_goods_info_image);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 2: // 加入购物车
						try {
							JSONObject jsonResult = new JSONObject(display_result);
							// As in the detail response, R "0" means failure, with the server's
							// message in V.
							if (jsonResult.getString("R").equals("0")) {
								Toast.makeText(getApplicationContext(), jsonResult.getString("V"), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getApplicationContext(), "已成功加入购物车", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 0:
						Toast.makeText(getApplicationContext(), "请求失败，请重新请求...", Toast.LENGTH_LONG).show();
						break;
					case -1000:
						Toast.makeText(getApplicationContext(), "哦噢~~！亲，不好意思，出错了...", Toast.LENGTH_LONG).show();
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
		btn_back = (ImageView) findViewById(R.id.btn_bar_back);
		title_name = (TextView) findViewById(R.id.tv_bar_title_name);
		btn_next = (Button) findViewById(R.id.btn_bar_next);
		btn_cart = (Button) findViewById(R.id.btn_bar_cart);
		btn_back.setVisibility(View.VISIBLE);
		btn_next.setVisibility(View.GONE);
		btn_cart.setVisibility(View.VISIBLE);
		
		// 后退
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// 购物车按钮
		btn_cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent _intent = new Intent();
				_intent.setClass(getApplicationContext(), CartActivity.class);
				startActivity(_intent);
			}
		});
		
		iv_goods_info_image = (ImageView) findViewById(R.id.iv_goods_info_image);
		tv_goods_info_name = (TextView) findViewById(R.id.tv_goods_info_name);
		tv_goods_info_price = (TextView) findViewById(R.id.tv_goods_info_price);
		tv_goods_info_store_name = (TextView) findViewById(R.id.tv_goods_info_store_name);
		ll_goods_info_specs = (LinearLayout) findViewById(R.id.ll_goods_info_specs);
		gv_goods_info_specs = (GridView) findViewById(R.id.gv_goods_info_specs);
		tv_goods_info_add_cart = (TextView) findViewById(R.id.tv_goods_info_add_cart);
		// Cases hide the price and the add-to-cart control, so only goods and packages can reach
		// the cart request.
		if ("case".equals(sType)) {
			// 案例仅展示
			title_name.setText("案例详情");
			tv_goods_info_price.setVisibility(View.GONE);
			tv_goods_info_add_cart.setVisibility(View.GONE);
		} else {
			title_name.setText("package".equals(sType) ? "套餐详情" : "商品详情");
		}
		
		// 选择规格
		gv_goods_info_specs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The price label switches to the tapped spec's price, and setSelection followed
				// by notifyDataSetChanged redraws the grid with the new highlight.
				GoodsSpecsModel specsModel = (GoodsSpecsModel) parent.getItemAtPosition(position);
				sSpecId = "" + specsModel.spec_id;
				tv_goods_info_price.setText("￥" + specsModel.price);
				// specsAdapter is non-null here, because the grid only has items after the detail
				// handler has created the adapter.
				specsAdapter.setSelection(position);
				specsAdapter.notifyDataSetChanged();
			}
		});
		
		// 加入购物车
		tv_goods_info_add_cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Login state is checked on each tap. Without a login, LoginSplashActivity opens
				// with request code 1 and no cart request is sent.
				if (MemberService.hasLogin(getApplicationContext())) {
					progressDialog.show();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sId", weltadorData.getToken("sId"));
					map.put("sToken", weltadorData.getToken("sToken"));
					// arrGoods is a hand-built JSON array with one entry: rec_id "0", the selected
					// spec and quantity "1". For example, sSpecId "15" yields
					// [{"rec_id":"0","spec_id":"15","quantity":"1"}].
					map.put("arrGoods", "[{\"rec_id\":\"0\",\"spec_id\":\"" + sSpecId + "\",\"quantity\":\"1\"}]");
					getJsonResult(map, "Lct_HBS_EditCart", 2, "goods_add_cart");
				} else {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), LoginSplashActivity.class);
					startActivityForResult(intent, 1);
				}
			}
		});
		
		// 获取详情
		progressDialog.show();
		// The detail is fetched as page 1 of size 1 from the goods list, filtered by sType, with
		// the goods_id extra sent as sId.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("iPageItem", 1);
		map.put("iPageIndex", 1);
		map.put("sType", sType);
		map.put("sKeywords", "");
		map.put("cate_id", "");
		map.put("sId", doBundle.getString("goods_id"));
		getJsonResult(map, "Lct_HBS_getGoodsList", 1, "goods_info_" + sType);
	}
	
	/**
	 * This does not show the dialog itself; both callers show it before calling. It posts doID
	 * after storing display_result, or 0 on any exception.
	 */
	private void getJsonResult(final Map<String, Object> map, final String actName, final int doID, final String cache_name) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					display_result = WebService.httpGet("oss", actName, map);
					handler.sendEmptyMessage(doID);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
