/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this project: the command types of
 * the requests and answers this app exchanges with WeChat. See openapi/WXAPIFactory for how it behaves.
 */
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {

	public static final int COMMAND_SENDAUTH = 1;
	public static final int COMMAND_PAY_BY_WX = 5;

	private ConstantsAPI() {
	}
}
