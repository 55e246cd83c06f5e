/*
 * Shows one forum post. It first fetches the post's header row from the list service and fills in
 * the title, author picture, time and counts, and only then loads the post body URL from the
 * intent into a WebView. The send button posts a comment with the stored login token, or opens the
 * login screen when no token can be read. Both requests run on worker threads through
 * getJsonResult and report to one Handler, whose message code picks the branch: 0 for failure, 1
 * for the header and 2 for a comment.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltador.access.WeltadorData;
import com.weltador.service.WebService;
import com.weltador.utils.LctUtil;
import com.weltador.utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情
 */
@SuppressLint("HandlerLeak")
public class BbsDetailsActivity extends Activity{
	
	/**
	 * Read on every send click for the stored "userToken" JSON.
	 */
	private WeltadorData weltadorData = new WeltadorData(this);
	/**
	 * Last response body taken from msg.obj; it is null after a failure message, because
	 * sendEmptyMessage carries no object.
	 */
	private String display_result = "";
	private TextView title_name;
	private ImageView btn_back;
	private Button btn_next,btn_cart;
	public Bundle doBundle;
	/**
	 * Used by showWebDetails and by the comment branch, which reloads it.
	 */
	public static WebView webView;
	public Dialog progressDialog;
	/**
	 * sUrl comes from the intent extras; sId and sToken are refilled from the stored token on each
	 * send.
	 */
	private String sId,sUrl,sToken;
	private Handler handler;
	public TextView tv_bbs_recommend_send; // 回复
	public EditText et_bbs_recommend_content; // 回复内容	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, and the custom title layout can
		// only be set after the content view.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_bbs_details);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		// Created before Init, because getJsonResult calls isShowing on it.
		progressDialog = LctUtil.createLoadingDialog(BbsDetailsActivity.this,true);
		doBundle = this.getIntent().getExtras();
		// Created on the main thread, so handleMessage runs on the UI thread and can update views
		// while the worker threads only post to it. It must exist before Init sends the first
		// request.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				display_result = (String) msg.obj;
				// Dismissed for every code, failure included, so the dialog shown by a request is
				// always closed when its reply arrives.
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				 switch(msg.what){
				    case 0:
				    	Util.toastMessage(BbsDetailsActivity.this, "请求失败，请重新请求...");
				    	break;
				    case 1:
				    	JSONObject jsonResult;
				    	try {
					    	// The worker thread sends the response in the message, so this parses the
					    	// header request's own response.
					    	jsonResult = new JSONObject(display_result);
							// An R of "0" takes the non-success path, and V is shown as text. Any
							// other R treats V as an array whose first object is this post.
							if(jsonResult.getString("R").equals("0")){
								Toast.makeText(getApplicationContext(), jsonResult.getString("V"), Toast.LENGTH_SHORT).show();
							}else{
								JSONObject _bbs = jsonResult.getJSONArray("V").getJSONObject(0);
								ImageView iv_bbs_user_head = (ImageView) findViewById(R.id.iv_bbs_user_head); // 头像			
								TextView tv_bbs_title = (TextView) findViewById(R.id.tv_bbs_title); // 标题			
								TextView tv_bbs_add_time = (TextView) findViewById(R.id.tv_bbs_add_time); // 时间
								TextView tv_bbs_recomend_count = (TextView) findViewById(R.id.tv_bbs_recomend_count); // 回复数
								TextView tv_bbs_view_count = (TextView) findViewById(R.id.tv_bbs_view_count); // 查看数
								ImageLoader.getInstance().displayImage(_bbs.getString("user_head"), iv_bbs_user_head);
								tv_bbs_title.setText(_bbs.getString("title"));
								tv_bbs_add_time.setText(_bbs.getString("add_time"));
								tv_bbs_recomend_count.setText("回复 ("+_bbs.getString("recoms")+")");
								tv_bbs_view_count.setText("浏览 ("+_bbs.getString("views")+")");
								// The body is loaded only here, so a failed or rejected header
								// request leaves the WebView empty.
								showWebDetails(sUrl);
							}
				    	} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {  
							e.printStackTrace();
						}
				    	break;
				    case 2:
				    	JSONObject jsonResults;
				    	try {
				    		jsonResults = new JSONObject(display_result);
							// Same R rule as the header: "0" shows V, and any other value counts
							// as a posted comment.
							if(jsonResults.getString("R").equals("0")){
								Toast.makeText(getApplicationContext(), jsonResults.getString("V"), Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(getApplicationContext(), "评论成功...", Toast.LENGTH_SHORT).show();
								et_bbs_recommend_content.setText("");
								// Reloading fetches the body page again so the new comment appears
								// in it.
								webView.reload();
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
		Init();
	}
	
	private void Init(){
		sUrl = doBundle.getString("sUrl");
		btn_back=(ImageView) findViewById(R.id.btn_bar_back);
		title_name=(TextView) findViewById(R.id.tv_bar_title_name);
		btn_next=(Button) findViewById(R.id.btn_bar_next);
		btn_cart=(Button) findViewById(R.id.btn_bar_cart);
		btn_back.setVisibility(View.VISIBLE);
		title_name.setVisibility(View.VISIBLE);
		btn_next.setVisibility(View.GONE);
		btn_cart.setVisibility(View.GONE);
		title_name.setText("帖子详情");
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		webView = (WebView) findViewById(R.id.wv_bbs_details_content);
		
		et_bbs_recommend_content = (EditText) findViewById(R.id.et_bbs_recommend_content);
		tv_bbs_recommend_send = (TextView) findViewById(R.id.tv_bbs_recommend_send);
		tv_bbs_recommend_send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				try {  
					boolean isLogin = false;
					// An empty stored object means there is no login. A stored value that is not
					// JSON is also sent to login, through the catch below.
					JSONObject userToken = new JSONObject(weltadorData.getData("userToken"));
					if(userToken.length()>0){
						sId = userToken.getJSONObject("V").getString("sId");
						sToken = userToken.getJSONObject("V").getString("sToken");
						isLogin = true;
					}
					if(isLogin){
						progressDialog.show();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("sId", sId);
						map.put("sToken", sToken);
						map.put("article_id",doBundle.getString("article_id"));
						map.put("recomment_id", "0");
						map.put("content",et_bbs_recommend_content.getText().toString());
						getJsonResult(map, "Lct_HBS_Bbs_Comment", 2, "bbs_details_recommend");
					}else{
						Intent intent = new Intent();	
				      	intent.setClass(getApplicationContext(),LoginSplashActivity.class);
				    	// Request code 2 is used for the login screen.
				    	startActivityForResult(intent,2);
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
					Intent intent = new Intent();	
			      	intent.setClass(getApplicationContext(),LoginSplashActivity.class);
			    	startActivityForResult(intent,2);
				}  
				
				
			}
		});
		// Header request: one item from page 1, filtered by sId set to the article id, so the
		// first element of V is this post. The reply comes back as code 1.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("iPageItem", 1);
		map.put("iPageIndex", 1);
		map.put("cate_id", "");
		map.put("sKeywords", "");
		map.put("sId", doBundle.getString("article_id"));
		getJsonResult(map, "Lct_HBS_Bbs_List", 1, "bbs_details");
	}
	
	
	/**
	 * Loads the URL first, then installs a client so that later link taps stay inside this
	 * WebView.
	 */
	private void showWebDetails(String _url){
		webView.loadUrl(_url);
		webView.setWebViewClient(new WebViewClient() {
              
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the tapped URL in the same view and returns true so that no outside
                // browser handles it. Zoom is switched off again on each navigation.
                view.loadUrl(url); 
				view.getSettings().setSupportZoom(false);
				view.getSettings().setBuiltInZoomControls(false);
				return true;
            }

		});
	}
	
	/**
	 * 获得服务器返回结果
	 * @param1 map
	 * @param2 actName
	 * @param3 doID
	 * @param4 cache_name
	 * */
	private void getJsonResult(final Map<String, Object> map,final String actName,final int doID,final String cache_name){
		// The send click has already shown the dialog, so it is shown only when it is not yet
		// visible.
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// what is the caller's doID, so the Handler knows which request answered; obj
					// is the response string.
					handler.sendMessage(handler.obtainMessage(doID, WebService.httpGet("oss", actName, map)));
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including one from httpGet, becomes code 0 with no body.
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
