package com.valmetra.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient;
import com.valmetra.dialog.AnnouncePopupDialog;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.dialog.NoteDialog;
import com.valmetra.dialog.UserProfileDialog;
import com.valmetra.fragment.ChargeFragment;
import com.valmetra.fragment.LiveClubFragment;
import com.valmetra.fragment.LiveRoomFragment;
import com.valmetra.fragment.NeighbourFragment;
import com.valmetra.fragment.ProfileFragment;
import com.valmetra.fragment.RankingFragment;
import com.valmetra.fragment.WaitingFragment;
import com.valmetra.model.Announcement;
import com.valmetra.model.ChatMessage;
import com.valmetra.model.Notice;
import com.valmetra.model.User;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.ExitConfirmHelper;
import com.valmetra.utils.StringUtils;
import com.valmetra.xmpp.MessageDeliveryListener;
import com.valmetra.xmpp.MessageListener;
import com.valmetra.xmpp.XmppEndPointService;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Main screen. It hosts the tab fragments, the side drawer, location upload, XMPP listeners and
 * WeChat payment. Most setup happens in onCreate, and the XMPP listeners and receivers it
 * registers are released again in onDestroy.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, MessageDeliveryListener, MessageListener
{
    private ExitConfirmHelper exitHelper;
    RadioButton chargeRadio, roomRadio, neighbourRadio, profileRadio, liveClubRadio;
    private RadioGroup navigationGroup;
    private DrawerLayout drawer;
    private MyApplication app;
    private TextView badgeView;
    /**
     * Index of the last tab passed to showTab. Back navigation returns to tab 0 before offering to
     * quit, and results for request 203 are only forwarded while this is 1.
     */
    private int currentTab = 0;
    private IWXAPI wxApi;
    private ArrayList<Announcement> notices;

    public ArrayList<Notice> clubList = new ArrayList<>();

    public void openChatWindow(User user)
    {
        UserProfileDialog.show(this, user);
    }

    public void showProfileDialog(User user)
    {
        UserProfileDialog.show(this, user);
    }

    public void showPartnerImage(User user)
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(user.profileImage);

        showImageViewer(list, 0);
    }

    /**
     * wxApi is created in onCreate by registerWeChat, so this may only be called after onCreate
     * has run. If sendReq returns false, the request did not reach WeChat and a toast asks the
     * user to install the app.
     */
    public void startWeChatPay(String partnerId, String nonceStr, String prepayId, String sign, String timeStamp)
    {
        String APP_ID = getString(R.string.wechat_app_id);

        PayReq request = new PayReq();
        request.appId = APP_ID;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        // WeChat Pay expects this fixed package value for app payments. The server-signed fields
        // are passed through unchanged.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;

        if(wxApi.sendReq(request) == false)
        {
            Toast.makeText(this, "WeChat앱을 설치하셔야 합니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the fix locally and then reports it to the server. A null lastLocation (all providers
     * off) returns before either step. The server call has no callback, so a failed upload goes
     * unnoticed here.
     */
    private void uploadLocation()
    {
        if(lastLocation == null) return;

        double latitude = 0f;
        double longitude = 0f;

        if(lastLocation != null)
        {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        // Coordinates are narrowed to float. Near latitude 37 a float step is about 3.8e-6
        // degrees, roughly 0.4 m.
        app.userManager.latitude = (float)latitude;
        app.userManager.longitude = (float)longitude;
        app.userManager.save(this);

        app.dataManager.updateUserLocation(this, app.userManager.uid, (float)latitude, (float)longitude, null);
    }

    private void registerWeChat()
    {
        String APP_ID = getString(R.string.wechat_app_id);
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
        wxApi.registerApp(APP_ID);
    }

    /**
     * Opens the tutorial whenever the stored "day_after" time is earlier than now. With no stored
     * value it reads 0, so the tutorial shows on every launch.
     */
    private void showTutorialIfNeeded()
    {
        SharedPreferences pref = getSharedPreferences("tutorial", MODE_PRIVATE);
        long dayAfter = pref.getLong("day_after", 0);

        long now = Calendar.getInstance().getTimeInMillis();

        if(dayAfter < now)
        {
            startActivity(new Intent(this, TutorialActivity.class));
        }
    }

    /**
     * Fetches up to 10 popup announcements starting at offset 0. A failure is ignored, and notices
     * then stays null.
     */
    private void loadNotices()
    {
        app.dataManager.getAnnouncePopupList(this, app.userManager.uid, 0, 10, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiClient.ApiResult result) {
                ApiClient.AnnounceListResult noticeListResult = (ApiClient.AnnounceListResult)result;
                // Kept for the drawer's notice entry, which passes this list on to
                // AnnounceActivity.
                notices = noticeListResult.announcements;

                if(noticeListResult.announcements.size() > 0) {
                    SharedPreferences pref = getSharedPreferences("notice", MODE_PRIVATE);
                    int count = pref.getInt("count", 0);
                    int lastNoticeId = pref.getInt("last_id", 0);
                    long dayAfter = pref.getLong("day_after", 0);

                    long now = Calendar.getInstance().getTimeInMillis();

                    // The popup shows again when the number of announcements changes, when the
                    // first announcement's id changes, or when the stored "day_after" time has
                    // passed. Only count and last_id are written below.
                    if(count != noticeListResult.announcements.size()
                    || lastNoticeId != noticeListResult.announcements.get(0).id
                    || dayAfter < now)
                    {
                        SharedPreferences pref2 = getSharedPreferences("notice", MODE_PRIVATE);

                        SharedPreferences.Editor edit = pref2.edit();
                        edit.putInt("count", noticeListResult.announcements.size());
                        edit.putInt("last_id", noticeListResult.announcements.get(0).id);
                        edit.commit();

                        AnnouncePopupDialog dialog = new AnnouncePopupDialog(MainActivity.this, noticeListResult.announcements);
                        dialog.show();
                    }
                }
            }

            @Override
            public void onFailure(int responseCode, String message) {
            }
        });
    }

    /**
     * Drawer entries do not navigate at once. The clicked id is parked in the drawer's tag, and
     * navigation runs only after the close animation ends, so the new screen does not open under a
     * closing drawer.
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            drawer.setTag(v.getId());
            drawer.addDrawerListener(drawerListener);
            drawer.closeDrawer(Gravity.START);
        }
    };

    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {

        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // The tag holds the view id stored by navClickListener just before the drawer was
            // closed.
            int itemId = (int)drawer.getTag();
            handleNavigation(itemId);
            // The listener removes itself so that each click causes exactly one navigation. A
            // later open and close without a click will not repeat it.
            drawer.removeDrawerListener(drawerListener);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * Both the "my info" and "profile" entries open ProfileActivity.
     */
    private void handleNavigation(int itemId) {
        if(itemId == R.id.nav_myinfo || itemId == R.id.nav_profile)
        {
            startActivity(new Intent(MainActivity.this, ProfileActivity.class));
        }
        else if(itemId == R.id.nav_charge)
        {
            // Relaunches this activity with an action that selects the charge tab. A new instance
            // reads it in initViews, and an existing instance that receives it reads it in
            // onNewIntent.
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.setAction("ShowChargeTabAction");
            startActivity(intent);
        }
        else if(itemId == R.id.nav_history)
        {
            startActivity(new Intent(MainActivity.this, HistoryListActivity.class));
        }
        else if(itemId == R.id.nav_chulcheck)
        {
            app.dataManager.checkin(MainActivity.this, app.userManager.uid, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(ApiClient.ApiResult result) {
                    // Balances come from the server result. The toast shows
                    // userManager.checkinPoint, not a value from this result.
                    ApiClient.PointResult pointResult = (ApiClient.PointResult) result;

                    app.userManager.point = pointResult.point;
                    app.userManager.cash = pointResult.cash;

                    Toast.makeText(MainActivity.this, String.format(getString(R.string.main_checkin), app.userManager.checkinPoint), Toast.LENGTH_SHORT).show();
                    // User info is refreshed after both success and failure, so the shown balance
                    // matches the server either way.
                    refreshUserInfo(null);
                }

                @Override
                public void onFailure(int responseCode, String message) {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    refreshUserInfo(null);
                }
            });
        }
        else if(itemId == R.id.nav_gift)
        {
            startActivity(new Intent(MainActivity.this, RefundActivity.class));
        }
        else if(itemId == R.id.nav_bookmark)
        {
            startActivity(new Intent(MainActivity.this, BookmarkActivity.class));
        }
        else if(itemId == R.id.nav_qna)
        {
            startActivity(new Intent(this, SupportActivity.class));
        }
        else if(itemId == R.id.nav_terms)
        {
            startActivity(new Intent(this, TermsActivity.class));
        }
        else if(itemId == R.id.nav_help)
        {
            startActivity(new Intent(this, TutorialActivity.class));
        }
        else if(itemId == R.id.nav_about)
        {
            MessageDialog.showWithoutCancel(this, String.format("%s %s %s", getString(R.string.app_name), CommonUtils.getVersionName(this), ""),
                    getString(R.string.app_name) + getString(R.string.main_about_desc),
                    getString(R.string.main_about_button), new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.siteUrl));
                            startActivity(browserIntent);
                        }
                    });
        }
        else if(itemId == R.id.nav_notice)
        {
            Intent intent = new Intent(this, AnnounceActivity.class);
            // notices is null until loadNotices has succeeded.
            intent.putExtra("announce_list", notices);
            startActivity(intent);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back, including the drawer, bottom bar and back stack steps.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Bottom bar radios map to tab indices as follows: live club 0, profile 1, charge 2, room 5,
     * neighbour 6 (which shows WaitingFragment). None of these radios selects tab 3 or 4.
     */
    private void initViews()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupDrawerToggle(toolbar);

        // The toolbar's messages button carries the unread badge; a tap opens the conversations.
        badgeView = (TextView) findViewById(R.id.tvBadge);
        findViewById(R.id.llMessages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MessageListActivity.class));
            }
        });
        refreshUnreadBadge();

        navigationGroup = (RadioGroup)findViewById(R.id.navigation_group);

        liveClubRadio = (RadioButton)findViewById(R.id.navigation_liveclub);
        liveClubRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 기본 메인화면으로 나간다.
                showTab(0);
            }
        });

        profileRadio = (RadioButton)findViewById(R.id.navigation_profile);
        profileRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(1);
            }
        });

        chargeRadio = (RadioButton)findViewById(R.id.navigation_charge);
        chargeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(2);
            }
        });

        roomRadio = (RadioButton)findViewById(R.id.navigation_room);
        roomRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(5);
            }
        });

        neighbourRadio = (RadioButton)findViewById(R.id.navigation_neighbour);
        neighbourRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(6);
            }
        });
        
        // A launch with "ShowChargeTabAction" opens on the charge tab. Every other launch opens on
        // the live club tab.
        if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("ShowChargeTabAction"))
        {
            chargeRadio.setChecked(true);
            showTab(2);
        }
        else
        {
            liveClubRadio.setChecked(true);
            showTab(0);
        }
    }

    private void initDrawer()
    {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Point and cash are reread every time the drawer opens, so balances changed while it
            // was closed are shown.
            @Override
            public void onDrawerOpened(View drawerView) {
                ((TextView) drawerView.findViewById(R.id.tvPoint)).setText(String.format("%s", NumberFormat.getNumberInstance().format(app.userManager.point)));
                ((TextView) drawerView.findViewById(R.id.tvCash)).setText(String.format("%s", NumberFormat.getNumberInstance().format(app.userManager.cash)));
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.findViewById(R.id.nav_myinfo).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_profile).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_charge).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_history).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_chulcheck).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_gift).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_bookmark).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_qna).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_terms).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_help).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_about).setOnClickListener(navClickListener);
        navigationView.findViewById(R.id.nav_notice).setOnClickListener(navClickListener);
    }

    /**
     * A cached fix is preferred: network first, then GPS. The first non-null one is used and the
     * method returns. Only when neither provider has a cached fix is a single fresh update
     * requested from each enabled provider. Both may answer, and each answer is uploaded.
     */
    private void requestLocation()
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledWiFi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(enabledWiFi) {
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location != null) {
                updateLocation(location);
                return;
            }
        }

        if(enabledGPS) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location != null) {
                updateLocation(location);
                return;
            }
        }

        if (enabledWiFi) {
            // A null looper delivers the result on the calling thread's looper.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        }

        if (enabledGPS) {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it. From API 11 it offers to open
     * location settings; below that it only informs the user.
     */
    private void showLocationSettingsDialog()
    {
        if (Build.VERSION.SDK_INT >= 11) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.location_service_enable_confirm)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.common_confirm_yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            MainActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(getString(R.string.common_confirm_no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.location_service_disabled)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.common_confirm_yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Runs on every resume, so name, balances and photo reflect changes made in other screens.
     */
    private void updateProfileHeader()
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        ((TextView) navigationView.findViewById(R.id.tvNickName)).setText(String.format("%s(%s)", app.userManager.nickname, app.userManager.getSexAgeText(this)));
        ((TextView) navigationView.findViewById(R.id.tvPoint)).setText(NumberFormat.getNumberInstance().format(app.userManager.point));
        ((TextView) navigationView.findViewById(R.id.tvCash)).setText(NumberFormat.getNumberInstance().format(app.userManager.cash));

        ImageView profileImage = (ImageView)navigationView.findViewById(R.id.iv_profile_image);

        if(StringUtils.isEmpty(app.userManager.profileImage) == false) {
            ImageLoader.getInstance().displayImage(CommonUtils.toThumbnailUrl(app.userManager.profileImage), profileImage);
        }
        else
        {
            // Without a profile image, a default avatar is chosen by sex: 0 selects the male image
            // and any other value the female one.
            profileImage.setImageResource(app.userManager.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
        }
    }

    /**
     * The service is started only when there is no connection. The listeners are registered either
     * way, and setChatState(false, null) marks that no chat partner is open.
     */
    private void connectXmpp()
    {
        if(app.xmppConnection.isConnected() == false)
        {
            app.startService(new Intent(app, XmppEndPointService.class));
        }

        app.xmppConnection.addMessageListener(this);
        app.xmppConnection.setRandomMode(false, null);
        app.xmppConnection.addDeleteListener(this);
    }

    /**
     * Mirror of connectXmpp. It must run in onDestroy so the connection stops calling back into a
     * destroyed activity.
     */
    private void disconnectXmpp()
    {
        app.xmppConnection.removeMessageListener(this);
        app.xmppConnection.setRandomMode(false, null);
        app.xmppConnection.removeDeleteListener(this);
    }

    private Location lastLocation;

    /**
     * Passing null clears lastLocation, and uploadLocation then sends nothing.
     */
    private void updateLocation(Location location)
    {
        lastLocation = location;
        uploadLocation();
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            updateLocation(location);
        }
        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {

        }
        @Override
        public void onProviderEnabled(final String provider) {
        }
        @Override
        public void onProviderDisabled(final String provider) {
        }
    };

    BroadcastReceiver providerReceiver = null;

    /**
     * Listens for provider changes for the lifetime of the activity. When a provider comes back
     * on, location is requested again only if the user has not hidden their location.
     */
    public void initLocationTracking()
    {
        providerReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean enabledGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean enabledWiFi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // With every provider off, the stored fix is dropped rather than kept stale.
                    if (!enabledGPS && !enabledWiFi) {
                        updateLocation(null);
                    }
                    else
                    {
                        if(!app.userManager.isLocationHidden())
                        {
                            requestLocation();
                        }
                    }
                }
            }
        };

        // Registered here and unregistered in onDestroy. unregisterReceiver throws if this
        // registration did not happen.
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledWiFi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(!enabledGPS && !enabledWiFi) {
            showLocationSettingsDialog();
            updateLocation(null);
        }
        else {
            requestLocation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters. app must be assigned before any step that reads it, and initViews runs
        // showTab, which needs the content view to be set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        exitHelper = new ExitConfirmHelper(this);
        app = (MyApplication)getApplicationContext();

        initBase();

        // xmpp 서버로 접속
        connectXmpp();

        initViews();

        initDrawer();

        // 위치정보초기화
        initLocationTracking();

        // 공지정보 불러오기
        loadNotices();

        showTutorialIfNeeded();

        //메세지 receiver 등록
        registerMessageReceiver();

        //웨차트 서비스 등록
        registerWeChat();

        // retry count 초기화
        app.retryCount = 0;
    }

    private void registerMessageReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver, new IntentFilter("com.valmetra.baidu.message"));
    }

    // 메세지를 받으면 뱃지를 갱신한다.
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUnreadBadge();
        }
    };

    private void unregisterMessageReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        // Logout is sent whenever this activity is destroyed, with no callback.
        app.dataManager.logout(this, app.userManager.uid, CommonUtils.getDeviceSerial(this), null);

        disconnectXmpp();

        unregisterMessageReceiver();

        // Pairs with the registration in initLocationTracking.
        unregisterReceiver(providerReceiver);
        // A single update still pending from requestLocation.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles the charge-tab relaunch from the drawer when this instance is reused instead of
        // recreated.
        if(intent != null && intent.getAction() != null && intent.getAction().equals("ShowChargeTabAction"))
        {
            chargeRadio.setChecked(true);
            showTab(2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateProfileHeader();
        refreshUnreadBadge();
    }

    /**
     * Back is handled in steps, and each step consumes the press: close the drawer, show a hidden
     * bottom bar, pop a fragment added by replaceFragment, return to tab 0, and finally ask before
     * quitting.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        // The bar counts as hidden only after the hide animation's end action sets GONE. A press
        // during the animation falls through to the later steps.
        if(navigationGroup.getVisibility() == View.GONE)
        {
            showBottomBar();
            return;
        } else  if(getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
            return;
        }

        if(currentTab != 0)
        {
            liveClubRadio.setChecked(true);
            // performClick runs the radio's listener, which calls showTab(0). setChecked alone
            // would not switch the tab.
            liveClubRadio.performClick();
        }
        else
        {
            MessageDialog.show(this, getString(R.string.app_quit_confirm_title), getString(R.string.app_quit_confirm_message), getString(R.string.common_confirm_yes), getString(R.string.common_confirm_no), new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.finish();
                }
            });
        }
    }

    public void openVideoSearch(int favSex)
    {
        Intent intent = new Intent(this, VideoRandomSearchActivity.class);
        intent.putExtra("fav_sex", favSex);
        startActivity(intent);
    }

    /**
     * Despite the name, this adds the fragment on top of the current one and records it on the
     * back stack, so Back removes it and shows the fragment underneath.
     */
    public void replaceFragment(Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fm_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void setupDrawerToggle(Toolbar toolbar)
    {
        DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    public void showNoteDialog(User user)
    {
        NoteDialog dialog = new NoteDialog(this, user);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Fragment fragment = null;

            switch (requestCode) {
                // Results for request 203 go to the profile fragment only while the profile tab is
                // current and the "Profile" tag is found. Results with other codes, or with a
                // result that is not RESULT_OK, are dropped here.
                case 203:
                    if(currentTab == 1)
                    {
                        fragment = getSupportFragmentManager().findFragmentByTag("Profile");
                        if(fragment != null)
                        {
                            fragment.onActivityResult(requestCode, resultCode, data);
                        }
                    }
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    public void onEmoticonMessage(User partner, String message){
        // A message from the partner of the chat that is open counts as read and leaves the badge
        // alone. While isRandomMode is true, getRandomPartner must not be null.
        ChatMessage.MessageStatus status =
                app.xmppConnection.isRandomMode()
                        && app.xmppConnection.getRandomPartner().uid == partner.uid ?
                        ChatMessage.MessageStatus.MessageStatus_Read :
                        ChatMessage.MessageStatus.MessageStatus_Unread;

        if(status == ChatMessage.MessageStatus.MessageStatus_Unread)
        {
            refreshUnreadBadge();
        }
    }

    @Override
    public void onTextMessage(User partner, String message) {
        ChatMessage.MessageStatus status =
                app.xmppConnection.isRandomMode()
                        && app.xmppConnection.getRandomPartner().uid == partner.uid ?
                        ChatMessage.MessageStatus.MessageStatus_Read :
                        ChatMessage.MessageStatus.MessageStatus_Unread;

        if(status == ChatMessage.MessageStatus.MessageStatus_Unread)
        {
            refreshUnreadBadge();
        }
    }

    @Override
    public void onImageMessage(User partner, String message) {
        ChatMessage.MessageStatus status =
                app.xmppConnection.isRandomMode()
                        && app.xmppConnection.getRandomPartner().uid == partner.uid ?
                        ChatMessage.MessageStatus.MessageStatus_Read :
                        ChatMessage.MessageStatus.MessageStatus_Unread;

        if(status == ChatMessage.MessageStatus.MessageStatus_Unread)
        {
            refreshUnreadBadge();
        }
    }

    @Override
    public void onMessageDelivered(User partner, String message) {
        ChatMessage.MessageStatus status =
                app.xmppConnection.isRandomMode()
                        && app.xmppConnection.getRandomPartner().uid == partner.uid ?
                        ChatMessage.MessageStatus.MessageStatus_Read :
                        ChatMessage.MessageStatus.MessageStatus_Unread;

        if(status == ChatMessage.MessageStatus.MessageStatus_Unread)
        {
            refreshUnreadBadge();
        }
    }

    /**
     * Navigation is delayed 350 ms so the drawer can finish closing before the next screen opens.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        final int id = menuItem.getItemId();

        final DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        dl.closeDrawer(Gravity.START);

        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        handleNavigation(id);
                    }
                },
                350);

        return true;
    }

    /**
     * Setting VISIBLE at the start lets the bar slide up from its hidden offset back to 0.
     */
    public void showBottomBar() {
        navigationGroup.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator(2))
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        navigationGroup.setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    /**
     * Slides the bar down by its own height and sets GONE only once the animation ends.
     * onBackPressed checks for GONE.
     */
    public void hideBottomBar() {
        navigationGroup.animate()
                .translationY(navigationGroup.getHeight())
                .setInterpolator(new AccelerateInterpolator(2))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        navigationGroup.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * tab_index must be 0 to 6. Any other value leaves fragment null.
     */
    public void showTab(int tab_index)
    {
        hideKeyboard();

        Fragment fragment = null;
        String tag = "";

        // Set before the switch, so onBackPressed and onActivityResult see the new tab even before
        // the transaction is applied.
        currentTab = tab_index;

        switch (tab_index) {
            case 0:
                setTitle(R.string.main_title_liveclub);
                fragment = LiveClubFragment.newInstance(3);
                // Each tab gets a tag. onActivityResult finds the profile fragment by the
                // "Profile" tag.
                tag = "LiveClub";
                break;
            case 1:
                setTitle(R.string.main_title_profile);
                fragment = new ProfileFragment();
                tag = "Profile";
                break;
            case 2:
                setTitle(R.string.main_title_charge);
                fragment = new ChargeFragment();
                tag = "Charge";
                break;
            case 3:
                setTitle(R.string.main_title_neighbour);
                fragment = new NeighbourFragment();
                tag = "Neighbour";
                break;
            case 4:
                setTitle(R.string.main_title_ranking);
                fragment = new RankingFragment();
                tag = "Ranking";
                break;
            case 5:
                setTitle(R.string.main_title_liveroom);
                fragment = new LiveRoomFragment();
                tag = "LiveRoom";
                break;
            case 6:
                setTitle(R.string.main_title_waiting);
                fragment = new WaitingFragment();
                tag = "Waiting";
                break;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace removes whatever is in the container, including fragments added by
        // replaceFragment. Their back stack entries stay, however.
        transaction.replace(R.id.fm_container, fragment, tag);
        transaction.commit();
    }

    public void showImageViewer(ArrayList<String> images, int selectedId)
    {
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", images);
        intent.putExtra("selected_id", selectedId);
        startActivity(intent);
    }

    // 읽지 않은 메세지 수를 뱃지에 표시한다.
    public void refreshUnreadBadge() {
        // Nothing is done while badgeView is null.
        if(badgeView == null) return ;

        // May be called from XMPP and broadcast callbacks. Posting to the UI thread keeps the view
        // update on the main thread, and runOnUiThread runs at once when the caller is already on
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int unread = MainActivity.this.app.databaseHelper.getUnreadCount();

                if(unread == 0)
                {
                    // INVISIBLE rather than GONE keeps the badge's space in the layout.
                    badgeView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    badgeView.setVisibility(View.VISIBLE);
                    badgeView.setText(Integer.toString(unread));
                }
            }
        });
    }
}
