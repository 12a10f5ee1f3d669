package app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import app.audio.transfer.AudioUtils;

import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the HMS-2716 earphone, which pairs as "D’gettie": a device, not rebuilt.
 * It is paired, connected and offers the headset profile through Robolectric's Bluetooth shadows,
 * reads the app's "PA" frames from the RFCOMM socket and answers in "PI" frames the way the app
 * reads them: acks, the firmware version reply, button presses and releases on call, and the
 * firmware update's commands.
 */
public class EarphoneStandIn extends Thread {

    public static final String NAME = "D’gettie";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** the model code that the firmware images carry */
    public static final int MODEL_CODE = 0x27;

    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    public BluetoothDevice device;
    public BluetoothHeadset headset;
    public BluetoothSocket socket;
    public InputStream fromApp;
    public OutputStream toApp;

    public volatile int firmwareVersion = 539;
    public volatile int battery = 4000;
    /** the update's version byte: 2 while the left earbud updates, 3 for the right; below 2 is too old */
    public volatile int updateVersion = 2;
    public volatile boolean corruptNextCrc;
    /** stops answering the update's chunks, as a link that went quiet */
    public volatile boolean silent;
    /** sends each frame in two writes, so that the app reads it in two parts */
    public volatile boolean splitFrames;
    /** answers 39 "pending" before its notice, both in one write (or in two, split as above) */
    public volatile boolean pendingBeforeNotice;

    /** the app's packets (PA frames without their header), as received */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    /** each 37 chunk's data, and the segments checked with 38 */
    public final List<byte[]> segments = Collections.synchronizedList(new ArrayList<>());
    public int crcRequests;

    public byte[] segment = new byte[0];

    /** Pairs and connects the earphone, turns Bluetooth on and starts answering. */
    public static EarphoneStandIn pairAndConnect() throws IOException {
        EarphoneStandIn earphone = new EarphoneStandIn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        earphone.device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(earphone.device).setName(NAME);
        shadowOf(earphone.device).setUuids(new ParcelUuid[]{new ParcelUuid(SERVICE_UUID)});
        shadowOf(earphone.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(earphone.device).setConnected(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(earphone.device));
        earphone.headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(earphone.headset).addConnectedDevice(earphone.device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, earphone.headset);
        earphone.socket = earphone.device.createRfcommSocketToServiceRecord(SERVICE_UUID);
        earphone.fromApp = shadowOf(earphone.socket).getOutputStreamSink();
        earphone.toApp = shadowOf(earphone.socket).getInputStreamFeeder();
        earphone.setDaemon(true);
        earphone.start();
        return earphone;
    }

    /** A button pressed on one side (LEFT or RIGHT). */
    public void press(int side) throws IOException {
        sendInfo(0xa4, side, 0, 0);
    }

    /** A button released on one side. */
    public void release(int side) throws IOException {
        sendInfo(0xa5, side, 0, 0);
    }

    @Override
    public void run() {
        while (true) {
            try {
                // resync on the "PA" head: the update pads its last chunk with ff bytes
                if (readByte() != 0x50 || readByte() != 0x41) {
                    continue;
                }
                int type = readByte();
                int sequence = readByte();
                int length;
                if (type == 0x08) {
                    length = readByte();
                } else {
                    length = readByte() | readByte() << 8;
                }
                byte[] packet = new byte[length];
                for (int i = 0; i < length; i++) {
                    packet[i] = (byte) readByte();
                }
                received.add(packet);
                if (type == 0x08) {
                    answerInfo(packet);
                } else {
                    answerUpdate(packet, sequence);
                }
            } catch (IOException e) {
                // the app's writing thread ended while the pipe was empty: wait for the next write
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    public int readByte() throws IOException {
        int b = fromApp.read();
        if (b < 0) {
            throw new IOException("closed");
        }
        return b;
    }

    /** FF AA info frames: hello and listening state are acked, 51 gets the version reply */
    public void answerInfo(byte[] packet) throws IOException {
        int command = packet[4] & 0xFF;
        if (command == 0x51) {
            sendPi(0x08, 0, versionReply(firmwareVersion));
        } else if (command == 0xa1 || command == 0xa6) {
            sendInfo(0xa3, command, 0, 0);
        }
    }

    public void answerUpdate(byte[] payload, int sequence) throws IOException {
        int command = payload[0] & 0xFF;
        switch (command) {
            case 0x24:
                int model = MODEL_CODE << 5;
                answer(payload, sequence, model, model >> 8, model >> 16, model >> 24);
                break;
            case 0x33:
                answer(payload, sequence, updateVersion);
                if (updateVersion == 2) {
                    updateVersion = 3;
                }
                break;
            case 0x32:
                answer(payload, sequence, -40, -45);
                break;
            case 0x31:
                answer(payload, sequence, battery, battery >> 8);
                break;
            case 0x30:
                // leaving OTA mode (30 01) is taken without an answer
                if (payload[1] == 0) {
                    answer(payload, sequence);
                }
                break;
            case 0x36:
                segment = new byte[0];
                answer(payload, sequence);
                break;
            case 0x37:
                if (silent) {
                    break;
                }
                byte[] data = new byte[segment.length + payload.length - 1];
                System.arraycopy(segment, 0, data, 0, segment.length);
                System.arraycopy(payload, 1, data, segment.length, payload.length - 1);
                segment = data;
                answer(payload, sequence);
                break;
            case 0x38:
                int crc = crc16(segment);
                if (corruptNextCrc) {
                    corruptNextCrc = false;
                    crc ^= 0xFFFF;
                }
                segments.add(segment);
                crcRequests++;
                answer(payload, sequence, crc, crc >> 8);
                break;
            case 0x39:
                if (pendingBeforeNotice) {
                    byte[] pending = piFrame(0x01, sequence, new byte[]{0x39, (byte) sequence, 0x01});
                    byte[] notice = piFrame(0x06, sequence, new byte[]{0x39, 0x00});
                    byte[] both = new byte[pending.length + notice.length];
                    System.arraycopy(pending, 0, both, 0, pending.length);
                    System.arraycopy(notice, 0, both, pending.length, notice.length);
                    send(both);
                    break;
                }
                sendPi(0x06, sequence, new byte[]{0x39, 0x00});
                break;
            default:
                // 23, 35, 3B, 3C
                answer(payload, sequence);
                break;
        }
    }

    /** an answer: the command, the sequence, status 0 (ok), then the data */
    public void answer(byte[] payload, int sequence, int... data) throws IOException {
        byte[] out = new byte[3 + data.length];
        out[0] = payload[0];
        out[1] = (byte) sequence;
        for (int i = 0; i < data.length; i++) {
            out[3 + i] = (byte) data[i];
        }
        sendPi(0x01, sequence, out);
    }

    public void sendInfo(int command, int a, int b, int c) throws IOException {
        sendPi(0x08, 0, info(command, a, b, c));
    }

    /** a short info frame: the command and three bytes */
    public static byte[] info(int command, int a, int b, int c) {
        return infoFrame(new byte[]{0, 0, 0, 0, (byte) command, (byte) a, (byte) b, (byte) c, 0});
    }

    /** the 52 info frame that answers 51, with the firmware version in bytes 9 and 10 */
    public static byte[] versionReply(int version) {
        byte[] reply = new byte[50];
        reply[4] = 0x52;
        reply[9] = (byte) (version >> 8);
        reply[10] = (byte) version;
        return infoFrame(reply);
    }

    /** fills in FF AA, the length bytes and the checksum of an info frame */
    public static byte[] infoFrame(byte[] frame) {
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xAA;
        frame[3] = (byte) (frame.length - 2);
        return AudioUtils.computeChecksum(frame);
    }

    /** "PI" frame: 50 49, six header bytes (byte 2 is the type: 1 answer, 6 notice), length low/high, payload */
    public static byte[] piFrame(int type, int sequence, byte[] payload) {
        byte[] frame = new byte[10 + payload.length];
        frame[0] = 0x50;
        frame[1] = 0x49;
        frame[2] = (byte) type;
        frame[3] = (byte) sequence;
        frame[8] = (byte) payload.length;
        frame[9] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 10, payload.length);
        return frame;
    }

    public void sendPi(int type, int sequence, byte[] payload) throws IOException {
        send(piFrame(type, sequence, payload));
    }

    /** writes frames to the app, in two writes when splitFrames is set */
    public synchronized void send(byte[] frame) throws IOException {
        if (splitFrames) {
            writeAndWait(frame, 0, 5);
            writeAndWait(frame, 5, frame.length - 5);
        } else {
            toApp.write(frame);
            toApp.flush();
        }
    }

    /** writes a part of a frame and waits until the app has read it */
    public void writeAndWait(byte[] frame, int offset, int length) throws IOException {
        toApp.write(frame, offset, length);
        toApp.flush();
        while (socket.getInputStream().available() > 0) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** CRC-16/CCITT-FALSE */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
