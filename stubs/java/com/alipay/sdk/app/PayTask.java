// Stand-in for Alipay billing (com.alipay.sdk.app.PayTask): there is no payment service, so pay() answers unpaid
// ("user cancelled", 6001) unless a test set another answer with setAnswer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static final String UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";

	private static String answer = UNPAID;

	public PayTask(Activity activity) {
	}

	/** For tests only: the answer pay() gives from now on. */
	public static void setAnswer(String result) {
		answer = result;
	}

	public String pay(String payInfo) {
		// payInfo is ignored here; Alipay's PayTask would start this payment.
		return answer;
	}
}
