/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this project: an answer WeChat sends
 * back to the app. See openapi/WXAPIFactory for how it behaves.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	/**
	 * WeChat's SDK also defines ERR_AUTH_DENIED (-4) and more.
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;

	public abstract int getType();
}
