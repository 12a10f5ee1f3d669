package com.rendara.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioTrack;

import app.audio.transfer.LanguageTable;
import app.stubs.LicenceServerStandIn;
import app.stubs.SpeechServerStandIn;
import app.telbenia.ConnectionManager;
import app.telbenia.ErrorListener;
import app.telbenia.LanguageCodes;
import app.telbenia.SpeechEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ComplexSpeechTest {
    private static final long TIMEOUT_MS = 15000;

    private Application app;
    private SpeechServerStandIn server;
    private ComplexSpeech speech;
    private final AtomicInteger played = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener counter =
            (track, data, format) -> played.addAndGet(data.length);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SpeechServerStandIn.start();
        speech = new ComplexSpeech(app);
        ShadowAudioTrack.addAudioDataListener(counter);
    }

    @After
    public void tearDown() throws Exception {
        speech.release();
        server.close();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(counter);
    }

    @Test
    public void verifyWithNothingStoredGetsTheLicenceRefusalAndStoresNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Events events = new Events();
        try (LicenceServerStandIn licence = LicenceServerStandIn.start()) {
            speech.verifyDevice(events, true);
            events.await("error");
        }
        assertEquals(List.of("error " + LicenceServerStandIn.CODE + " " + LicenceServerStandIn.MESSAGE), events.list);
        String deviceId = speech.implement.deviceId;
        assertFalse(deviceId.isEmpty());
        assertFalse(speech.implement.prefs.contains("yushuverify" + deviceId));
        assertFalse(new File(app.getExternalFilesDir(null), "client" + deviceId + ".bks").exists());
        assertNull(speech.implement.socketClient);
    }

    @Test
    public void recognizeGivesItsCallbacksInOrderFromItsOwnAudio() throws Exception {
        verified();
        Microphone mic = new Microphone(32000);
        Events events = new Events();
        speech.startRecognize("en-US", "ja-JP", false, events);
        mic.awaitDrained();
        speech.stopRecognize();
        events.await("finish");
        String translation = "[ja-JP] heard 32000 bytes";
        assertEquals(List.of("open",
                "recognize0 heard 16000 bytes", "translate0 [ja-JP] heard 16000 bytes",
                "recognize0 heard 32000 bytes", "translate0 [ja-JP] heard 32000 bytes",
                "recognize1 heard 32000 bytes", "translate1 " + translation,
                "speech " + events.path, "textFinish", "finish"), events.list);
        assertTrue(events.path.startsWith(SpeechEngine.resultDir) && events.path.endsWith(".pcm"));
        assertEquals(SpeechServerStandIn.toneBytes(translation), new File(events.path).length());
        assertEquals(0, played.get());
    }

    @Test
    public void sttGivesTheRecognitionOfItsAudio() throws Exception {
        verified();
        Microphone mic = new Microphone(16000);
        Events events = new Events();
        speech.startSTT("de-DE", events);
        mic.awaitDrained();
        speech.stopSTT();
        events.await("finish");
        assertEquals(List.of("open", "recognize0 heard 16000 bytes", "recognize1 heard 16000 bytes",
                "textFinish", "finish"), events.list);
    }

    @Test
    public void ttsSavesAndPlaysTheSpeechOfTheText() throws Exception {
        verified();
        Events events = new Events();
        speech.startTTS("fr-FR", "bonjour tout le monde", true, events);
        events.await("finish");
        assertEquals(List.of("open", "speech " + events.path, "finish"), events.list);
        int bytes = SpeechServerStandIn.toneBytes("bonjour tout le monde");
        assertEquals(bytes, new File(events.path).length());
        assertEquals(bytes, played.get());
    }

    @Test
    public void tttGivesTheTranslationWithCodeZero() throws Exception {
        verified();
        Events events = new Events();
        speech.startTTT("good morning", "ko-KR", "en-US", events);
        events.await("error");
        assertEquals(List.of("error 0 [ko-KR] good morning"), events.list);
    }

    @Test
    public void playPlaysAWholePcmFileAndRefusesAMissingOne() throws Exception {
        File pcm = new File(app.getExternalFilesDir(null), "some.pcm");
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(new byte[9600]);
        }
        Events events = new Events();
        speech.startPlay(pcm.getPath(), events);
        events.await("success");
        assertEquals(9600, played.get());

        Events missing = new Events();
        speech.startPlay(new File(pcm.getParent(), "none.pcm").getPath(), missing);
        missing.await("error");
        assertTrue(missing.list.get(0).startsWith("error 30002 "));
        assertEquals(List.of("success"), events.list);
    }

    @Test
    public void badArgumentsGet30002() throws Exception {
        verified();
        Events emptyLanguage = new Events();
        speech.startRecognize("", "ja-JP", false, emptyLanguage);
        assertEquals("error 30002 Arguments are null!", emptyLanguage.list.get(0));

        Events emptyText = new Events();
        speech.startTTT("", "ja-JP", "en-US", emptyText);
        assertEquals("error 30002 Arguments are null!", emptyText.list.get(0));

        Events unknownLanguage = new Events();
        speech.startTTS("xx-XX", "hello", false, unknownLanguage);
        unknownLanguage.await("error");
        assertEquals(List.of("error 30002 language code is invalid or useless"), unknownLanguage.list);
    }

    @Test
    public void withNoServerListeningRecognizeGets30004() throws Exception {
        verified();
        server.close();
        new Microphone(3200);
        Events events = new Events();
        speech.startRecognize("en-US", "ja-JP", false, events);
        events.await("error");
        assertEquals(1, events.list.size());
        assertTrue(events.list.get(0), events.list.get(0).startsWith("error 30004 "));
    }

    @Test
    public void cancelWithoutCallbackEndsTheSessionSilently() throws Exception {
        verified();
        new Microphone(64000);
        Events events = new Events();
        speech.startRecognize("en-US", "ja-JP", false, events);
        events.await("open");
        speech.cancelRecognizeWithOutCallback();
        for (Thread thread : new Thread[]{speech.implement.recordThread, speech.implement.sendTaskThread,
                speech.implement.recogThread}) {
            thread.join(TIMEOUT_MS);
            assertFalse(thread.getName(), thread.isAlive());
        }
        for (String event : events.list) {
            assertTrue(event, event.equals("open") || event.startsWith("recognize0") || event.startsWith("translate0"));
        }
    }

    @Test
    public void aFailedKeepAliveProbeClosesItsSocket() throws Exception {
        verified();
        ConnectionManager.KeepAliveWorker keepAlive = speech.implement.socketClient.keepAlive;
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (keepAlive.socket == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Socket probed = keepAlive.socket;
        // the probe's read times out after 10 s
        server.quiet = true;
        deadline = System.currentTimeMillis() + 2 * TIMEOUT_MS;
        while (!probed.isClosed() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(probed.isClosed());
    }

    @Test
    public void languageCodesNumberTheLocaleTagsAndGiveZeroForNone() {
        assertEquals(0, LanguageCodes.codeOf(null));
        assertEquals(0, LanguageCodes.codeOf(""));
        assertEquals(0, LanguageCodes.codeOf("xx-XX"));
        for (int i = 0; i < LanguageTable.localeTags.length; i++) {
            assertEquals(i + 1, LanguageCodes.codeOf(LanguageTable.localeTags[i]));
        }
        assertTrue(LanguageTable.localeTags.length < 256);
    }

    // 从保存的、仍有效的认证开始：VerifyTask 回调 onSuccess，并建好本设备的连接
    private void verified() throws Exception {
        StoredVerification.store(app);
        Events events = new Events();
        speech.verifyDevice(events, true);
        events.await("success");
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (speech.implement.socketClient == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(List.of("success"), events.list);
    }

    // 麦克风：给出 bytes 字节的声音，之后没有声音
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final AtomicInteger left;

        public Microphone(int bytes) {
            left = new AtomicInteger(bytes);
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            int n = Math.min(sizeInBytes, left.get());
            Arrays.fill(audioData, offsetInBytes, offsetInBytes + n, (byte) 7);
            left.addAndGet(-n);
            return n;
        }

        void awaitDrained() throws InterruptedException {
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (left.get() > 0) {
                if (System.currentTimeMillis() > deadline) fail("the microphone was not read");
                Thread.sleep(10);
            }
        }
    }

    // 记下 SDK 的回调
    private static class Events implements YushuRecognizeCallback, YushuSpeechCallback, YushuPlayCallback,
            YushuVerifyCallback, ErrorListener {
        final List<String> list = new ArrayList<>();
        volatile String path;

        synchronized void add(String event) {
            list.add(event);
        }

        void await(String prefix) throws InterruptedException {
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (System.currentTimeMillis() < deadline) {
                synchronized (this) {
                    for (String event : list) {
                        if (event.startsWith(prefix)) return;
                    }
                }
                Thread.sleep(10);
            }
            fail("no " + prefix + " in " + list);
        }

        @Override
        public void onRecognizeSuccess(int seq, String text) {
            add("recognize" + seq + " " + text);
        }

        @Override
        public void onTranslateSuccess(int seq, String text) {
            add("translate" + seq + " " + text);
        }

        @Override
        public void onSpeechSuccess(String filePath) {
            path = filePath;
            add("speech " + filePath);
        }

        @Override
        public void onError(int code, String msg) {
            add("error " + code + " " + msg);
        }

        @Override
        public void onOpen() {
            add("open");
        }

        @Override
        public void onFinish() {
            add("finish");
        }

        @Override
        public void onTextFinish() {
            add("textFinish");
        }

        @Override
        public void onSuccess() {
            add("success");
        }
    }
}
