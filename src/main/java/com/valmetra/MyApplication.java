package com.valmetra;

import android.app.Application;
import android.content.Context;

import com.d.a.a.a.b.c;
import com.d.a.a.b.a.b_2;
import com.d.a.b.a.g;
import com.d.a.b.c_2;
import com.d.a.b.d_2;
import com.d.a.b.e_2;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.valmetra.api.ApiClient;
import com.valmetra.database.ChatDatabase;
import com.valmetra.lifecycle.ActivityLifecycleTracker;
import com.valmetra.model.CurrentUser;
import com.valmetra.xmpp.XmppChatClient;

public class MyApplication extends Application {
    public static long activeCount = 0;

    public String defaultText = "";

    public ApiClient dataManager = null;
    public CurrentUser userManager = null;
    public ChatDatabase databaseHelper = null;
    public XmppChatClient xmppConnection = null;

    public int retryCount = 0;

    public static void initIconify() {
        Iconify.with(new FontAwesomeModule());
    }

    public static void initImageLoader(Context context) {
        c_2 defaultOptions = new c_2.a_2()
            .a(true)
            .b(true)
            .a();

        // 2 * 1024 * 1024 = 2,097,152, and 50 * 1024 * 1024 = 52,428,800.
        e_2 config = new e_2.a_2(context)
            .a(3)
            .a()
            .a(new b_2(2 * 1024 * 1024))
            .b(2 * 1024 * 1024)
            .a(new c())
            .c(50 * 1024 * 1024)
            .a(g.LIFO)
            .b()
            .a(defaultOptions)
            .c();

        // The adapters load images through this same d_2.a() instance, so it is configured in
        // onCreate before any screen binds rows.
        d_2.a().a(config);
    }

    private void initBaiduPush() {
        com.baidu.android.pushservice.c_2.a(getApplicationContext(), 0, getString(R.string.baidu_push_api_key));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.b.a_2.a(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        dataManager = new ApiClient();
        // ChatMessageAdapter reads userManager.uid while binding.
        userManager = CurrentUser.load(this);
        // BookmarkFriendAdapter queries databaseHelper through the application while binding rows.
        databaseHelper = new ChatDatabase(this);
        //xmpp
        xmppConnection = new XmppChatClient(this, "chat.messaging.example", 5222, "conference.chat.messaging.example");
        initBaiduPush();
        initIconify();
        initImageLoader(getApplicationContext());
    }
}
