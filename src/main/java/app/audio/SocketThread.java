package app.audio;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import app.audio.transfer.AudioUtils;

import com.ixdazo.hms_2716.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 耳机的蓝牙 RFCOMM 连接：读取耳机发来的数据，以十六进制文本（消息 0）交给当前页面的 handler；
 * 连接中断时发送消息 99。
 */
public class SocketThread extends Thread {

    public BluetoothSocket socket;
    /** 当前页面的 handler，切换页面时由页面替换 */
    public volatile Handler handler;
    public MainActivity activity;
    /** 当前使用连接的页面 */
    public String tag;
    public InputStream inputStream;
    public OutputStream outputStream;

    public SocketThread(BluetoothSocket socket, Handler handler, MainActivity activity, String tag) {
        this.socket = socket;
        this.handler = handler;
        this.activity = activity;
        this.tag = tag;
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                handler.obtainMessage(0, count, -1, AudioUtils.toHexString(Arrays.copyOf(buffer, count))).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.obtainMessage(99, 1, -1, "01").sendToTarget();
    }

    public void write(byte[] bytes) {
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (Exception e) {
            handler.obtainMessage(99, 1, -1, "01").sendToTarget();
        }
    }
}
