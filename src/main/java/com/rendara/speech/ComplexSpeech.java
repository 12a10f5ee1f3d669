/*
 * Drives a shared SpeechEngine directly. The start methods validate input, reset engine flags and
 * wire a pipeline of threads, and the cancel and stop methods tear that pipeline down. In
 * startRecognize and startSTT, a recorder thread and a sender share one fresh queue, and a reader
 * thread handles results. A worker running LaunchTask or ConnectTask receives all of them. Each
 * start publishes a new session id as SpeechEngine.currentSessionId and saves its threads on the
 * engine so the cancel methods can interrupt them.
 */
package com.rendara.speech;

import android.content.Context;
import android.text.TextUtils;

import app.telbenia.ConnectTask;
import app.telbenia.ErrorListener;
import app.telbenia.LaunchTask;
import app.telbenia.SpeechEngine;
import app.telbenia.VerifyKeys;
import app.telbenia.VerifyTask;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ComplexSpeech {
    public SpeechEngine implement;

    public ComplexSpeech(Context context) {
        this.implement = new SpeechEngine(context);
    }

    /**
     * Marks the recognize state cancelled, stops playback and interrupts each thread the engine
     * holds. It then reports error 30009 when no text was recognized, or otherwise passes the
     * result path (result directory plus file name) to onSpeechSuccess. onTextFinish and onFinish
     * follow in both cases when a listener is set.
     */
    public void cancelRecognize() {
        SpeechEngine s = implement;
        s.recogState.cancelled = true;
        s.stopPlayback();
        s.recogRunning.compareAndSet(true, false);
        if (s.workerThread != null) {
            s.workerThread.interrupt();
        }
        if (s.recordThread != null) s.recordThread.interrupt();
        if (s.sendTaskThread != null) s.sendTaskThread.interrupt();
        if (s.recogThread != null) s.recogThread.interrupt();
        s.resultFilePath = SpeechEngine.resultDir + s.resultFileName;
        if (s.recognizeListener != null) {
            if (TextUtils.isEmpty(s.recognizedText)) {
                s.recognizeListener.onError(30009, "No recognition result!");
            } else if (!TextUtils.isEmpty(s.resultFilePath)) {
                s.recognizeListener.onSpeechSuccess(s.resultFilePath);
            }
            s.recognizeListener.onTextFinish();
            s.recognizeListener.onFinish();
        }
    }

    public void cancelRecognizeWithOutCallback() {
        implement.stopRecog();
    }

    /**
     * Unlike cancelRecognize, this stops no playback and builds no result path. onTextFinish is
     * sent only when text was recognized, and onFinish is sent whenever a listener is set.
     */
    public void cancelSTT() {
        SpeechEngine s = implement;
        s.sttState.cancelled = true;
        if (s.workerThread != null) {
            s.workerThread.interrupt();
        }
        if (s.recordThread != null)  s.recordThread.interrupt();
        if (s.sendThread != null)    s.sendThread.interrupt();
        // ttsSendThread holds the reader thread created by startSTT, so this also interrupts
        // result reading.
        if (s.ttsSendThread != null) s.ttsSendThread.interrupt();
        s.recogRunning.compareAndSet(true, false);
        if (s.sttListener != null) {
            if (!TextUtils.isEmpty(s.recognizedText)) s.sttListener.onTextFinish();
            s.sttListener.onFinish();
        }
    }

    public void cancelSTTWithOutCallback() {
        implement.stopStt();
    }

    /**
     * Reports the path built from the result directory and file name through onSpeechSuccess, then
     * calls onFinish.
     */
    public void cancelTTS() {
        SpeechEngine s = implement;
        s.ttsState.cancelled = true;
        s.stopPlayback();
        if (s.ttsThread != null) s.ttsThread.interrupt();
        s.resultFilePath = SpeechEngine.resultDir + s.resultFileName;
        if (s.ttsListener != null) {
            if (!TextUtils.isEmpty(s.resultFilePath)) {
                s.ttsListener.onSpeechSuccess(s.resultFilePath);
            }
            s.ttsListener.onFinish();
        }
    }

    /**
     * Same teardown as cancelTTS, without rebuilding the result path or calling the listener.
     */
    public void cancelTTSWithOutCallback() {
        SpeechEngine s = implement;
        s.ttsState.cancelled = true;
        s.stopPlayback();
        if (s.ttsThread != null) s.ttsThread.interrupt();
    }

    public void cancelTTT() {
        SpeechEngine s = implement;
        // A second call returns here while stopFlag stays set, so the translate thread is
        // interrupted only by the first call.
        if (s.stopFlag.get()) return;
        s.stopFlag.set(true);
        s.translateState.cancelled = true;
        if (s.translateThread != null) s.translateThread.interrupt();
    }

    /**
     * Returns the cached Bluetooth MAC when requested and non-empty, or else the device verify
     * key. Any exception, including unboxing a null useCachedMac, yields an empty string.
     */
    public String getMessage(Context context, Boolean useCachedMac) {
        try {
            if (useCachedMac && !TextUtils.isEmpty(VerifyKeys.getBluetoothMac())) {
                return VerifyKeys.getBluetoothMac();
            }
            return VerifyKeys.getDeviceVerifyKey(context);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Clearing context makes later startRecognize and startSTT calls report error 30004, and makes
     * verifyDevice return without a callback.
     */
    public void release() {
        SpeechEngine s = implement;
        if (s.audioTrack != null) {
            s.audioTrack.release();
            s.audioTrack = null;
        }
        if (s.socketClient != null) s.socketClient.stop();
        if (s.executor != null) s.executor.shutdownNow();
        s.context = null;
    }

    public void startPlay(String wavFilePath, YushuPlayCallback listener) {
        implement.startPlay(wavFilePath, listener);
    }

    public void startRecognize(String language, String tag, boolean needTts,
                               YushuRecognizeCallback listener) {
        SpeechEngine s = implement;
        s.ensureThreads();
        // The id is published before any argument check, so even a rejected call, or one with a
        // null listener, becomes the current session.
        long id = SpeechEngine.nextSessionId();
        s.trackLock.lock();
        SpeechEngine.currentSessionId = id;
        s.trackLock.unlock();
        if (listener == null) return;
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(language)) {
            listener.onError(30002, "Arguments are null!");
            return;
        }
        if (s.context == null) {
            listener.onError(30004, "context is null!");
            return;
        }
        if (s.socketClient == null) {
            listener.onError(30004, "socket is unprepared!");
            return;
        }
        // A new queue per session, shared by the recorder thread and the sender built below.
        s.pendingSendQueue = new ConcurrentLinkedQueue<>();
        s.recognizeListener = listener;
        s.recogRunning.set(true);
        s.playing.set(true);
        s.sending.set(false);
        s.recognizedText = null;
        s.ttsRunning.set(needTts);

        SpeechEngine.TextSender sender = s.new TextSender(id, s.pendingSendQueue, null);
        SpeechEngine.TextSenderThread senderThread = s.new TextSenderThread(id, sender);
        SpeechEngine.AudioRecorderThread recorderThread = s.new AudioRecorderThread(id, s.pendingSendQueue);
        SpeechEngine.ResultReader reader = s.new ResultReader(id, null);
        SpeechEngine.ResultReaderThread readerThread = s.new ResultReaderThread(id, reader);
        Thread worker = new Thread(new LaunchTask(s, id, recorderThread, needTts, language, tag,
                sender, reader, senderThread, readerThread));
        // These are stored on the engine so cancelRecognize can interrupt them. Only the worker is
        // started here; the other threads are handed to LaunchTask.
        s.sendTaskThread = senderThread;
        s.recogThread = readerThread;
        s.recordThread = recorderThread;
        s.workerThread = worker;
        worker.start();
    }

    public void startSTT(String language, YushuRecognizeCallback listener) {
        SpeechEngine s = implement;
        s.ensureThreads();
        long id = SpeechEngine.nextSessionId();
        s.trackLock.lock();
        SpeechEngine.currentSessionId = id;
        s.trackLock.unlock();
        if (listener == null) return;
        if (TextUtils.isEmpty(language)) {
            listener.onError(30002, "Arguments are null!");
            return;
        }
        if (s.context == null) {
            listener.onError(30004, "context is null!");
            return;
        }
        if (s.socketClient == null) {
            listener.onError(30004, "socket is unprepared!");
            return;
        }
        // Same setup as startRecognize without the playing and ttsRunning flags. The reader thread
        // is saved in ttsSendThread, which cancelSTT interrupts.
        s.pendingSendQueue = new ConcurrentLinkedQueue<>();
        s.sttListener = listener;
        s.recogRunning.set(true);
        s.sending.set(false);
        s.recognizedText = null;

        SpeechEngine.AudioSender sender = s.new AudioSender(id, s.pendingSendQueue, null);
        SpeechEngine.AudioSenderThread senderThread = s.new AudioSenderThread(id, sender);
        SpeechEngine.AudioRecorderThread recorderThread = s.new AudioRecorderThread(id, s.pendingSendQueue);
        SpeechEngine.RecogReader reader = s.new RecogReader(id, null);
        SpeechEngine.RecogReaderThread readerThread = s.new RecogReaderThread(id, reader);
        Thread worker = new Thread(new ConnectTask(s, id, recorderThread, language, sender, reader, senderThread, readerThread));
        s.sendThread = senderThread;
        s.ttsSendThread = readerThread;
        s.recordThread = recorderThread;
        s.workerThread = worker;
        worker.start();
    }

    public void startTTS(String tag, String text, boolean needTts,
                         YushuSpeechCallback listener) {
        implement.startTts(tag, text, needTts, listener);
    }

    public void startTTT(String text, String tag, String language,
                         ErrorListener listener) {
        implement.startTranslate(text, tag, language, listener);
    }

    public void stopPlay() {
        implement.stopPlayback();
    }

    /**
     * Delegates to markRecogStopped, whereas cancelRecognize also interrupts threads and sends
     * callbacks.
     */
    public void stopRecognize() {
        implement.markRecogStopped();
    }

    /**
     * Clears only the running flag; no thread is interrupted and no callback fires.
     */
    public void stopSTT() {
        implement.recogRunning.compareAndSet(true, false);
    }

    /**
     * Returns without a callback when the listener or context is null. Otherwise it stores the
     * listener and force flag on the engine before queuing VerifyTask on the engine's executor.
     */
    public void verifyDevice(YushuVerifyCallback listener, boolean force) {
        SpeechEngine s = implement;
        s.ensureThreads();
        if (listener == null || s.context == null) return;
        s.verifyListener = listener;
        s.forceVerify = force;
        s.executor.execute(new VerifyTask(s, listener));
    }
}
