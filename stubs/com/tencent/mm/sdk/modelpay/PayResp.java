/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this project: the answer to a WeChat
 * Pay request. See openapi/WXAPIFactory for how it is given.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	@Override
	public int getType() {
		return ConstantsAPI.COMMAND_PAY_BY_WX;
	}
}
