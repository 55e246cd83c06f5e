/*
 * Stand-in for the Alipay SDK's PayTask, written for this project. pay() answers at once as if the
 * user had closed Alipay's cashier without paying: "resultStatus={6001};memo={用户取消};result={}".
 * Only a test may make the next payment answer otherwise, e.g. setNextResultStatus("9000") (paid);
 * the status is used once. checkAccountIfExist() answers that no Alipay account is signed in.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static final String CANCELLED = "6001";

	private static String nextResultStatus = CANCELLED;

	public PayTask(Activity activity) {
	}

	/** For tests only: the next pay() answers with this resultStatus. */
	public static synchronized void setNextResultStatus(String resultStatus) {
		nextResultStatus = resultStatus;
	}

	private static synchronized String takeResultStatus() {
		String resultStatus = nextResultStatus;
		nextResultStatus = CANCELLED;
		return resultStatus;
	}

	/**
	 * Returns at once; Alipay's own pay() blocks until its cashier closes, so it is called off the
	 * main thread.
	 */
	public String pay(String payInfo) {
		String resultStatus = takeResultStatus();
		String memo = CANCELLED.equals(resultStatus) ? "用户取消" : "";
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={}";
	}

	public boolean checkAccountIfExist() {
		return false;
	}
}
