/*
 * Extracts resultStatus from a semicolon-separated payment result and ignores every other field.
 */
package com.weltador.alipay;

// 解析 resultStatus={…};memo={…};result={…}
public class PayResult {

	private String resultStatus;

	public PayResult(String rawResult) {
		for (String item : rawResult.split(";")) {
			if (item.startsWith("resultStatus")) {
				// For "resultStatus={42}" this keeps the text between "={" and the last "}",
				// giving "42". If no item matches, the status stays null.
				resultStatus = item.substring(item.indexOf("={") + 2, item.lastIndexOf("}"));
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
