package app.stubs;

import android.content.Context;

import app.audio.transfer.LanguageTable;
import app.telbenia.SpeechEngine;

import com.ixdazo.hms_2716.R;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocket;

/**
 * Stands for the speech server of the speech SDK (recognition, translation and synthesis, reached by
 * app.telbenia.ConnectionManager). A TLS server on loopback, at the speech_host / speech_port settings, that
 * greets, answers pings and echoes the handshake as ConnectionManager expects, then answers each session plainly
 * from what it was sent, in SpeechEngine's frames. It does no real recognition, translation or synthesis:
 * recognition says how much audio came ("heard 32000 bytes", nothing when none came), a translation marks the
 * target language on the text ("[ja-JP] heard 32000 bytes"), speech is a tone whose length follows the text
 * ({@link #toneBytes}).
 */
public final class SpeechServerStandIn implements Closeable {
    private static final byte[] GREETING = {0x5A, (byte) 0xFC, (byte) 0xB6, 0x7E, 0x27, 0x1C};
    private static final byte[] HEAD = {(byte) 0xFF, 0x00, 0x55, (byte) 0xAA, 0x27, 0x1C};
    // a partial result after each half second of audio
    private static final int PARTIAL_BYTES = 16000;

    /** set by a test: the next recognition fails with this code, as the server reports a failure */
    public volatile int failure;
    /** set by a test: pings go unanswered, as on a link that went quiet */
    public volatile boolean quiet;

    private final SSLServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    private SpeechServerStandIn(String host, int port) throws IOException, GeneralSecurityException {
        server = (SSLServerSocket) StandInKeys.serverContext().getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.setNeedClientAuth(true);
        server.bind(new InetSocketAddress(host, port));
        Thread acceptor = new Thread(this::accept, "SpeechServerStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Makes the app trust the stand-in ({@link StandInKeys#trust()}) and listens at the app's speech_host and
     * speech_port settings. Runs under Robolectric; close it to stop listening.
     */
    public static SpeechServerStandIn start() throws IOException, GeneralSecurityException {
        StandInKeys.trust();
        Context context = RuntimeEnvironment.getApplication();
        return new SpeechServerStandIn(context.getString(R.string.speech_host),
                context.getResources().getInteger(R.integer.speech_port));
    }

    /** Bytes of tone (16 kHz, 16-bit mono PCM) that the stand-in speaks for a text: 50 ms a character. */
    public static int toneBytes(String text) {
        return text.length() * 1600;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread session = new Thread(() -> serve(socket), "SpeechServerStandIn session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            out.write(GREETING);
            out.flush();
            byte[] head = new byte[HEAD.length];
            while (true) {
                in.readFully(head, 0, 4);
                if (head[0] == 0 && head[1] == 0 && head[2] == 0 && head[3] == 0) {
                    if (quiet) continue;
                    out.write(new byte[4]); // ping
                    out.flush();
                    continue;
                }
                in.readFully(head, 4, 2);
                if (!Arrays.equals(head, HEAD)) return;
                byte[] handshake = new byte[9];
                in.readFully(handshake);
                out.write(handshake);
                out.flush();
                answer(handshake, in, out);
                return;
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            sockets.remove(socket);
        }
    }

    // handshake[5]: 0 two-language recognition, 1 one-language recognition, 2 text translation, 3 speech synthesis
    private void answer(byte[] handshake, DataInputStream in, OutputStream out) throws IOException {
        int mode = handshake[5];
        String target = tagOf(handshake[1]);
        if (mode == 2 || mode == 3) {
            byte[] frame = SpeechEngine.readFrame(in);
            String text = new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8);
            if (mode == 2) {
                send(out, SpeechEngine.FRAME_TRANSLATED, 1, "[" + target + "] " + text);
            } else {
                speak(out, text);
            }
        } else {
            int heard = 0;
            for (byte[] frame = SpeechEngine.readFrame(in); frame[0] == SpeechEngine.FRAME_AUDIO;
                 frame = SpeechEngine.readFrame(in)) {
                int before = heard / PARTIAL_BYTES;
                heard += frame.length - 1;
                if (heard / PARTIAL_BYTES > before) results(out, mode, 0, heard, target);
            }
            if (failure != 0) {
                byte[] message = "recognition failed".getBytes(StandardCharsets.UTF_8);
                byte[] data = new byte[4 + message.length];
                data[0] = (byte) (failure >>> 24);
                data[1] = (byte) (failure >>> 16);
                data[2] = (byte) (failure >>> 8);
                data[3] = (byte) failure;
                System.arraycopy(message, 0, data, 4, message.length);
                failure = 0;
                SpeechEngine.writeFrame(out, SpeechEngine.FRAME_ERROR, data);
                return;
            }
            results(out, mode, 1, heard, target);
        }
        SpeechEngine.writeFrame(out, SpeechEngine.FRAME_DONE, new byte[0]);
    }

    private void results(OutputStream out, int mode, int seq, int heard, String target) throws IOException {
        String text = heard == 0 ? "" : "heard " + heard + " bytes";
        send(out, SpeechEngine.FRAME_RECOGNIZED, seq, text);
        if (mode == 0 && heard > 0) {
            String translation = "[" + target + "] " + text;
            send(out, SpeechEngine.FRAME_TRANSLATED, seq, translation);
            if (seq == 1) speak(out, translation);
        }
    }

    private static void send(OutputStream out, int type, int seq, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[bytes.length + 1];
        data[0] = (byte) seq;
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        SpeechEngine.writeFrame(out, type, data);
    }

    // a 440 Hz tone, little-endian 16-bit samples, in frames of 100 ms
    private static void speak(OutputStream out, String text) throws IOException {
        byte[] tone = new byte[toneBytes(text)];
        for (int i = 0; i < tone.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        for (int from = 0; from < tone.length; from += 3200) {
            SpeechEngine.writeFrame(out, SpeechEngine.FRAME_SPEECH,
                    Arrays.copyOfRange(tone, from, Math.min(tone.length, from + 3200)));
        }
    }

    private static String tagOf(byte code) {
        int index = (code & 0xFF) - 1;
        return index >= 0 && index < LanguageTable.localeTags.length ? LanguageTable.localeTags[index] : "";
    }
}
