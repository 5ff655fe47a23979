/*
 * Sets up process-wide services and keeps them in public fields, which adapters reach by casting
 * the application context. onCreate builds the API client, current user, chat database and XMPP
 * client in that order, since the XMPP client takes the API client's chat port. It then starts
 * push, registers the icon font and configures the shared image loader.
 */
package com.valmetra;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.baidu.android.pushservice.PushManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.valmetra.api.ApiClient;
import com.valmetra.database.ChatDatabase;
import com.valmetra.lifecycle.ActivityLifecycleTracker;
import com.valmetra.model.CurrentUser;
import com.valmetra.xmpp.XmppChatClient;

public class MyApplication extends Application {
    public static long lastCallCancelTime = 0;

    public String pushToken = "";

    public ApiClient dataManager = null;
    public CurrentUser userManager = null;
    public ChatDatabase databaseHelper = null;
    public XmppChatClient xmppConnection = null;

    public int retryCount = 0;

    public static void initIconify() {
        Iconify.with(new FontAwesomeModule());
    }

    public static void initImageLoader(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

        // Images are cached in memory, capped at 2 MB with LRU eviction, and on disk up to 50 MB
        // under MD5-hashed file names. Only one size of each image is kept in memory. LIFO order
        // loads the most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
            .threadPriority(3)
            .denyCacheImageMultipleSizesInMemory()
            .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
            .memoryCacheSize(2 * 1024 * 1024)
            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
            .diskCacheSize(50 * 1024 * 1024)
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .writeDebugLogs()
            .defaultDisplayImageOptions(defaultOptions)
            .build();

        // The adapters load images through this same ImageLoader.getInstance() instance, so it is configured in
        // onCreate before any screen binds rows.
        ImageLoader.getInstance().init(config);
    }

    private void initBaiduPush() {
        // The API key comes from string resources, and the service is started with the application
        // context rather than an activity.
        PushManager.startWork(getApplicationContext(), 0, getString(R.string.baidu_push_api_key));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes placed in secondary
        // dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        dataManager = new ApiClient();
        // Later code reads this user, for example ChatMessageAdapter compares each sender's uid
        // with it.
        userManager = CurrentUser.load(this);
        databaseHelper = new ChatDatabase(this);
        //xmpp
        // The chat host is a setting (valmetra.xmppHost); the code's own host is the default.
        xmppConnection = new XmppChatClient(this, System.getProperty("valmetra.xmppHost", "chat.messaging.example"), dataManager.chatPort, "conference.chat.messaging.example");
        initBaiduPush();
        initIconify();
        initImageLoader(getApplicationContext());
    }
}
