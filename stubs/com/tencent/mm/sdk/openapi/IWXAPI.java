/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this project: the calls the app makes
 * on WeChat. WXAPIFactory gives the implementation and describes how it behaves.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
