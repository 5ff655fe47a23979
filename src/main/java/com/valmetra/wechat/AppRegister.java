/*
 * Registers the app with the WeChat SDK using the configured WeChat app ID each time this receiver
 * gets a broadcast, creating a new API instance for every call.
 */
package com.valmetra.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmetra.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // 将该app注册到微信
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(context.getString(R.string.wechat_app_id));
    }

}
