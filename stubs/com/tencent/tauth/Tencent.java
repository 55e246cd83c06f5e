/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth), written for this project. It behaves as if QQ
 * were installed on this device and its user signed in: login() answers, later on the main looper as
 * the SDK's answer comes back, with onComplete(
 * {"ret":0,"openid":"qq-<id>","access_token":<random>,"expires_in":"7776000"}), where <id> is made
 * once and kept in the SharedPreferences file "qq_standin", so the open id stays the same for the
 * device. The session is valid from that answer until logout.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Tencent {

	private final Context context;
	private String accessToken;
	private String openId;

	private Tencent(Context context) {
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(context.getApplicationContext());
	}

	/**
	 * This always gives false and never calls the listener; the QQ SDK uses it to pass QQ's login
	 * result to the listener.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		SharedPreferences prefs = context.getSharedPreferences("qq_standin", Context.MODE_PRIVATE);
		String id = prefs.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			prefs.edit().putString("device_id", id).commit();
		}
		final Map<String, Object> values = new HashMap<String, Object>();
		values.put("ret", 0);
		values.put("openid", "qq-" + id);
		values.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
		values.put("expires_in", "7776000");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				setAccessToken((String) values.get("access_token"), (String) values.get("expires_in"));
				setOpenId((String) values.get("openid"));
				listener.onComplete(new JSONObject(values));
			}
		});
		return 0;
	}

	public void logout(Context context) {
		accessToken = null;
		openId = null;
	}

	/**
	 * The expiresIn value is ignored, so this session never expires; the QQ SDK ends it when that
	 * time runs out.
	 */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
