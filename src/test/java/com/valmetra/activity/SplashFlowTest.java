package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.model.CurrentUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {

    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        TestServers.api();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("device-" + System.nanoTime());
    }

    @Test
    public void firstLaunchRegistersAndOpensMain() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity register = Screens.next();
        assertTrue(register instanceof RegisterActivity);

        ((EditText) register.findViewById(R.id.etNickname)).setText("Ann");
        ((EditText) register.findViewById(R.id.tvMotto)).setText("Hello there");
        ((TextView) register.findViewById(R.id.tvAge)).setText("1995" + register.getString(R.string.common_year));
        ((RadioButton) register.findViewById(R.id.btSexFemale)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.swAlarmVideo)).setChecked(true);
        register.findViewById(R.id.btRegister).performClick();

        Activity main = Screens.next();
        assertTrue(main instanceof MainActivity);
        CurrentUser saved = CurrentUser.load(app);
        assertTrue(saved.uid > 0);
        assertEquals("Ann", saved.nickname);
        assertEquals(1, saved.sex);
        assertEquals(1995, saved.birth);
    }
}
