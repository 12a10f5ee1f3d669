package com.ixdazo.hms_2716;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import app.stubs.EarphoneStandIn;
import app.stubs.ShadowConnectedBluetoothAdapter;
import app.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectedBluetoothAdapter.class)
public class UpdateActivityTest {

    Application application;
    EarphoneStandIn earphone;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConnectActivity.requiredPermissions);
        earphone = EarphoneStandIn.pairAndConnect();
        earphone.firmwareVersion = 538;
    }

    /** From the main screen's update dialog to the update screen. */
    UpdateActivity startUpdate() throws Exception {
        main = MainActivityTest.startMain().get();
        assertTrue(Start.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle(0);
        Intent intent = shadowOf(application).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    boolean dialogTitled(int title) throws InterruptedException {
        String text = application.getString(title);
        return Start.waitFor(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    boolean messageShown(int message) throws InterruptedException {
        String text = application.getString(message);
        return Start.waitFor(10000, () -> text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** The segments of a firmware image, as the app ships it. */
    List<byte[]> segments(String image) throws Exception {
        InputStream in = application.getAssets().open(image);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        ByteBuffer buffer = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        List<byte[]> segments = new ArrayList<>();
        while (buffer.remaining() > 0) {
            byte[] segment = new byte[buffer.getInt()];
            buffer.get(segment);
            segments.add(segment);
        }
        return segments.subList(1, segments.size());
    }

    @Test
    public void updatesBothEarbudsAndItsOkClosesTheApp() throws Exception {
        UpdateActivity update = startUpdate();
        assertTrue(dialogTitled(R.string.updatetitle_4_1));
        List<byte[]> expected = new ArrayList<>(segments(update.leftImagePath));
        expected.addAll(segments(update.rightImagePath));
        assertEquals(12, earphone.segments.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals(expected.get(i), earphone.segments.get(i));
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle(0);
        assertTrue(update.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aWrongCrcSendsTheSegmentAgain() throws Exception {
        earphone.corruptNextCrc = true;
        startUpdate();
        assertTrue(dialogTitled(R.string.updatetitle_4_1));
        assertTrue(ShadowToast.showedToast("CRC Error"));
        assertEquals(13, earphone.crcRequests);
        assertArrayEquals(earphone.segments.get(0), earphone.segments.get(1));
    }

    @Test
    public void answersReadInTwoPartsAreEachHandledOnce() throws Exception {
        earphone.splitFrames = true;
        // the second part of 39's "pending" answer comes with the whole notice
        earphone.pendingBeforeNotice = true;
        startUpdate();
        assertTrue(dialogTitled(R.string.updatetitle_4_1));
    }

    @Test
    public void twoAnswersReadAtOnceAreBothHandled() throws Exception {
        earphone.pendingBeforeNotice = true;
        startUpdate();
        assertTrue(dialogTitled(R.string.updatetitle_4_1));
    }

    @Test
    public void aLowBatteryShowsItsMessage() throws Exception {
        earphone.battery = 3400;
        startUpdate();
        assertTrue(messageShown(R.string.updatetitle_2_3));
    }

    @Test
    public void anOldEarphoneShowsItsMessage() throws Exception {
        earphone.updateVersion = 1;
        startUpdate();
        assertTrue(messageShown(R.string.updatetitle_2_1));
    }

    @Test
    public void noAnswerShowsTheFailure() throws Exception {
        earphone.silent = true;
        startUpdate();
        assertTrue(dialogTitled(R.string.updatetitle_4_2));
        assertEquals(0, earphone.crcRequests);
    }
}
