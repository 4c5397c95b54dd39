// Stand-in for Alipay's order helper (com.alipay.sdk.pay.AlipayUtil): builds the order string; without the merchant's
// private key the "sign" is a Base64 SHA-256 digest of the order.
package com.alipay.sdk.pay;

import android.util.Base64;

import java.security.MessageDigest;

public class AlipayUtil {
	public static final String PARTNER = "2088000000000000";
	public static final String SELLER = "pay@raldavan.com";
	public static final String NOTIFY_URL = "http://notify.msp.alipay.com/notify.htm";

	private static AlipayUtil instance;

	public static synchronized AlipayUtil getInstance() {
		if (instance == null) {
			instance = new AlipayUtil();
		}
		return instance;
	}

	public String getOrderInfo(String subject, String body, String price, String orderno) {
		return "partner=\"" + PARTNER + "\""
				+ "&seller_id=\"" + SELLER + "\""
				+ "&out_trade_no=\"" + orderno + "\""
				+ "&subject=\"" + subject + "\""
				+ "&body=\"" + body + "\""
				+ "&total_fee=\"" + price + "\""
				+ "&notify_url=\"" + NOTIFY_URL + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\""
				+ "&it_b_pay=\"30m\""
				+ "&return_url=\"m.alipay.com\"";
	}

	public String sign(String orderInfo) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return Base64.encodeToString(md.digest(orderInfo.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
