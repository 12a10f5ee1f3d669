package com.ixdazo.hms_2716;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.audio.ChatMessage;
import app.audio.transfer.AudioPlayer;
import app.audio.transfer.AudioUtils;
import app.stubs.EarphoneStandIn;
import app.stubs.ShadowConnectedBluetoothAdapter;
import app.stubs.SpeechServerStandIn;
import app.stubs.Start;

import com.rendara.speech.ComplexSpeechTest;
import com.rendara.speech.StoredVerification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectedBluetoothAdapter.class)
public class MainActivityTest {

    Application application;
    EarphoneStandIn earphone;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConnectActivity.requiredPermissions);
        earphone = EarphoneStandIn.pairAndConnect();
    }

    public static ActivityController<MainActivity> startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("device_address", EarphoneStandIn.ADDRESS)
                .putExtra("device_name", EarphoneStandIn.NAME);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static boolean mainScreenShown(MainActivity activity) throws InterruptedException {
        return Start.waitFor(5000, () -> activity.findViewById(R.id.cover_layout).getVisibility() != View.VISIBLE);
    }

    boolean received(int command) {
        synchronized (earphone.received) {
            return earphone.received.stream().anyMatch(p -> p.length > 4 && (p[4] & 0xFF) == command);
        }
    }

    @Test
    public void linksSendsHelloAndVersionQueryAndShowsTheMainScreen() throws Exception {
        MainActivity activity = startMain().get();
        assertTrue(mainScreenShown(activity));
        assertTrue(received(0xa1));
        assertTrue(received(0x51));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msglinearlayout).getVisibility());
        assertEquals("TW", activity.leftButton.getText().toString());
        assertEquals("US", activity.rightButton.getText().toString());
    }

    @Test
    public void aReplyReadInTwoPartsIsAssembled() throws Exception {
        earphone.splitFrames = true;
        assertTrue(mainScreenShown(startMain().get()));
    }

    @Test
    public void olderFirmwareOffersTheUpdateWhichGetsTheLink() throws Exception {
        earphone.firmwareVersion = 538;
        MainActivity activity = startMain().get();
        assertTrue(Start.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(application.getString(R.string.updatetitle_1), shadowOf(dialog).getMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cover_layout).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle(0);
        assertEquals(UpdateActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        assertSame(activity.socketThread, AudioUtils.socketThread);
    }

    @Test
    public void aFailedLinkShowsTheInterruptionAndTheNextResumeLinksAgain() throws Exception {
        // out of range
        earphone.socket.close();
        earphone.fromApp.close();
        earphone.toApp.close();
        ActivityController<MainActivity> controller = startMain();
        Start.idle(100);
        assertEquals(application.getString(R.string.connect_interruption), ShadowToast.getTextOfLatestToast());
        // back in range: a new link
        ShadowBluetoothDevice.reset();
        earphone = EarphoneStandIn.pairAndConnect();
        controller.pause().resume();
        assertTrue(mainScreenShown(controller.get()));
    }

    /** Two frames as three reads: a's head, a's rest with b's head, b's rest. */
    static byte[][] acrossReads(byte[] a, byte[] b, int cut) {
        byte[] middle = new byte[a.length];
        System.arraycopy(a, cut, middle, 0, a.length - cut);
        System.arraycopy(b, 0, middle, a.length - cut, cut);
        return new byte[][]{Arrays.copyOf(a, cut), middle, Arrays.copyOfRange(b, cut, b.length)};
    }

    /** Each read handed on as the socket thread does. */
    static void read(Handler handler, byte[]... reads) {
        for (byte[] data : reads) {
            handler.obtainMessage(0, data.length, -1, AudioUtils.toHexString(data)).sendToTarget();
        }
    }

    boolean stoppedStateSentFor(int side) {
        synchronized (earphone.received) {
            return earphone.received.stream().anyMatch(p -> (p[4] & 0xFF) == 0xa6 && p[5] == 0 && p[6] == side);
        }
    }

    @Test
    public void framesSplitAcrossReadsAreEachHandled() throws Exception {
        MainActivity activity = startMain().get();
        assertTrue(mainScreenShown(activity));
        byte[] leftReleased = EarphoneStandIn.info(0xa5, EarphoneStandIn.LEFT, 0, 0);
        byte[] rightReleased = EarphoneStandIn.info(0xa5, EarphoneStandIn.RIGHT, 0, 0);
        // PI frames cut across reads
        earphone.received.clear();
        read(activity.socketHandler, acrossReads(EarphoneStandIn.piFrame(8, 0, leftReleased),
                EarphoneStandIn.piFrame(8, 0, rightReleased), 5));
        assertTrue(Start.waitFor(3000, () -> stoppedStateSentFor(EarphoneStandIn.LEFT) && stoppedStateSentFor(EarphoneStandIn.RIGHT)));
        // FF AA frames cut across whole PI frames
        earphone.received.clear();
        for (byte[] part : acrossReads(rightReleased, leftReleased, 4)) {
            read(activity.socketHandler, EarphoneStandIn.piFrame(8, 0, part));
        }
        assertTrue(Start.waitFor(3000, () -> stoppedStateSentFor(EarphoneStandIn.LEFT) && stoppedStateSentFor(EarphoneStandIn.RIGHT)));
    }

    @Test
    public void startClearsCachedSpeechFilesOnly() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "audio/server");
        dir.mkdirs();
        File speech = new File(dir, "result1.pcm");
        File other = new File(dir, "notes.txt");
        assertTrue(speech.createNewFile() && other.createNewFile());
        startMain();
        assertTrue(Start.waitFor(3000, () -> !speech.exists()));
        assertTrue(other.exists());
    }

    InfoActivity openInfo() throws Exception {
        earphone.firmwareVersion = 0x021B;
        MainActivity main = startMain().get();
        assertTrue(mainScreenShown(main));
        main.infoIcon.performClick();
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertTrue(Start.waitFor(3000, () -> info.infoTitle3View.getText().toString().equals("Firmware version 2.27")));
        return info;
    }

    @Test
    public void infoScreenShowsAppAndFirmwareVersionsAndBackCloses() throws Exception {
        InfoActivity info = openInfo();
        assertEquals("App version 1.0", info.infoTitle2View.getText().toString());
        // both version lines lie within the window, each as high as its text
        View window = info.getWindow().getDecorView();
        for (TextView line : new TextView[]{info.infoTitle2View, info.infoTitle3View}) {
            int[] location = new int[2];
            line.getLocationInWindow(location);
            assertTrue(line.getHeight() >= line.getTextSize() && location[1] + line.getHeight() <= window.getHeight());
        }
        info.backButton.performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void infoScreenShowsAVersionReplySplitAcrossReads() throws Exception {
        InfoActivity info = openInfo();
        byte[] ack = EarphoneStandIn.info(0xa3, 0x51, 0, 0);
        // PI frames cut across reads
        read(info.messageHandler, acrossReads(EarphoneStandIn.piFrame(8, 0, ack),
                EarphoneStandIn.piFrame(8, 0, EarphoneStandIn.versionReply(0x0301)), 5));
        assertTrue(Start.waitFor(3000, () -> info.infoTitle3View.getText().toString().equals("Firmware version 3.1")));
        // FF AA frames cut across whole PI frames
        for (byte[] part : acrossReads(ack, EarphoneStandIn.versionReply(0x0302), 4)) {
            read(info.messageHandler, EarphoneStandIn.piFrame(8, 0, part));
        }
        assertTrue(Start.waitFor(3000, () -> info.infoTitle3View.getText().toString().equals("Firmware version 3.2")));
    }

    @Test
    public void unverifiedPressOnlySendsTheStoppedState() throws Exception {
        MainActivity activity = startMain().get();
        assertTrue(mainScreenShown(activity));
        earphone.received.clear();
        earphone.press(EarphoneStandIn.LEFT);
        assertTrue(Start.waitFor(3000, () -> received(0xa6)));
        byte[] state = earphone.received.stream().filter(p -> (p[4] & 0xFF) == 0xa6).findFirst().get();
        assertEquals(0, state[5]);
        assertFalse(activity.verified);
        assertEquals(0, activity.messages.size());
        assertNotNull(activity.headset);
    }

    /** A verified main screen, its microphone giving so many bytes of audio. */
    MainActivity verifiedMain(int audioBytes) throws Exception {
        StoredVerification.store(application);
        new ComplexSpeechTest.Microphone(audioBytes);
        MainActivity activity = startMain().get();
        assertTrue(mainScreenShown(activity));
        assertTrue(Start.waitFor(5000, () -> activity.verified && activity.speech.implement.socketClient != null));
        return activity;
    }

    @Test
    public void aPressIsRecognizedTranslatedShownAndPlayed() throws Exception {
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> tracks.add(track);
        ShadowAudioTrack.addAudioDataListener(listener);
        try (SpeechServerStandIn server = SpeechServerStandIn.start()) {
            MainActivity activity = verifiedMain(32000);
            earphone.press(EarphoneStandIn.RIGHT);
            assertTrue(Start.waitFor(5000, () -> activity.messages.size() == 1));
            assertEquals(1, activity.messages.get(0).side);
            earphone.release(EarphoneStandIn.RIGHT);
            // the speech comes after the last translation; played, then its file is gone
            assertTrue(Start.waitFor(5000, () -> activity.speechResult != null));
            File played = new File(activity.speechResult);
            assertTrue(Start.waitFor(5000, () -> !played.exists()));
            ChatMessage message = activity.messages.get(0);
            assertEquals("heard 32000 bytes", message.text);
            assertEquals("[zh-TW] heard 32000 bytes", message.translation);
            Start.idle(100);
            View item = activity.messageList.getChildAt(0);
            assertEquals(message.text, ((TextView) item.findViewById(R.id.msg_text)).getText().toString());
            assertEquals(message.translation, ((TextView) item.findViewById(R.id.msg_translation)).getText().toString());
            // the earphone is told that nothing is translated
            assertTrue(Start.waitFor(5000, () -> !activity.recognizing && !AudioPlayer.instance.playing
                    && activity.commandBuffer[5] == 0));
            // the player's track is released
            assertTrue(Start.waitFor(5000, () -> tracks.get(0).getState() == AudioTrack.STATE_UNINITIALIZED));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void aPressWithNothingHeardClearsItsPlaceholder() throws Exception {
        try (SpeechServerStandIn server = SpeechServerStandIn.start()) {
            MainActivity activity = verifiedMain(0);
            earphone.press(EarphoneStandIn.LEFT);
            assertTrue(Start.waitFor(5000, () -> activity.messages.size() == 1));
            earphone.release(EarphoneStandIn.LEFT);
            assertTrue(Start.waitFor(5000, () -> !activity.recognizing && activity.messages.isEmpty()));
        }
    }

    @Test
    public void aServerFailureShowsTheErrorAndClearsThePlaceholder() throws Exception {
        try (SpeechServerStandIn server = SpeechServerStandIn.start()) {
            server.failure = 30011;
            // less than the server's first partial result: the message is still a placeholder
            MainActivity activity = verifiedMain(8000);
            earphone.press(EarphoneStandIn.LEFT);
            assertTrue(Start.waitFor(5000, () -> activity.messages.size() == 1));
            earphone.release(EarphoneStandIn.LEFT);
            assertTrue(Start.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals(application.getString(R.string.errorcode),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertEquals(0, activity.messages.size());
        }
    }

    @Test
    public void noSessionWithinTwoSecondsGivesTheNetworkError() throws Exception {
        MainActivity activity = verifiedMain(0);
        earphone.press(EarphoneStandIn.LEFT);
        assertTrue(Start.waitFor(4000, () -> application.getString(R.string.wifi_error).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.recognizing);
        assertEquals(0, activity.messages.size());
    }
}
