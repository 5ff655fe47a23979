/*
 * Maps payment method indexes: 1 gives R.string.alipay and 2 gives R.string.wechatpay; any other
 * index is invalid and gets 0.
 */
package com.valmetra.model;

import com.valmetra.R;

public class PaymentUtils {

	public static boolean isPaymentMethod(int methodIndex) {
		switch (methodIndex) {
		case 1:
		case 2:
			return true;
		}

		return false;
	}

	public static int getPaymentNameResId(int methodIndex) {
		switch (methodIndex) {
		case 1:
			return R.string.alipay;

		case 2:
			return R.string.wechatpay;
		}

		return 0;
	}

}
