/*
 * Keeps one pre-opened TLS socket warm in the background and hands it to whichever connect method
 * asks for it, so a speech session can start without waiting for a new connection. A
 * KeepAliveWorker thread owns the spare socket: it probes it every second and reopens it when it
 * fails. A NetworkMonitor thread polls connectivity every 100 ms and forces a reopen when the
 * network type changes. Each connect method takes the spare socket under the shared lock, or opens
 * its own, then sends the mode-specific handshake and passes the socket to the callback.
 * Throughout, SpeechEngine.currentSessionId is re-checked so that work for a replaced conversation
 * is abandoned.
 */
package app.telbenia;

import android.content.Context;

import app.security.ssl.SslSocketFactories;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class ConnectionManager {
    
    public KeepAliveWorker keepAlive;
    public Thread keepAliveThread;
    /**
     * Connect timeout in seconds, multiplied by 1000 in openSocket: the default 6 gives 6000 ms.
     */
    public int timeoutSeconds = 6;

    public Thread monitorThread;

    public Context context;
    public String deviceId = "";
    public String host;
    public int port;
    /**
     * Shared by the manager and the worker, and held while the worker's socket field is closed,
     * probed, replaced or handed out, so a caller never takes a socket that the worker is closing.
     */
    public final Object lock = new Object();

    /**
     * Both background threads start here, so the worker begins opening a socket with these
     * parameters as soon as the object exists.
     */
    public ConnectionManager(Context context, String deviceId, String host, int port) {
        this.context = context;
        this.deviceId = deviceId;
        this.host = host;
        this.port = port;
        startThreads();
    }

    /**
     * -1 means no type has been seen yet and -2 means there was no usable active network at the
     * last poll. Only the mobile, Wi-Fi and Ethernet constants are ever stored otherwise.
     */
    public int networkType = -1;

    /**
     * Runs until stop() clears the context or the thread is interrupted. An InterruptedException
     * from the sleep ends the loop.
     */
    public class NetworkMonitor implements Runnable {
        @Override
        public void run() {
            while (context != null && !Thread.currentThread().isInterrupted()) {
                try {
                    android.net.ConnectivityManager cm =
                            (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    android.net.NetworkInfo ni = cm.getActiveNetworkInfo();

                    if (ni != null && ni.isAvailable()) {
                        int newType = ni.getType();
                        String newName = ni.getTypeName();

                        // 仅当类型变化时触发
                        if (newType == android.net.ConnectivityManager.TYPE_MOBILE ||
                                newType == android.net.ConnectivityManager.TYPE_WIFI ||
                                newType == android.net.ConnectivityManager.TYPE_ETHERNET) {
                            // A reconnect needs a previously recorded type that differs from the
                            // new one. For example, Wi-Fi to mobile reconnects. Wi-Fi, then no
                            // network (-2), then Wi-Fi also reconnects, because -2 differs. The
                            // first sighting, from -1, only records the type.
                            if (networkType != -1 && networkType != newType && context != null) {
                                networkType = newType;
                                reconnect();
                            } else {
                                networkType = newType;
                            }
                        }
                    } else {
                        // Other network types leave the stored value as it is, but a missing or
                        // unavailable network marks -2, so the next real network counts as a
                        // change.
                        networkType = -2;
                    }
                    // The 100 ms poll means a network switch is noticed within about a tenth of a
                    // second.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * startThreads runs first so a worker exists. Closing its socket then makes the worker's next
     * one-second tick find no socket and open a fresh one with its current parameters.
     */
    public final void reconnect( ) {
        startThreads();
        keepAlive.closeSocket();
    }

    /**
     * Synchronized on this object, not on lock. A new worker is created when the old thread has
     * ended, for example after 11 failed reconnects or an interrupt. It starts with a zero failure
     * count and the manager's current parameters.
     */
    public final synchronized void startThreads() {
        if (keepAliveThread == null || !keepAliveThread.isAlive() || keepAlive == null) {
            keepAlive = new KeepAliveWorker(host, port, timeoutSeconds, deviceId, context);
            keepAliveThread = new Thread(keepAlive);
            keepAliveThread.start();
        }
        if (monitorThread == null || !monitorThread.isAlive()) {
            monitorThread = new Thread(new NetworkMonitor());
            monitorThread.start();
        }
    }

    /**
     * True only for a socket that is connected, not closed and has neither direction shut down. A
     * null socket gives false.
     */
    public static Boolean isSocketUsable(Socket socket) {
        return socket != null && socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown() && !socket.isInputShutdown();
    }

    /**
     * A null socket counts as closed. The finally blocks rely on this so they can skip sockets
     * that were never acquired.
     */
    public static Boolean isSocketClosed(Socket socket) {
        return socket == null || socket.isClosed();
    }
    
    /**
     * Clearing the context ends the monitor loop even if the interrupt lands outside its sleep.
     * The fields are nulled, so a later startThreads builds fresh threads.
     */
    public final void stop() {
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }
        if (keepAliveThread != null) {
            keepAliveThread.interrupt();
            keepAliveThread = null;
        }
        context = null;
    }

    /**
     * Holds its own copy of the connection parameters. setParams changes them, and the new values
     * take effect the next time a socket is opened.
     */
    public class KeepAliveWorker implements Runnable {
        public SSLSocket socket;
        public String host;
        public int port;
        public int timeoutSeconds;
        public String deviceId;
        public Context context;
        /**
         * Counts consecutive failed reconnects. Any success resets it to 0, and run() stops once
         * it reaches 11.
         */
        public AtomicInteger failedPings = new AtomicInteger(0);

        public KeepAliveWorker(String host, int port, int timeoutSeconds, String deviceId, Context context) {
            this.host = host;
            this.port = port;
            this.timeoutSeconds = timeoutSeconds;
            this.deviceId = deviceId;
            this.context = context;
        }

        /**
         * Checks without the lock first, then again under it, because another thread may have
         * closed or taken the socket in between. The field is nulled even when close throws.
         */
        public void closeSocket() {
            if (!isSocketDead()) {
                synchronized (lock) {
                    if (!isSocketDead()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            socket = null;
                        }
                    }
                }
            }
        }

        /**
         * If openSocket throws, the field keeps the closed socket or null left by closeSocket, so
         * isSocketDead stays true and run() retries on its next tick.
         */
        public final void connectSocket() throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
            // 探测失败时旧连接仍开着：先关掉再建新的
            closeSocket();
            socket = openSocket();
        }

        /**
         * Gives the caller ownership of the spare socket. An unusable socket raises an
         * IllegalStateException internally, and the catch turns that into a freshly opened socket.
         */
        public SSLSocket takeSocket() throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
            try {
                if(!isSocketUsable()) {
                    throw new IllegalStateException("pres is invalid. get a new one.");
                }
                synchronized (lock) {
                    if(!isSocketUsable()) {
                        throw new IllegalStateException("pres is invalid. get a new one.");
                    }
                    SSLSocket socket1 = socket;
                    // Nulling the field means the worker will neither probe nor close the socket
                    // now held by the caller, and its next tick opens a replacement.
                    socket = null; 
                    return socket1;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return openSocket();
            }
        }
        
        public boolean isSocketDead() {
            return socket == null || socket.isClosed();
        }
        public boolean isSocketUsable() {
            return socket != null && socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown() && !socket.isInputShutdown();
        }

        /**
         * The socket comes from the SslSocketFactories factory for this context and device id and
         * is connected here. Checked exceptions from obtaining the factory are thrown before the
         * try, so no socket exists yet to close.
         */
        public SSLSocket openSocket() throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
            int timeoutMillis = timeoutSeconds * 1000;
            SSLSocket socket1 = (SSLSocket) SslSocketFactories.getSocketFactory(context, deviceId).createSocket();
            try {
                // Every later read on this socket, including keep-alive probes and the handshake
                // reply, times out after 10 s. The connect itself uses timeoutSeconds.
                socket1.setSoTimeout( 10000);
                socket1.connect(new InetSocketAddress(host, port), timeoutMillis);
                // Starting the TLS handshake explicitly makes certificate or protocol failures
                // appear here rather than on the first read.
                socket1.startHandshake();

                // 立即读取验证头
                byte[] buffer = new byte[6];
                // Only one read is made. If fewer than 6 bytes arrive, the rest stay zero, so the
                // header check fails and the socket is discarded.
                int bytesRead = socket1.getInputStream().read(buffer);
                if(bytesRead <= 0 || !isValidHeader(buffer) ) {
                    throw new IllegalStateException("verify head error");
                }
            } catch (IOException | RuntimeException e) {
                // Any failure after creation closes the socket before rethrowing, so a half-set-up
                // socket is never returned.
                socket1.close();
                throw e;
            }
            return socket1;
        }

        /**
         * Any exception while reopening closes what is left and counts one more consecutive
         * failure. Stack traces are printed only while the count is 0, 1 or 2 before the
         * increment, so only the first three failures in a row are logged.
         */
        public final void ping() {
            try {
                connectSocket();
                failedPings.set(0);
            } catch (Exception e) {
                if( failedPings.get() <= 2 ) {
                    e.printStackTrace();
                }
                closeSocket();
                failedPings.addAndGet(1);
            }
        }
        
        @Override
        public void run() {
            int cnt = 0;
            // The worker gives up after 11 consecutive failed reconnects. The next connect call's
            // startThreads then creates a new one.
            while (!Thread.currentThread().isInterrupted() && failedPings.get() < 11) {
                synchronized (lock) {
                    // cnt counts ticks where the socket is open but isSocketUsable is false. From
                    // 0, seven such ticks raise it to 7, and on the eighth tick cnt <= 6 fails and
                    // the else branch reconnects.
                    if (socket != null && ! socket.isInputShutdown() && ! socket.isOutputShutdown() && !isSocketDead() && cnt <= 6) {
                        if(!isSocketUsable()) {
                            cnt++;
                        } else {
                            // 通过数据包检测活性
                            try {
                                // The probe writes 4 zero bytes and waits for up to 4 bytes back
                                // while still holding lock. Connect calls that need the lock
                                // therefore wait for the reply, or for the 10 s read timeout that
                                // sends control to the catch.
                                sendBytes(newBuffer(), 0,socket.getOutputStream());
                                int bytesRead = socket.getInputStream().read(newBuffer() );
                                if(bytesRead<=0) {
                                    // 进入错误处理逻辑
                                    ping();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ping();
                            }
                            // A probe that was answered or replaced resets the counter of
                            // unconnected ticks.
                            cnt = 0;
                        }
                    } else { 
                        // 连接不可用或多次检测失败时重新建立连接
                        ping();
                        cnt = 0;
                    }
                }
                try {
                    Thread.sleep(1000); // 每秒检测一次连接活性
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Whatever socket is still held is closed when the loop ends, so a finished worker
            // leaves no spare connection open.
            closeSocket();
            context = null;
        }

        /**
         * Updates the parameters used by later openSocket calls. It does not touch the current
         * socket, which is why callers follow it with reconnect().
         */
        public void setParams(String host, int port, int timeoutSeconds, String deviceId, Context context) {
            this.host = host;
            this.port = port;
            this.timeoutSeconds = timeoutSeconds;
            this.deviceId = deviceId;
            this.context = context;
        }
    }

    /**
     * Acquires a socket for a single-language session and performs a mode 1 handshake. The caller
     * gets the socket through onSocket, a failure through onFailed, or nothing at all if the
     * session is cancelled or replaced. Ownership passes to the callback only after the handshake
     * succeeds; otherwise the finally block closes the socket.
     */
    public final void connectMonolingualMode(Context context, final long __conversationID,
                                  String host, int port, int timeout, String lang
            , int op, String deviceId, SocketCallback connectionCallback, StateHolder stateHolder)
            throws Exception {

        this.startThreads();
        SSLSocket socket1 = null;
        // An unknown language, where codeOf returns 0, is thrown to the caller before the try, so
        // onFailed is not called for it.
        if (LanguageCodes.codeOf(lang) == 0 ) {
            throw new IllegalArgumentException("language code is invalid or useless");
        }
        boolean closed = false;
        try {
            // Fast path: all parameters match the worker's and the spare socket looks usable. Both
            // checks are repeated under the lock because the worker may replace the socket in
            // between.
            if (keepAlive.isSocketUsable() && host.equals(this.host) && port == this.port && timeout == this.timeoutSeconds && deviceId.equals(this.deviceId) && context == this.context && __conversationID == SpeechEngine.currentSessionId) {
                synchronized (lock) {
                    if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                        socket1 = keepAlive.takeSocket();
                    } else if (__conversationID == SpeechEngine.currentSessionId) {
                        socket1 = keepAlive.openSocket();
                    } else {
                        return;
                    }
                }
            } else {
                // Changed parameters are copied to both the manager and the worker before
                // reconnect, so the worker's next socket targets the new host and port.
                if (context != this.context || !host.equals(this.host) || port != this.port || timeout != this.timeoutSeconds || !deviceId.equals(this.deviceId)) {
                    this.host = host;
                    this.port = port;
                    this.timeoutSeconds = timeout;
                    this.deviceId = deviceId;
                    this.context = context;
                    keepAlive.setParams(this.host, this.port, this.timeoutSeconds, deviceId, this.context);
                    reconnect();
                }
                // Waits up to 8 rounds of about one second each for the worker to offer a usable
                // socket. A cancel or a change of session returns quietly with no callback.
                for (int tryTimes = 0; tryTimes < 8; ++tryTimes) {
                    if (stateHolder.cancelled || __conversationID != SpeechEngine.currentSessionId) {
                        return;
                    }
                    if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                        synchronized (lock) {
                            if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                                socket1 = keepAlive.takeSocket();
                                break;
                            }
                            // When the re-check under the lock fails, this skips the sleep, so
                            // that round ends at once.
                            continue;
                        }
                    }
                    // On the eighth round, index 7, the failure callback fires before a direct
                    // open is tried. A 30016 report can therefore be followed by a successful
                    // connection.
                    if (tryTimes == 7 && __conversationID == SpeechEngine.currentSessionId) {
                        connectionCallback.onFailed(30016, "fail to open socket, reconnecting...");
                        socket1 = keepAlive.openSocket();
                        break;
                    }
                    // A dead worker thread will not produce a socket, so the method opens one
                    // itself instead of waiting out the remaining rounds.
                    if (keepAlive.isSocketDead() && !keepAliveThread.isAlive() && __conversationID == SpeechEngine.currentSessionId) {
                        connectionCallback.onFailed(30018, "fail to open socket, reconnecting...");
                        socket1 = keepAlive.openSocket();
                        break;
                    }
                    Thread.sleep(1000L);
                }
            }
            // The session is checked once more after acquisition. If it changed, no callback fires
            // and the finally block closes the acquired socket.
            if (__conversationID == SpeechEngine.currentSessionId) {
                connectionCallback.onConnected();
                // Handshake bytes: mode 1, from = the language code, to = 1, then op, with tone
                // and micro set to 0.
                handshake(socket1, __conversationID, 1, LanguageCodes.codeOf(lang), 1, op, 0, 0);
                closed = true;
                connectionCallback.onSocket(socket1);
                return;
            }
        } catch (Exception e) {
            // All failures, including handshake mismatches and open errors, are reported as 30004
            // with the exception message.
            connectionCallback.onFailed(30004, e.getMessage());
        } finally {
            // closed is set only once the handshake has passed, so every other exit closes any
            // socket that was acquired.
            if (!closed) {
                if (!isSocketClosed(socket1)) {
                    socket1.close();
                }
            }
        }
    }

    /**
     * Follows the same acquisition steps as connectMonolingualMode. It differs in the handshake
     * fields and in reporting failures as 30013.
     */
    public final void connectSingleMode(Context context, final long __conversationID,
                                  String host, int port, int timeout, String lang
            , int op, String deviceId, SocketCallback connectionCallback, StateHolder stateHolder)
            throws Exception {

        this.startThreads();
        SSLSocket socket1 = null;
        if (LanguageCodes.codeOf(lang) == 0 ) {
            throw new IllegalArgumentException("language code is invalid or useless");
        }
        boolean closed = false;
        try {
            if (keepAlive.isSocketUsable() && host.equals(this.host) && port == this.port && timeout == this.timeoutSeconds && deviceId.equals(this.deviceId) && context == this.context && __conversationID == SpeechEngine.currentSessionId) {
                synchronized (lock) {
                    if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                        socket1 = keepAlive.takeSocket();
                    } else if (__conversationID == SpeechEngine.currentSessionId) {
                        socket1 = keepAlive.openSocket();
                    } else {
                        return;
                    }
                }
            } else {
                if (context != this.context || !host.equals(this.host) || port != this.port || timeout != this.timeoutSeconds || !deviceId.equals(this.deviceId)) {
                    this.host = host;
                    this.port = port;
                    this.timeoutSeconds = timeout;
                    this.deviceId = deviceId;
                    this.context = context;
                    keepAlive.setParams(this.host, this.port, this.timeoutSeconds, deviceId, this.context);
                    reconnect();
                }
                for (int tryTimes = 0; tryTimes < 8; ++tryTimes) {
                    if (stateHolder.cancelled || __conversationID != SpeechEngine.currentSessionId) {
                        return;
                    }
                    if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                        synchronized (lock) {
                            if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                                socket1 = keepAlive.takeSocket();
                                break;
                            }
                            continue;
                        }
                    }
                    if (tryTimes == 7 && __conversationID == SpeechEngine.currentSessionId) {
                        connectionCallback.onFailed(30016, "fail to open socket, reconnecting...");
                        socket1 = keepAlive.openSocket();
                        break;
                    }
                    if (keepAlive.isSocketDead() && !keepAliveThread.isAlive() && __conversationID == SpeechEngine.currentSessionId) {
                        connectionCallback.onFailed(30018, "fail to open socket, reconnecting...");
                        socket1 = keepAlive.openSocket();
                        break;
                    }
                    Thread.sleep(1000L);
                }
            }
            if (__conversationID == SpeechEngine.currentSessionId) {
                connectionCallback.onConnected();
                // Handshake bytes: mode 3, from = 1, to = the language code, op byte 0, tone 0,
                // and the caller's op in the last byte.
                handshake(socket1, __conversationID, 3, 1, LanguageCodes.codeOf(lang), 0, 0, op);
                closed = true;
                connectionCallback.onSocket(socket1);
                return;
            }
        } catch (Exception e) {
            connectionCallback.onFailed(30013, e.getMessage());
        } finally {
            if (!closed) {
                if (!isSocketClosed(socket1)) {
                    socket1.close();
                }
            }
        }
    }

    // 双语模式
    public final void connectDoubleMode(Context context, final long __conversationID,
                                  String host,
                                  int port,
                                  int timeout,
                                  String fromLang,
                                  String toLang,
                                  int op,
                                  int __tone,
                                  int __captainMicro,
                                  String deviceId,
                                  SocketCallback callback,
                                  StateHolder stateHolder
                                  ) throws Exception {
        // Same acquisition flow as the other modes, but two language codes are required and the
        // caller's op, tone and micro values go into the handshake unchanged.
        this.startThreads();
        SSLSocket socket = null;
        boolean closed = false;


        if( LanguageCodes.codeOf(fromLang) == 0 || LanguageCodes.codeOf(toLang) == 0 ) {
            throw new IllegalArgumentException("language code is invalid or useless");
        }

        try {

            if (keepAlive.isSocketUsable() && host.equals(this.host) && port == this.port
                    && timeout == this.timeoutSeconds
            && deviceId.equals(this.deviceId) && context == this.context && __conversationID == SpeechEngine.currentSessionId ) {
                synchronized (lock) {
                    if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                        socket = keepAlive.takeSocket();
                    } else if( __conversationID == SpeechEngine.currentSessionId ) {
                        socket = keepAlive.openSocket();
                    } else {
                        return ;
                    }
                }
            } else {
                if( context != this.context || !host.equals(this.host) || port != this.port
                        || timeout != this.timeoutSeconds
                        || !deviceId.equals(this.deviceId)) {
                    this.host = host;
                    this.port = port;
                    this.timeoutSeconds = timeout;
                    this.deviceId = deviceId;
                    this.context = context;
                    keepAlive.setParams(this.host, this.port, this.timeoutSeconds,deviceId, this.context);
                    reconnect();
                }

                for (int i = 0; i < 8; i++) {
                    if( stateHolder.cancelled || __conversationID != SpeechEngine.currentSessionId )  {
                        return;
                    }
                    // 其它模式通用
                    if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                        synchronized (lock) {
                            if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                                socket = keepAlive.takeSocket();
                                break;
                            }
                            continue;
                        }
                    }
                    if (i == 8 - 1 && __conversationID == SpeechEngine.currentSessionId) {
                        callback.onFailed(30016, "fail to open socket, reconnecting...");
                        socket = keepAlive.openSocket();
                        break;
                    }
                    if (keepAlive.isSocketDead() && !this.keepAliveThread.isAlive() && __conversationID == SpeechEngine.currentSessionId) {
                        callback.onFailed(30018, "fail to open socket, reconnecting...");
                        socket = keepAlive.openSocket();
                        break;
                    }
                    Thread.sleep(1000);
                }
            }

            if( __conversationID == SpeechEngine.currentSessionId ) {
                callback.onConnected();
                // Handshake bytes: mode 0, from and to as given, then op, tone and micro from the
                // arguments.
                handshake(socket, __conversationID
                        ,0
                        ,LanguageCodes.codeOf(fromLang)
                        ,LanguageCodes.codeOf(toLang)
                        ,op
                        ,__tone
                        ,__captainMicro
                );
                closed = true;
                callback.onSocket(socket);
                return;
            }
        } catch (Exception e) {
            // Failures are reported with the same 30004 code used by the monolingual mode.
            callback.onFailed(30004, e.getMessage());
        } finally {
            if( !closed ) {
                if (!isSocketClosed(socket)) {
                    socket.close();
                }
            }
        }

    }

    /**
     * Validates the 6-byte header the server sends right after TLS setup. The first four bytes
     * must match exactly, and the last two are read as a big-endian unsigned number that must be
     * at least 10010.
     */
    public final boolean isValidHeader(byte[] buffer) {
        if (buffer == null) return false;
        
        // Example for the last two bytes: 0x27 and 0x1A combine to 0x271A = 10010, which passes,
        // while 0x27 and 0x19 give 10009, which fails.
        return  buffer[0] == (byte) 0x5A &&
                buffer[1] == (byte) 0xFC &&
                buffer[2] == (byte) 0xB6 &&
                buffer[3] == (byte) 0x7E &&
                ((buffer[4] & 0xFF) << 8 | (buffer[5] & 0xFF)) >= 10010;   
    }
    
    /**
     * Two-language mode with no op, tone or micro. The handshake uses mode 2 and zeros in those
     * three bytes, and failures are reported as 30010.
     */
    public final void connectPairingMode(Context context, final long __conversationID,
                                   String host,
                                   int port,
                                   int timeout,
                                   String fromLang,
                                   String toLang,
                                   String deviceId,
                                   SocketCallback callback,
                                   StateHolder stateHolder
    ) throws Exception {
        this.startThreads();
        SSLSocket socket = null;
        boolean closed = false;


        if( LanguageCodes.codeOf(fromLang) == 0 || LanguageCodes.codeOf(toLang) == 0 ) {
            throw new IllegalArgumentException("language code is invalid or useless");
        }

        try {

            if (keepAlive.isSocketUsable() && host.equals(this.host) && port == this.port
                    && timeout == this.timeoutSeconds
                    && deviceId.equals(this.deviceId) && context == this.context && __conversationID == SpeechEngine.currentSessionId ) {
                synchronized (lock) {
                    if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                        socket = keepAlive.takeSocket();
                    } else if( __conversationID == SpeechEngine.currentSessionId ) {
                        socket = keepAlive.openSocket();
                    } else {
                        return ;
                    }
                }
            } else {
                if( context != this.context || !host.equals(this.host) || port != this.port
                        || timeout != this.timeoutSeconds
                        || !deviceId.equals(this.deviceId)) {
                    this.host = host;
                    this.port = port;
                    this.timeoutSeconds = timeout;
                    this.deviceId = deviceId;
                    this.context = context;
                    keepAlive.setParams(this.host, this.port, this.timeoutSeconds,deviceId, this.context);
                    reconnect();
                }

                for (int i = 0; i < 8; i++) {
                    if( stateHolder.cancelled || __conversationID != SpeechEngine.currentSessionId )  {
                        return;
                    }
                    // 其它模式通用
                    if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                        synchronized (lock) {
                            if (keepAlive.isSocketUsable() && __conversationID == SpeechEngine.currentSessionId) {
                                socket = keepAlive.takeSocket();
                                break;
                            }
                            continue;
                        }
                    }
                    if (i == 8 - 1 && __conversationID == SpeechEngine.currentSessionId) {
                        callback.onFailed(30016, "fail to open socket, reconnecting...");
                        socket = keepAlive.openSocket();
                        break;
                    }
                    if (keepAlive.isSocketDead() && !this.keepAliveThread.isAlive() && __conversationID == SpeechEngine.currentSessionId) {
                        callback.onFailed(30018, "fail to open socket, reconnecting...");
                        socket = keepAlive.openSocket();
                        break;
                    }
                    Thread.sleep(1000);
                }
            }

            if( __conversationID == SpeechEngine.currentSessionId ) {
                callback.onConnected();
                handshake(socket, __conversationID
                        ,2
                        ,LanguageCodes.codeOf(fromLang)
                        ,LanguageCodes.codeOf(toLang)
                        ,0// op
                        ,0// tone
                        ,0// micro
                );
                closed = true;
                callback.onSocket(socket);
                return;
            }
        } catch (Exception e) {
            // Pairing failures get their own code, 30010, distinct from the other modes.
            callback.onFailed(30010, e.getMessage());
        } finally {
            if( !closed ) {
                if (!isSocketClosed(socket)) {
                    socket.close();
                }
            }
        }

    }

    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    }

    /**
     * Returns a fresh zero-filled 4-byte array on each call. The keep-alive loop uses one as the
     * probe payload and another as the reply buffer.
     */
    public final byte[] newBuffer() {
        byte[] buffer = new byte[4];
        return buffer;
    }

    // 发送握手头和握手包，并校验服务端回传的握手包
    public final void handshake(SSLSocket socket, final long __conversationID, int mode, int fromCode, int toCode, int op, int __toneKey, int __captainMicroKey ) throws IOException, IllegalStateException,IllegalArgumentException {
        // Only a null or closed socket is rejected up front. Write and read errors surface as
        // IOException from the streams below.
        if (isSocketClosed(socket)) {
            throw new IllegalStateException("socket unusable");
        }
        DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());
        DataInputStream inputStream = new DataInputStream(socket.getInputStream());
        byte[] legacyHS = new byte[9];
        
        final byte[] head = new byte[]{
                (byte) 0xFF,
                (byte) 0x00,
                (byte) 0x55,
                (byte) 0xAA,
                (byte) 0x27,
                (byte) 0x1c
        };

        // The fixed 6-byte head is sent first and the 9-byte packet after it. Each is flushed
        // before the next step.
        sendBytes( head, __conversationID, outStream);
        byte[] hs = buildHandshake(fromCode, toCode, mode, op, __toneKey, __captainMicroKey);

        sendBytes(hs, __conversationID, outStream);

        // Blocks until exactly 9 bytes arrive, the stream ends, or the 10 s read timeout set in
        // openSocket expires.
        byte[] receivedHS = receiveBytes(legacyHS, __conversationID, inputStream);

        // Checked after the blocking read because the session may have been replaced while
        // waiting. Closing a socket's stream also closes the socket.
        if(__conversationID != SpeechEngine.currentSessionId) {
            outStream.close();
            inputStream.close();
            throw new IllegalStateException("conversation invalid");
        }


        // The server must echo the exact 9-byte packet it was sent. The packet is rebuilt from the
        // same arguments, so any difference in language, mode, op, tone or micro bytes fails.
        if (receivedHS == null || receivedHS.length != 9) {
            outStream.close();
            inputStream.close();
            throw new IllegalStateException("handshake error");
        } else if (!Arrays.equals(receivedHS, buildHandshake(fromCode, toCode, mode
                ,  op, __toneKey, __captainMicroKey) )) {
            outStream.close();
            inputStream.close();
            throw new IllegalStateException("language handshake error");
        }


    }

    /**
     * Fills the given array completely, looping over partial reads, and returns that same array.
     * It returns null if the stream is null or ends before the array is full.
     */
    public final byte[] receiveBytes(byte[] legacyHS, final long __conversationID, InputStream inputStream) throws IOException {
        if (inputStream != null) {
            int offset = legacyHS.length;
            int head = inputStream.read(legacyHS);

            if(head < 0) {
                return null;
            }

            offset -= head;
            // Example with 9 bytes: a first read of 4 leaves offset 5, so the next read starts at
            // index 4 for up to 5 bytes, and so on until offset reaches 0.
            while (offset > 0) {
                head = inputStream.read(legacyHS, legacyHS.length - offset, offset);
                if(head < 0) {
                    return null;
                }
                offset -= head;
            }
            return legacyHS;
        }
        return null;
    }

    /**
     * Layout: from, to, three fixed bytes, mode, op, tone and micro. Each argument keeps only its
     * low 8 bits, so 300 becomes 0x2C. Example: from 5, to 12, mode 0, op 1 gives 05 0C FF 3E 80
     * 00 01 00 00.
     */
    public final byte[] buildHandshake(int fromCode, int toCode, int mode, int op, int __toneKey ,  int __captainMicroKey ) {
        // 9字节握手包，第2~4字节为固定标记
        final byte[] handshake = new byte[9];
        handshake[0] = (byte) (fromCode & 0xFF);
        handshake[1] = (byte) (toCode & 0xFF);
        handshake[2] = (byte) 0xFF;
        handshake[3] = (byte) 0x3E;

        handshake[4] = (byte) 0x80;

        handshake[5] = (byte) (mode & 0xFF);
        handshake[6] = (byte) (op & 0xFF);
        handshake[7] = (byte) (__toneKey & 0xFF);
        handshake[8] = (byte) (__captainMicroKey & 0xFF);

        return handshake;
    }

    /**
     * A null stream or array sends nothing and raises no error. The conversation id is not used in
     * what gets written.
     */
    public final void sendBytes( final byte[] hs, final long __conversationID, OutputStream outStream) throws IOException {
        if (outStream == null || hs == null) {
            return;
        }
        outStream.write(hs);
        // 立即发送数据
        outStream.flush();
    }
}
