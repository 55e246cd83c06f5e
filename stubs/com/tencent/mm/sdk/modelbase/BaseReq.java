/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this project: a request the app sends
 * to WeChat. See openapi/WXAPIFactory for how it behaves.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String openId;

	public abstract int getType();
}
