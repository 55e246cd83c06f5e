/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this project: what the app's
 * wxapi activities implement to receive WeChat's answers. See WXAPIFactory for how it behaves.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
