/*
 * Builds the quoted key=value order string for a mobile Alipay payment request and signs content
 * with the merchant RSA key. The static fields PARTNER, SELLER, RSA_PRIVATE and NOTIFY_URL are
 * read on every call, so they must be set before getOrderInfo or sign is used. getSignType
 * supplies the sign_type pair that names the algorithm sign uses.
 */
package com.weltador.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class AliCommon {

	// 合作身份者ID（未配置）
	public static String PARTNER = "";
	// 收款支付宝账号（未配置）
	public static String SELLER = "";
	// 商户私钥，PKCS8格式，Base64（未配置；未配置时不签名）
	public static String RSA_PRIVATE = "";
	// 服务器异步通知地址，以查询参数结尾，后接 &order_id=…&pay_type=…（未配置）
	public static String NOTIFY_URL = "";

	/**
	 * Each value is wrapped in double quotes and joined with &, with no escaping, so callers must
	 * pass values that hold no double quote or & of their own.
	 */
	public static String getOrderInfo(String outTradeNo, String orderIds, String subjectPrefix,
			String title, String totalFee, String payType) {
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";
		orderInfo += "&subject=" + "\"" + subjectPrefix + title + "\"";
		orderInfo += "&body=" + "\"" + orderIds + "\"";
		orderInfo += "&total_fee=" + "\"" + totalFee + "\"";
		// outTradeNo and payType are appended inside the same quoted value. For example,
		// outTradeNo "A7" and payType "2" give a notify_url value that ends in
		// "&order_id=A7&pay_type=2".
		orderInfo += "&notify_url=" + "\"" + NOTIFY_URL + "&order_id=" + outTradeNo
				+ "&pay_type=" + payType + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		orderInfo += "&it_b_pay=\"30m\"";
		return orderInfo;
	}

	// RSA(SHA1withRSA) 签名，Base64；私钥未配置或签名失败时返回 ""
	public static String sign(String content) {
		try {
			// The key is Base64-decoded and parsed as PKCS8. Any failure in decoding, parsing or
			// signing lands in the catch below.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT));
			PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(privateKey);
			// The content is signed as its UTF-8 bytes, and NO_WRAP keeps the Base64 signature on
			// a single line.
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
