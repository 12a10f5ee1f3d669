package com.ixdazo.hms_2716;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.stubs.EarphoneStandIn;
import app.stubs.ShadowConnectedBluetoothAdapter;
import app.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectedBluetoothAdapter.class)
public class ConnectActivityTest {

    Application application;
    EarphoneStandIn earphone;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConnectActivity.requiredPermissions);
        earphone = EarphoneStandIn.pairAndConnect();
    }

    ActivityController<ConnectActivity> start() {
        return Robolectric.buildActivity(ConnectActivity.class).setup();
    }

    boolean toastShown(int text) throws InterruptedException {
        return Start.waitFor(6000, () -> application.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void findsTheEarphoneAndOpensTheMainScreenWithItsAddress() throws Exception {
        ConnectActivity activity = start().get();
        assertTrue(Start.waitFor(6000, () -> shadowOf(application).peekNextStartedActivity() != null));
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(EarphoneStandIn.ADDRESS, next.getStringExtra("device_address"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherDeviceGivesTheBluetoothError() throws Exception {
        shadowOf(earphone.device).setName("Other headset");
        ActivityController<ConnectActivity> controller = start();
        assertTrue(toastShown(R.string.bluetootherror));
        controller.pause();
        assertEquals(null, shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void noNetworkGivesTheNetworkError() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        ActivityController<ConnectActivity> controller = start();
        assertTrue(toastShown(R.string.wifi_error));
        controller.pause();
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectActivity activity = start().get();
        assertTrue(Start.waitFor(6000, () -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void missingPermissionsOpenTheRequestAndItsQuitClosesTheApp() throws Exception {
        shadowOf(application).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        ConnectActivity activity = start().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionsActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(activity).receiveResult(request, 1, null);
        assertTrue(activity.isFinishing());
    }
}
