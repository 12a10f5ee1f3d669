package app.telbenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.ixdazo.hms_2716.R;
import com.rendara.speech.VerifyResponse;
import com.rendara.speech.YushuPlayCallback;
import com.rendara.speech.YushuRecognizeCallback;
import com.rendara.speech.YushuSpeechCallback;
import com.rendara.speech.YushuVerifyCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class SpeechEngine {

    // 握手之后的会话帧：4 字节长度（大端，含类型字节），1 字节类型，数据
    public static final int FRAME_AUDIO = 1;       // 客户端发：16 kHz 16 位单声道 PCM
    public static final int FRAME_TEXT = 2;        // 客户端发：要合成或翻译的文本（UTF-8）
    public static final int FRAME_END = 3;         // 客户端发：录音结束
    public static final int FRAME_RECOGNIZED = 4;  // 服务端发：1 字节序号（0 中间结果，1 最终结果）+ 识别文本
    public static final int FRAME_TRANSLATED = 5;  // 服务端发：1 字节序号 + 译文
    public static final int FRAME_SPEECH = 6;      // 服务端发：语音，16 kHz 16 位单声道 PCM
    public static final int FRAME_DONE = 7;        // 服务端发：会话结束
    public static final int FRAME_ERROR = 8;       // 服务端发：4 字节错误码（大端）+ 说明

    // 服务端语音保存的目录（CacheCleanupTask 清理其中的 *.pcm）
    public static String resultDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio/server/";
    public static volatile long currentSessionId;
    private static final AtomicLong sessionIds = new AtomicLong();

    public Context context;
    public SharedPreferences prefs;
    public ExecutorService executor;
    public final ReentrantLock trackLock = new ReentrantLock();
    public AudioTrack audioTrack;
    public volatile ConnectionManager socketClient;
    public String speechHost;
    public String deviceId;
    public boolean closed;
    public boolean connected;
    public final Object connectLock = new Object();
    public boolean forceVerify;
    public final AtomicBoolean recogRunning = new AtomicBoolean(false);
    public final AtomicBoolean playing = new AtomicBoolean(false);
    public final AtomicBoolean sending = new AtomicBoolean(false);
    public final AtomicBoolean ttsRunning = new AtomicBoolean(false);
    public final AtomicBoolean stopFlag = new AtomicBoolean(true);
    public final StateHolder recogState = new StateHolder();
    public final StateHolder sttState = new StateHolder();
    public final StateHolder ttsState = new StateHolder();
    public final StateHolder translateState = new StateHolder();
    public Thread workerThread;
    public Thread recordThread;
    public Thread sendTaskThread;
    public Thread recogThread;
    public Thread sendThread;
    public Thread ttsSendThread;
    public Thread ttsThread;
    public Thread translateThread;
    public ConcurrentLinkedQueue<byte[]> pendingSendQueue;
    public volatile String recognizedText;
    public volatile String resultFileName;
    public String resultFilePath;
    public YushuRecognizeCallback recognizeListener;
    public YushuRecognizeCallback sttListener;
    public YushuSpeechCallback ttsListener;
    public YushuVerifyCallback verifyListener;

    public SpeechEngine(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("yushu", Context.MODE_PRIVATE);
        this.speechHost = context.getString(R.string.speech_host);
    }

    public static long nextSessionId() {
        return sessionIds.incrementAndGet();
    }

    public void ensureThreads() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
    }

    // ------------会话帧------------//
    public static void writeFrame(OutputStream out, int type, byte[] data) throws IOException {
        int length = data.length + 1;
        byte[] frame = new byte[4 + length];
        frame[0] = (byte) (length >>> 24);
        frame[1] = (byte) (length >>> 16);
        frame[2] = (byte) (length >>> 8);
        frame[3] = (byte) length;
        frame[4] = (byte) type;
        System.arraycopy(data, 0, frame, 5, data.length);
        out.write(frame);
        out.flush();
    }

    // 读一帧，返回的数组首字节是类型
    public static byte[] readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 1 || length > (1 << 24)) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    public static void closeQuietly(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignore) {
        }
    }

    // ------------连接------------//
    // 按握手模式取会话的 socket：0 双语识别，1 单语识别，2 文本翻译，3 语音合成。
    // 参数不对回调 30002，连不上回调 30004；会话已取消或已被新会话取代时不回调，返回 null
    public Socket openSession(long id, int mode, String from, String to, StateHolder state, ErrorListener errors) {
        final Socket[] opened = new Socket[1];
        final String[] failure = new String[1];
        SocketCallback callback = new SocketCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onSocket(Socket socket) {
                opened[0] = socket;
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // 30016、30018 之后还会再试一次
                if (errCode != 30016 && errCode != 30018) failure[0] = String.valueOf(errMsg);
            }
        };
        ConnectionManager client = socketClient;
        try {
            if (mode == 0) {
                client.connectDoubleMode(context, id, client.host, client.port, client.timeoutSeconds,
                        from, to, 0, 0, 0, deviceId, callback, state);
            } else if (mode == 1) {
                client.connectMonolingualMode(context, id, client.host, client.port, client.timeoutSeconds,
                        from, 0, deviceId, callback, state);
            } else if (mode == 2) {
                client.connectPairingMode(context, id, client.host, client.port, client.timeoutSeconds,
                        from, to, deviceId, callback, state);
            } else {
                client.connectSingleMode(context, id, client.host, client.port, client.timeoutSeconds,
                        from, 0, deviceId, callback, state);
            }
        } catch (IllegalArgumentException e) {
            errors.onError(30002, e.getMessage());
            return null;
        } catch (Exception e) {
            failure[0] = String.valueOf(e.getMessage());
        }
        if (opened[0] != null && (state.cancelled || id != currentSessionId)) {
            closeQuietly(opened[0]);
            return null;
        }
        if (opened[0] == null && failure[0] != null && !state.cancelled && id == currentSessionId) {
            errors.onError(30004, failure[0]);
        }
        return opened[0];
    }

    public void rebuildSocketClient() {
        if (socketClient != null) socketClient.stop();
        socketClient = new ConnectionManager(context, deviceId, speechHost,
                context.getResources().getInteger(R.integer.speech_port));
    }

    // ------------识别------------//
    public static void startRecogFor(SpeechEngine s, long id, AudioRecorderThread recorder, boolean needTts,
                                     String from, String to, TextSender sender, ResultReader reader,
                                     TextSenderThread senderThread, ResultReaderThread readerThread) {
        s.recogState.cancelled = false;
        s.resultFileName = id + ".pcm";
        s.stream(id, 0, recorder, from, to, sender, reader, senderThread, readerThread, s.recogState);
    }

    public static void startSttFor(SpeechEngine s, long id, AudioRecorderThread recorder, String language,
                                   AudioSender sender, RecogReader reader,
                                   AudioSenderThread senderThread, RecogReaderThread readerThread) {
        s.sttState.cancelled = false;
        s.stream(id, 1, recorder, language, null, sender, reader, senderThread, readerThread, s.sttState);
    }

    // 先开始录音（连接期间的声音留在队列里），连上后 onOpen，再开始发送和读取结果
    public void stream(long id, int mode, AudioRecorderThread recorder, String from, String to,
                       TextSender sender, ResultReader reader, Thread senderThread, Thread readerThread,
                       StateHolder state) {
        recorder.start();
        Socket socket = openSession(id, mode, from, to, state, reader.listener::onError);
        if (socket == null) {
            recorder.interrupt();
            return;
        }
        sender.socket = socket;
        reader.socket = socket;
        reader.listener.onOpen();
        readerThread.start();
        senderThread.start();
    }

    public void markRecogStopped() {
        recogRunning.compareAndSet(true, false);
    }

    public void stopRecog() {
        recogState.cancelled = true;
        stopPlayback();
        recogRunning.compareAndSet(true, false);
        if (recordThread != null) recordThread.interrupt();
        if (sendTaskThread != null) sendTaskThread.interrupt();
        if (recogThread != null) recogThread.interrupt();
    }

    public void stopStt() {
        sttState.cancelled = true;
        recogRunning.compareAndSet(true, false);
        if (recordThread != null) recordThread.interrupt();
        if (sendThread != null) sendThread.interrupt();
        if (ttsSendThread != null) ttsSendThread.interrupt();
    }

    // 录音线程：从麦克风读 PCM 放进发送队列，结束时放一个空块作为结束标记
    public class AudioRecorderThread extends Thread {
        public final long id;
        public final Queue<byte[]> queue;

        public AudioRecorderThread(long id, Queue<byte[]> queue) {
            super("AudioRecorder" + id);
            this.id = id;
            this.queue = queue;
        }

        @Override
        public void run() {
            AudioRecorder recorder = AudioRecorder.getInstance();
            AudioRecord record = null;
            try {
                recorder.restartRecording();
                record = recorder.recorder;
                byte[] buffer = new byte[3200]; // 100 ms
                while (recogRunning.get() && id == currentSessionId && !isInterrupted()) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n > 0) {
                        queue.add(Arrays.copyOf(buffer, n));
                    } else if (n < 0) {
                        break;
                    } else {
                        Thread.sleep(10);
                    }
                }
            } catch (InterruptedException | RuntimeException e) {
                // 被取消，或麦克风不可用：录音到此为止
            } finally {
                if (record != null && recorder.recorder == record) recorder.stopRecording();
                queue.add(new byte[0]);
            }
        }
    }

    // 把队列里的录音按帧发到会话的 socket，遇到结束标记发结束帧；取消时关闭 socket
    public class TextSender implements Runnable {
        public final long id;
        public final Queue<byte[]> queue;
        public volatile Socket socket;
        public final StateHolder state;

        public TextSender(long id, Queue<byte[]> queue, Socket socket) {
            this(id, queue, socket, recogState);
        }

        public TextSender(long id, Queue<byte[]> queue, Socket socket, StateHolder state) {
            this.id = id;
            this.queue = queue;
            this.socket = socket;
            this.state = state;
        }

        @Override
        public void run() {
            sending.set(true);
            try {
                OutputStream out = socket.getOutputStream();
                while (!state.cancelled && id == currentSessionId) {
                    byte[] chunk = queue.poll();
                    if (chunk == null) {
                        Thread.sleep(10);
                    } else if (chunk.length == 0) {
                        writeFrame(out, FRAME_END, chunk);
                        return;
                    } else {
                        writeFrame(out, FRAME_AUDIO, chunk);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // 取消或断开，由读取结果的线程收尾
            } finally {
                sending.set(false);
            }
            closeQuietly(socket);
        }
    }

    public class TextSenderThread extends Thread {
        public TextSenderThread(long id, TextSender task) {
            super(task, "TextSender" + id);
        }
    }

    public class AudioSender extends TextSender {
        public AudioSender(long id, Queue<byte[]> queue, Socket socket) {
            super(id, queue, socket, sttState);
        }
    }

    public class AudioSenderThread extends TextSenderThread {
        public AudioSenderThread(long id, AudioSender task) {
            super(id, task);
        }
    }

    // 读双语识别的结果：识别文本、译文、译文的语音
    public class ResultReader implements Runnable {
        public final long id;
        public volatile Socket socket;
        public final YushuRecognizeCallback listener;

        public ResultReader(long id, Socket socket) {
            this(id, socket, recognizeListener);
        }

        public ResultReader(long id, Socket socket, YushuRecognizeCallback listener) {
            this.id = id;
            this.socket = socket;
            this.listener = listener;
        }

        @Override
        public void run() {
            readResults(id, socket, listener, recogState, true);
        }
    }

    public class ResultReaderThread extends Thread {
        public final ResultReader reader;

        public ResultReaderThread(long id, ResultReader reader) {
            super(reader, "ResultReader" + id);
            this.reader = reader;
        }

        // 关闭 socket，让阻塞中的读取马上返回
        @Override
        public void interrupt() {
            super.interrupt();
            closeQuietly(reader.socket);
        }
    }

    // 读单语识别的结果
    public class RecogReader extends ResultReader {
        public RecogReader(long id, Socket socket) {
            super(id, socket, sttListener);
        }

        @Override
        public void run() {
            readResults(id, socket, listener, sttState, false);
        }
    }

    public class RecogReaderThread extends ResultReaderThread {
        public RecogReaderThread(long id, RecogReader reader) {
            super(id, reader);
        }
    }

    public void readResults(long id, Socket socket, YushuRecognizeCallback listener, StateHolder state,
                            boolean translate) {
        String path = resultDir + resultFileName;
        OutputStream speech = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = readFrame(in);
                if (state.cancelled || id != currentSessionId) return;
                if (frame[0] == FRAME_DONE) break;
                if (frame[0] == FRAME_ERROR) {
                    recogRunning.compareAndSet(true, false);
                    listener.onError(new DataInputStream(new ByteArrayInputStream(frame, 1, 4)).readInt(),
                            new String(frame, 5, frame.length - 5, StandardCharsets.UTF_8));
                    return;
                }
                if (frame[0] == FRAME_SPEECH) {
                    speech = saveSpeech(speech, path, frame);
                } else if (frame[0] == FRAME_RECOGNIZED || frame[0] == FRAME_TRANSLATED) {
                    String text = new String(frame, 2, frame.length - 2, StandardCharsets.UTF_8);
                    if (frame[0] == FRAME_TRANSLATED) {
                        listener.onTranslateSuccess(frame[1], text);
                    } else {
                        if (frame[1] == 1) recognizedText = recognizedText == null ? text : recognizedText + text;
                        listener.onRecognizeSuccess(frame[1], text);
                    }
                }
            }
            // 服务端结束了会话，录音也停下
            recogRunning.compareAndSet(true, false);
            if (speech != null) speech.close();
            boolean recognized = !TextUtils.isEmpty(recognizedText);
            if (!recognized) {
                listener.onError(30009, "No recognition result!");
            } else if (translate && speech != null) {
                resultFilePath = path;
                listener.onSpeechSuccess(path);
                if (ttsRunning.get()) playFile(path, null);
            }
            if (recognized || translate) listener.onTextFinish();
            listener.onFinish();
        } catch (IOException e) {
            if (!state.cancelled && id == currentSessionId) listener.onError(30004, "connection lost: " + e.getMessage());
        } finally {
            try {
                if (speech != null) speech.close();
            } catch (IOException ignore) {
            }
            closeQuietly(socket);
        }
    }

    // 把语音帧追加到文件，第一次时创建文件
    public OutputStream saveSpeech(OutputStream speech, String path, byte[] frame) throws IOException {
        if (speech == null) {
            new File(path).getParentFile().mkdirs();
            speech = new FileOutputStream(path);
        }
        speech.write(frame, 1, frame.length - 1);
        return speech;
    }

    // ------------语音合成------------//
    public void startTts(String tag, String text, boolean needTts, YushuSpeechCallback listener) {
        ensureThreads();
        long id = startSession();
        if (listener == null) return;
        if (!ready(listener::onError, tag, text)) return;
        ttsListener = listener;
        ttsState.cancelled = false;
        resultFileName = id + ".pcm";
        final String path = resultDir + resultFileName;
        ttsThread = new Thread(() -> {
            Socket socket = openSession(id, 3, tag, null, ttsState, listener::onError);
            if (socket == null) return;
            OutputStream speech = null;
            try {
                listener.onOpen();
                writeFrame(socket.getOutputStream(), FRAME_TEXT, text.getBytes(StandardCharsets.UTF_8));
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (byte[] frame = readFrame(in); frame[0] != FRAME_DONE; frame = readFrame(in)) {
                    if (frame[0] == FRAME_SPEECH) speech = saveSpeech(speech, path, frame);
                }
                if (ttsState.cancelled || id != currentSessionId) return;
                if (speech == null) {
                    listener.onError(30009, "No speech result!");
                } else {
                    speech.close();
                    resultFilePath = path;
                    listener.onSpeechSuccess(path);
                    if (needTts) playFile(path, null);
                }
                if (!ttsState.cancelled) listener.onFinish();
            } catch (IOException e) {
                if (!ttsState.cancelled && id == currentSessionId) listener.onError(30004, "connection lost: " + e.getMessage());
            } finally {
                try {
                    if (speech != null) speech.close();
                } catch (IOException ignore) {
                }
                closeQuietly(socket);
            }
        }, "Tts" + id);
        ttsThread.start();
    }

    // ------------文本翻译------------//
    // 译文经 listener.onError(0, 译文) 返回，出错时带错误码
    public void startTranslate(String text, String tag, String language, ErrorListener listener) {
        ensureThreads();
        long id = startSession();
        if (listener == null) return;
        if (!ready(listener, text, tag, language)) return;
        stopFlag.set(false);
        translateState.cancelled = false;
        translateThread = new Thread(() -> {
            Socket socket = openSession(id, 2, language, tag, translateState, listener);
            try {
                if (socket == null) return;
                writeFrame(socket.getOutputStream(), FRAME_TEXT, text.getBytes(StandardCharsets.UTF_8));
                DataInputStream in = new DataInputStream(socket.getInputStream());
                StringBuilder translation = new StringBuilder();
                for (byte[] frame = readFrame(in); frame[0] != FRAME_DONE; frame = readFrame(in)) {
                    if (frame[0] == FRAME_TRANSLATED && frame[1] == 1) {
                        translation.append(new String(frame, 2, frame.length - 2, StandardCharsets.UTF_8));
                    }
                }
                if (translateState.cancelled || id != currentSessionId) return;
                if (translation.length() == 0) {
                    listener.onError(30009, "No translation result!");
                } else {
                    listener.onError(0, translation.toString());
                }
            } catch (IOException e) {
                if (!translateState.cancelled && id == currentSessionId) listener.onError(30004, "connection lost: " + e.getMessage());
            } finally {
                stopFlag.set(true);
                closeQuietly(socket);
            }
        }, "Translate" + id);
        translateThread.start();
    }

    // 参数为空回调 30002，没有 context 或连接回调 30004
    public boolean ready(ErrorListener errors, String... arguments) {
        for (String argument : arguments) {
            if (TextUtils.isEmpty(argument)) {
                errors.onError(30002, "Arguments are null!");
                return false;
            }
        }
        if (context == null) {
            errors.onError(30004, "context is null!");
            return false;
        }
        if (socketClient == null) {
            errors.onError(30004, "socket is unprepared!");
            return false;
        }
        return true;
    }

    public long startSession() {
        long id = nextSessionId();
        trackLock.lock();
        currentSessionId = id;
        trackLock.unlock();
        return id;
    }

    // ------------播放------------//
    public void startPlay(String path, YushuPlayCallback listener) {
        ensureThreads();
        executor.execute(() -> playFile(path, listener));
    }

    public void stopPlayback() {
        trackLock.lock();
        try {
            playing.set(false);
            if (audioTrack != null) audioTrack.stop();
        } catch (IllegalStateException ignore) {
        } finally {
            trackLock.unlock();
        }
    }

    // 播放 16 kHz 16 位单声道 PCM 文件：播完回调 onSuccess，放不了回调 onError，被 stopPlayback 停下则不回调
    public void playFile(String path, YushuPlayCallback listener) {
        File file = new File(String.valueOf(path));
        if (!file.isFile()) {
            if (listener != null) listener.onError(30002, "no such file: " + path);
            return;
        }
        int size = Math.max(AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioTrack track = null;
        boolean whole = false;
        String error = null;
        try (InputStream in = new FileInputStream(file)) {
            trackLock.lock();
            try {
                if (audioTrack != null) audioTrack.release();
                track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                audioTrack = track;
                playing.set(true);
                track.play();
            } finally {
                trackLock.unlock();
            }
            byte[] buffer = new byte[size];
            long frames = 0;
            while (playing.get() && audioTrack == track) {
                int n = in.read(buffer);
                if (n <= 0) {
                    whole = true;
                    break;
                }
                if (track.write(buffer, 0, n) < 0) break;
                frames += n / 2;
            }
            // 等写进去的声音放完
            long deadline = System.currentTimeMillis() + frames / 16 + 1000;
            while (whole && track.getPlaybackHeadPosition() < frames && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                // 放完之前被 stopPlayback 停下：不回调
                whole = playing.get();
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            error = e.getMessage();
        } finally {
            trackLock.lock();
            if (track != null) {
                if (audioTrack == track) audioTrack = null;
                track.release();
            }
            trackLock.unlock();
        }
        if (listener == null) return;
        if (error != null) {
            listener.onError(30002, "cannot play " + path + ": " + error);
        } else if (whole) {
            listener.onSuccess();
        }
    }

    // ------------认证------------//
    public String buildDeviceJson(String type, List<String> verifyCodes, List<String> linkCodes, String secret) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("verifyCodes", new JSONArray(verifyCodes));
            json.put("linkCodes", new JSONArray(linkCodes));
            json.put("secret", secret);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // 向认证服务端提交设备信息；通过时保存客户端证书库（value，Base64）和认证时间，再建连接
    public void verifyDevice(String json) {
        YushuVerifyCallback listener = verifyListener;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(context.getString(R.string.verify_url)).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) body.write(buffer, 0, n);
            }
            JSONObject result = new JSONObject(body.toString("UTF-8"));
            VerifyResponse response = new VerifyResponse();
            response.code = result.getInt("code");
            response.message = result.optString("message");
            response.value = result.optString("value");
            if (response.code != 0) {
                listener.onError(response.code, response.message);
                return;
            }
            File keyStore = new File(context.getExternalFilesDir(null), "client" + deviceId + ".bks");
            try (OutputStream out = new FileOutputStream(keyStore)) {
                out.write(Base64.decode(response.value, Base64.DEFAULT));
            }
            prefs.edit().putLong("yushuverify" + deviceId, System.currentTimeMillis()).apply();
        } catch (Exception e) {
            listener.onError(30004, "verify error: " + e.getMessage());
            return;
        } finally {
            if (connection != null) connection.disconnect();
        }
        listener.onSuccess();
        synchronized (connectLock) {
            rebuildSocketClient();
            connected = true;
        }
    }
}
