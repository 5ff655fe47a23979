/*
 * Billing stand-in for the Alipay SDK's PayTask, which Maven Central does not serve. Nothing is
 * paid here: payV2 always answers that the payment did not go through ("4000"), whatever order it
 * is handed.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "4000");
        result.put("memo", "Not paid: this build has no payment service.");
        result.put("result", "");
        return result;
    }
}
