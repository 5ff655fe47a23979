package com.valmetra.xmpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valmetra.MyApplication;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmppJobsTest {

    @Test
    public void afterLoginTheServiceConnectsAndLogsIn() throws Exception {
        TestServers.api();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Activity main = Screens.register("Cai", 0);
        assertTrue(main instanceof MainActivity);

        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(XmppEndPointService.class, service).create().startCommand(0, 1);

        Screens.waitFor(() -> app.xmppConnection.isConnected());
    }
}
