/*
 * Runs a firmware update for a left and a right earpiece over a shared socket transport, as a
 * chain of request/response steps. Each command is sent through sendCommand, which records its
 * state in otaState, and handleResponse picks the next step by that state plus the response type
 * byte. For each side, the image's segments are split into chunks and sent one at a time by
 * stepHandler, guarded by a 5-second timeoutTask. The segment length and CRC are then checked
 * before the next segment or side follows. Progress counters, side and file index are fields
 * shared by the handlers, the timeout thread and the dialogs.
 */
package com.ixdazo.hms_2716;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.FileSenderTask;
import app.audio.SocketThread;
import app.audio.transfer.AudioUtils;
import app.audio.transfer.DialogHelper;
import app.audio.transfer.FrameAssembler;
import app.audio.transfer.UpdateContext;

import java.util.ArrayList;

public class UpdateActivity extends AppCompatActivity {
    /**
     * CRC-16 of the segment being sent, computed in state 53 and compared with the device's reply
     * in state 56.
     */
    public int crc;
    /**
     * Hex of the current segment's byte length as four little-endian bytes, set in state 53 and
     * reused in the 54 and 56 commands; handleResponse shadows it with a local of the same name.
     */
    public String payloadHex;
    /**
     * Bits 5 to 12 of the 32-bit value read in state 36, compared by checkVersion against the
     * image's code.
     */
    public byte modelCode;
    public CloseReceiver closeReceiver;
    public SocketThread transport;
    public Handler stepHandler;
    /**
     * Image names handed to FileSenderTask for the left and right passes; an empty string skips
     * that side's upload.
     */
    public String leftImagePath = "FullImage_02_27_HMS2716_L_0_2_2_7_548B.img";
    public String rightImagePath = "FullImage_02_27_HMS2716_R_0_2_2_7_04EA.img";
    /**
     * Chunk strings of the current segment, one per 600 bytes; the last one may be shorter and
     * ends with a trailing space.
     */
    public String[] chunks;
    /**
     * Exclusive upper bound for fileIndex in the type-6 state 57 reply; six segments (indices 1 to
     * 6) are sent per side.
     */
    public int segmentCount = 7;
    /**
     * State of the last command sent; handleResponse switches on it to decide what the next reply
     * means. Negative values mark side steps such as -4 (aborted) and -3 (last chunk sent).
     */
    public byte otaState = (byte) 0;
    /**
     * Side currently being updated, "L" or "R", which decides whether a finished pass switches
     * sides or ends the update.
     */
    public String side = "L";
    public ArrayList<String> files = new ArrayList();
    /**
     * Index that abortUpload restores fileIndex to, so each side starts again at files[1].
     */
    public int startFileIndex = 1;
    /**
     * Index into files of the next segment to send; state 53 reads it and then increments it, so
     * it is 7 once files[6] has been sent.
     */
    public int fileIndex = 1;
    /**
     * Set by abortUpload so that late chunk acknowledgements in state 55 are ignored; cleared
     * again in state 54.
     */
    public boolean paused = false;

    @Override
    @SuppressLint({"HandlerLeak"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_update);
        new UpdateContext(this);
        // The transport's handler is switched to resultHandler before the first command goes out,
        // so its reply is routed to handleResponse.
        this.transport = AudioUtils.socketThread;
        this.transport.tag = "Update";
        this.transport.handler = this.resultHandler;
        // First step of the chain: a state-35 reply with byte 2 equal to zero leads on to command
        // 36.
        sendCommand((byte) 35, "50 41 06 00 0A 00 23 00 E0 CE 01 40 04 00 00 00");
        // Sends the chunk at the current progress index and starts the response timeout
        this.stepHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Runs on each step message; progress beyond the last chunk sends nothing.
                if (UpdateActivity.this.progress < UpdateActivity.this.chunks.length) {
                    if (UpdateActivity.this.progress == UpdateActivity.this.chunks.length - 1) {
                        String padding = "";
                        // The last chunk is padded with "ff" up to a string length that is a
                        // multiple of four; e.g. a length of 10 gives 10 % 4 = 2, so two "ff"
                        // pairs are appended.
                        if (UpdateActivity.this.chunks[UpdateActivity.this.progress].length() % 4 != 0) {
                            for (int i = 0; i < 4 - (UpdateActivity.this.chunks[UpdateActivity.this.progress].length() % 4); i++) {
                                padding = padding + "ff";
                            }
                        }
                        byte[] reqData = AudioUtils.hexToBytes("50410600800237" + UpdateActivity.this.chunks[UpdateActivity.this.progress] + padding);
                        // Bytes 4 and 5 are overwritten with the little-endian byte count of 0x37
                        // plus the chunk, without the padding, so the placeholder header bytes
                        // never reach the device.
                        reqData[4] = (byte) (AudioUtils.hexToBytes("37" + UpdateActivity.this.chunks[UpdateActivity.this.progress]).length & 255);
                        reqData[5] = (byte) ((AudioUtils.hexToBytes("37" + UpdateActivity.this.chunks[UpdateActivity.this.progress]).length >>> 8) & 255);
                        // Marks the last chunk so its acknowledgement is handled in state -3 (CRC
                        // check) rather than 55 (next chunk).
                        UpdateActivity.this.otaState = (byte) -3;
                        UpdateActivity.this.sendPacket(reqData);
                    } else {
                        // Other chunks keep otaState at 55, set in state 54, so each
                        // acknowledgement advances progress.
                        byte[] reqData2 = AudioUtils.hexToBytes("50410600c10337" + UpdateActivity.this.chunks[UpdateActivity.this.progress]);
                        reqData2[4] = (byte) (AudioUtils.hexToBytes("37" + UpdateActivity.this.chunks[UpdateActivity.this.progress]).length & 255);
                        reqData2[5] = (byte) ((AudioUtils.hexToBytes("37" + UpdateActivity.this.chunks[UpdateActivity.this.progress]).length >>> 8) & 255);
                        UpdateActivity.this.sendPacket(reqData2);
                    }
                    // A fresh timeout thread is started for every chunk; state 55 or -3 interrupts
                    // it when the reply arrives.
                    UpdateActivity.this.timerStopped = false;
                    if (!UpdateActivity.this.timerStopped) {
                        UpdateActivity.this.timeoutThread = new Thread(UpdateActivity.this.timeoutTask);
                        UpdateActivity.this.timeoutThread.start();
                    }
                }
            }
        };
        this.closeReceiver = new CloseReceiver();
        // The close action, broadcast by each closing dialog, reaches CloseReceiver and finishes
        // this activity.
        registerReceiver(this.closeReceiver, new IntentFilter("com.ixdazo.hms_2716.close.activity"));
    }

    @SuppressLint({"HandlerLeak"})
    public final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        // Incoming text is fed to FrameAssembler; while data is still pending
                        // after a frame, assemble("") is called to pull further frames. Any
                        // exception drops the rest of this message.
                        String frame = FrameAssembler.assemble((String) msg.obj);
                        while (frame != null) {
                            UpdateActivity.this.handleResponse(frame);
                            frame = FrameAssembler.pending.equals("") ? null : FrameAssembler.assemble("");
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 99:
                    // 99 is a transport-side signal; here it only shows a toast and leaves the
                    // update state unchanged.
                    Toast.makeText(UpdateActivity.this, UpdateActivity.this.getString(R.string.connect_interruption), Toast.LENGTH_LONG).show();
                    return;
                case 100:
                    // 100 is posted by timeoutTask after 5 seconds without a reply; the dialog
                    // cannot be cancelled and only leads to closing.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(UpdateActivity.this);
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(UpdateActivity.this.getString(R.string.updatetitle_4_2));
                    alertDialog.setMessage(UpdateActivity.this.getResources().getString(R.string.updatetitle_5_1));
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateActivity.this.runOnUiThread(() -> {
                                dialog.dismiss();
                                ((ViewGroup) UpdateActivity.this.getWindow().getDecorView()).removeAllViews();
                                Intent intent = new Intent();
                                intent.setAction("com.ixdazo.hms_2716.close.activity");
                                UpdateActivity.this.sendBroadcast(intent);
                            });
                        }
                    });
                    alertDialog.create().show();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Sequence number written into byte 3 of each packet by sendPacket; it runs 0 to 255 and then
     * restarts at 0.
     */
    public int packetSequence = 0;
    @SuppressLint({"HandlerLeak"})
    public final Handler switchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 99:
                    // Reached after the left side's last segment passes its CRC check: aborting
                    // resets fileIndex, progress and the device state, then the right image is
                    // loaded.
                    UpdateActivity.this.abortUpload("");
                    if (UpdateActivity.this.side.equals("L")) {
                        UpdateActivity.this.side = "R";
                        if (!UpdateActivity.this.rightImagePath.equals("")) {
                            new FileSenderTask(UpdateActivity.this, UpdateActivity.this.rightImagePath).execute(new String[0]);
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    public int progress = 0;
    public ProgressDialog progressDialog = null;
    public Thread timeoutThread = null;
    // Reports a timeout when no response arrives within 5 seconds
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Counts in 5 ms sleeps and posts message 100 to resultHandler when it reaches
                // exactly 5000 ms while still not stopped. An interrupt from a reply ends the loop
                // through the exception from sleep.
                UpdateActivity.this.elapsedMillis = 0;
                while (!UpdateActivity.this.timerStopped && UpdateActivity.this.elapsedMillis < 5000) {
                    Thread.sleep(5);
                    UpdateActivity.this.elapsedMillis = UpdateActivity.this.elapsedMillis + 5;
                    if (!UpdateActivity.this.timerStopped && UpdateActivity.this.elapsedMillis == 5000) {
                        Log.e("sleep 5s", "send");
                        UpdateActivity.this.resultHandler.obtainMessage(100, 1, -1, "01").sendToTarget();
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    public int elapsedMillis = 0;
    public boolean timerStopped = false;

    @Override
    @Deprecated
    public Dialog onCreateDialog(int id) {
        // Built the first time showDialog(1) is called in updateProgress; it cannot be dismissed
        // by touch or back, only by code.
        switch (id) {
            case 1:
                this.progressDialog = null;
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setTitle("Uploading files...");
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                return this.progressDialog;
            default:
                return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(this.closeReceiver);
    }

    /**
     * Handles one assembled frame. Byte 2 selects the reply type (1 or 6), the payload starts at
     * character 30 of the hex, and otaState tells which command this reply answers. Most cases
     * send the next command, which sets the next otaState.
     */
    public final void handleResponse(String hex) {
        byte[] responseBytes = AudioUtils.compactHexToBytes(hex);
        String payloadHex;
        if (responseBytes[2] == (byte) 1) {
            payloadHex = hex.substring(30);
            responseBytes = AudioUtils.compactHexToBytes(payloadHex);
            switch (this.otaState) {
                // After abortUpload the reply to its -4 command is only logged.
                case (byte) -4:
                    Log.d("Cancel", "Cancel update FW");
                    return;
                case (byte) -3:
                    // Response to the last chunk of the segment
                    if (this.timeoutThread != null) {
                        this.timeoutThread.interrupt();
                    }
                    this.timeoutThread = null;
                    this.progress = 0;
                    this.progressDialog.dismiss();
                    sendCommand((byte) 56, "50 41 06 10 05 00 38 " + this.payloadHex);
                    return;
                // Together with -1, part of a loop: -1 leads to 58, a type-6 reply to 58 leads to
                // -2, and -2 returns to command 51.
                case (byte) -2:
                    sendCommand((byte) 51, "50 41 06 0b 01 00 33");
                    return;
                case (byte) -1:
                    sendCommand((byte) 58, "50 41 06 1f 01 00 3a");
                    return;
                case (byte) 35:
                    if (responseBytes[2] == (byte) 0) {
                        sendCommand((byte) 36, "50 41 06 00 01 00 24");
                        return;
                    } else {
                        Toast.makeText(this, "0x23 Error", Toast.LENGTH_SHORT).show();
                        return;
                    }
                case (byte) 36:
                    // Reads four little-endian bytes from character 9 of the payload; e.g. bytes
                    // 40 00 00 00 give 64, and 64 >> 5 = 2 becomes modelCode.
                    byte[] modelData = AudioUtils.compactHexToBytes(payloadHex.substring(9));
                    int modelValue = (modelData[3] & 255) * 256 * 256 * 256 + (modelData[2] & 255) * 256 * 256
                            + (modelData[1] & 255) * 256 + (modelData[0] & 255);
                    this.modelCode = (byte) (modelValue >> 5);
                    // The left side always goes first; FileSenderTask loads the left image.
                    this.side = "L";
                    if (!this.leftImagePath.equals("")) {
                        new FileSenderTask(this, this.leftImagePath).execute(new String[0]);
                    }
                    return;
                case (byte) 48:
                    // A zero first byte from character 6 of the payload moves on to 59; anything
                    // else stops with a message.
                    if (AudioUtils.hexToBytesFrom(payloadHex, 6)[0] == (byte) 0) {
                        sendCommand((byte) 59, "50 41 06 0F 01 00 3B");
                        return;
                    } else {
                        showMessage("OTA Mode Enter error");
                        return;
                    }
                case (byte) 49:
                    byte[] battery = AudioUtils.hexToBytesFrom(payloadHex, 9);
                    // The two bytes form a little-endian value that must be above 3500; e.g. AC 0D
                    // gives 172 + 13 * 256 = 3500, which is rejected and closes through the
                    // dialog.
                    if ((battery[0] & 255) + ((battery[1] & 255) * 256) > 3500) {
                        sendCommand((byte) 48, "50 41 06 0e 02 00 30 00");
                        return;
                    }
                    String title = getResources().getString(R.string.updatetitle_2_3);
                    showMessage("");
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(title);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateActivity.this.runOnUiThread(() -> {
                                dialog.dismiss();
                                ((ViewGroup) UpdateActivity.this.getWindow().getDecorView()).removeAllViews();
                                Intent intent = new Intent();
                                intent.setAction("com.ixdazo.hms_2716.close.activity");
                                UpdateActivity.this.sendBroadcast(intent);
                            });
                        }
                    });
                    alertDialog.create().show();
                    return;
                case (byte) 50:
                    byte[] signal = AudioUtils.hexToBytesFrom(payloadHex, 9);
                    // Both bytes are signed; if either is -80 or lower, the same command 50 is
                    // sent again, repeating until both are above -80.
                    if (signal[0] <= -80 || signal[1] <= -80) {
                        showMessage(getString(R.string.updatetitle_2_2));
                        sendCommand((byte) 50, "50 41 06 0a 01 00 32");
                        return;
                    }
                    sendCommand((byte) 49, "50 41 06 09 01 00 31");
                    return;
                case (byte) 51:
                    byte[] versionData = AudioUtils.hexToBytesFrom(payloadHex, 9);
                    // The first byte is signed, so values from 0x80 up count as below 2 and also
                    // end the update.
                    if (versionData[0] < 2) {
                        showMessage("");
                        showMessage(getString(R.string.updatetitle_2_1));
                        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
                        alertDialog2.setCancelable(false);
                        alertDialog2.setMessage(getResources().getString(R.string.updatetitle_2_1));
                        alertDialog2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UpdateActivity.this.runOnUiThread(() -> {
                                    dialog.dismiss();
                                    ((ViewGroup) UpdateActivity.this.getWindow().getDecorView()).removeAllViews();
                                    Intent intent = new Intent();
                                    intent.setAction("com.ixdazo.hms_2716.close.activity");
                                    UpdateActivity.this.sendBroadcast(intent);
                                });
                            }
                        });
                        alertDialog2.create().show();
                        return;
                    } else if (this.side.equals("L")) {
                        // The left side expects value 2 and the right side 3 to go on to command
                        // 50; any other value goes to state -1.
                        if (versionData[0] == (byte) 2) {
                            sendCommand((byte) 50, "50 41 06 0a 01 00 32");
                            return;
                        }
                        sendCommand((byte) -1, "50 41 06 0e 02 00 30 00");
                        return;
                    } else if (this.side.equals("R")) {
                        if (versionData[0] == (byte) 3) {
                            sendCommand((byte) 50, "50 41 06 0a 01 00 32");
                            return;
                        }
                        sendCommand((byte) -1, "50 41 06 0e 02 00 30 00");
                        return;
                    } else {
                        return;
                    }
                case (byte) 53:
                    // Reads files[fileIndex] three times: for the length sent in hex, for the CRC,
                    // and for building the chunks.
                    byte[] fileData = AudioUtils.compactHexToBytes(this.files.get(this.fileIndex));
                    this.payloadHex = AudioUtils.toHexString(new byte[]{(byte) (fileData.length & 255), (byte) ((fileData.length >>> 8) & 255), (byte) ((fileData.length >>> 16) & 255), (byte) ((fileData.length >>> 24) & 255)});
                    byte[] segmentData = AudioUtils.compactHexToBytes(this.files.get(this.fileIndex));
                    // CRC-16/CCITT-FALSE of the segment
                    int c = 65535;
                    for (byte b : segmentData) {
                        c = (((c << 8) | (c >>> 8)) & 65535) ^ (b & 255);
                        c ^= (c & 255) >> 4;
                        c ^= (c << 12) & 65535;
                        c ^= ((c & 255) << 5) & 65535;
                    }
                    this.crc = c & 65535;
                    if (this.crc < 0) {
                        this.crc += 65535;
                    }
                    byte[] segmentBytes = AudioUtils.compactHexToBytes(this.files.get(this.fileIndex));
                    String segmentHex;
                    if (segmentBytes != null) {
                        // Upper-case hex bytes with a ':' marker every 600 bytes to split into chunks
                        StringBuilder stringBuilder = new StringBuilder(segmentBytes.length * 2);
                        int i = 0;
                        // A ':' goes before bytes 600, 1200 and so on, after the previous byte's
                        // trailing space, so " :" splits exactly at each 600-byte boundary; e.g.
                        // 1500 bytes give chunks of 600, 600 and 300 bytes.
                        while (i <= segmentBytes.length - 1) {
                            if (i != 0 && i % 600 == 0) {
                                stringBuilder.append(":");
                            }
                            byte value = segmentBytes[i];
                            stringBuilder.append("0123456789ABCDEF".charAt((value & 0xf0) >> 4));
                            stringBuilder.append("0123456789ABCDEF".charAt(value & 0xf));
                            stringBuilder.append(" ");
                            i++;
                        }
                        segmentHex = stringBuilder.toString();
                    } else {
                        segmentHex = null;
                    }
                    this.chunks = segmentHex.split(" :");
                    // Incremented before command 54, so fileIndex already names the next segment
                    // while this one is being sent and checked.
                    this.fileIndex++;
                    sendCommand((byte) 54, "50 41 06 11 06 00 36 00 " + this.payloadHex);
                    return;
                case (byte) 54:
                    Dialog waitDialog = DialogHelper.progressDialog;
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    // The chunk loop starts at the current progress, reset to 0 by state -3 or
                    // abortUpload, with 55 as the state for chunk acknowledgements.
                    this.otaState = (byte) 55;
                    this.paused = false;
                    updateProgress();
                    this.stepHandler.sendEmptyMessage(0);
                    return;
                case (byte) 55:
                    // Each acknowledged chunk stops the timer, advances progress and the bar by
                    // one, and posts the next step at once.
                    if (!this.paused) {
                        this.timerStopped = true;
                        if (this.timeoutThread != null) {
                            this.timeoutThread.interrupt();
                        }
                        this.timeoutThread = null;
                        this.progress++;
                        this.progressDialog.incrementProgressBy(1);
                        this.stepHandler.sendEmptyMessageDelayed(0, 0);
                        return;
                    }
                    return;
                case (byte) 56:
                    byte[] crcData = AudioUtils.hexToBytesFrom(payloadHex, 9);
                    int high = crcData[1];
                    int low = crcData[0];
                    // The two reply bytes are little-endian and turned unsigned before the
                    // comparison; e.g. 34 12 gives 0x1234.
                    int receivedCrc = (high < 0 ? high + 256 : high) * 256 + (low < 0 ? low + 256 : low);
                    if (receivedCrc == this.crc) {
                        // fileIndex below 7 means segments remain, so command 57 with 00 is sent.
                        // At 7, the left side switches through switchHandler, while the right side
                        // sends 57 with 01.
                        if (this.fileIndex < 7) {
                            DialogHelper.showProgress(this);
                            sendCommand((byte) 57, "50 41 06 20 02 00 39 00");
                        }
                        if (this.fileIndex == 7 && this.side.equals("L")) {
                            DialogHelper.showProgress(this);
                            this.switchHandler.obtainMessage(99, 1, -1, "01").sendToTarget();
                            return;
                        }
                        if (this.fileIndex == 7 && this.side.equals("R")) {
                            DialogHelper.showProgress(this);
                            sendCommand((byte) 57, "50 41 06 20 02 00 39 01");
                            return;
                        }
                        return;
                    }
                    // On a mismatch the side restarts: abortUpload sets fileIndex back to 1 and
                    // sends -4, then command 53 resends files[1], leaving otaState at 53.
                    abortUpload("CRC Error");
                    Log.d("CRC", "ERROR:" + receivedCrc + "," + this.crc);
                    sendCommand((byte) 53, "50 41 06 10 01 00 35");
                    return;
                case (byte) 57:
                    if (responseBytes[2] == (byte) 1) {
                        Log.e("update Pending", "HandOver Pending~~~");
                        return;
                    }
                    return;
                case (byte) 58:
                    if (responseBytes[2] == (byte) 1) {
                        Log.e("HandOver Pending", "HandOver Pending~~~");
                        return;
                    }
                    return;
                case (byte) 59:
                    DialogHelper.showProgress(this);
                    AudioUtils.toHexString(AudioUtils.hexToBytesFrom(payloadHex, 9));
                    // Starts the first segment of this side through state 53.
                    sendCommand((byte) 53, "50 41 06 10 01 00 35");
                    return;
                default:
                    return;
            }
        } else if (responseBytes[2] == (byte) 6) {
            payloadHex = hex.substring(30);
            responseBytes = AudioUtils.compactHexToBytes(payloadHex);
            switch (this.otaState) {
                case (byte) 57:
                    if (responseBytes[0] == (byte) 57 && responseBytes[1] == (byte) 0) {
                        // Status 0 for command 57: more segments go through 53; after the last
                        // one, the left side switches to the right image, and the right side ends
                        // with command 60 and a success dialog.
                        if (this.fileIndex < this.segmentCount) {
                            sendCommand((byte) 53, "50 41 06 10 01 00 35");
                            return;
                        }
                        // Resets fileIndex to 1 before the next side is loaded.
                        abortUpload("");
                        if (this.side.equals("L")) {
                            this.side = "R";
                            if (!this.rightImagePath.equals("")) {
                                new FileSenderTask(this, this.rightImagePath).execute(new String[0]);
                                return;
                            }
                            return;
                        } else if (this.side.equals("R")) {
                            this.side = "L";
                            sendCommand((byte) 60, "50 41 06 00 02 00 3C 01");
                            AlertDialog.Builder successDialog = new AlertDialog.Builder(this);
                            successDialog.setCancelable(false);
                            successDialog.setTitle(getString(R.string.updatetitle_4_1));
                            successDialog.setMessage(getResources().getString(R.string.updatetitle_5_1));
                            successDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UpdateActivity.this.runOnUiThread(() -> {
                                        dialog.dismiss();
                                        ((ViewGroup) UpdateActivity.this.getWindow().getDecorView()).removeAllViews();
                                        Intent intent = new Intent();
                                        intent.setAction("com.ixdazo.hms_2716.close.activity");
                                        UpdateActivity.this.sendBroadcast(intent);
                                    });
                                }
                            });
                            successDialog.create().show();
                            return;
                        } else {
                            return;
                        }
                    } else if (responseBytes[0] == (byte) 57 && responseBytes[1] == (byte) 1) {
                        Log.e("Update", "fail~~~");
                        return;
                    } else {
                        return;
                    }
                case (byte) 58:
                    // Status 0 for command 58 leads to state -2, whose reply sends command 51
                    // again.
                    if (responseBytes[0] == (byte) 58 && responseBytes[1] == (byte) 0) {
                        sendCommand((byte) -2, "50 41 06 0e 02 00 30 01");
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
    }

    /**
     * Records the state before writing, so the reply is read against this command.
     */
    public void sendCommand(byte state, String str) {
        this.otaState = state;
        sendPacket(AudioUtils.compactHexToBytes(str));
    }

    /**
     * Does nothing without a transport. Otherwise it overwrites byte 3 of the caller's array with
     * the sequence number, so every packet needs at least four bytes.
     */
    public void sendPacket(byte[] byteArray) {
        if (this.transport != null) {
            // Checked before use, so 255 is still sent and the following packet carries 0.
            if (this.packetSequence > 255) {
                this.packetSequence = 0;
            }
            byteArray[3] = (byte) this.packetSequence;
            this.transport.write(byteArray);
            this.packetSequence++;
        }
    }

    /**
     * Used both on errors and between sides. It resets fileIndex, pauses chunk handling, dismisses
     * the progress dialog, zeroes progress and leaves otaState at -4.
     */
    public void abortUpload(String mes) {
        this.fileIndex = this.startFileIndex;
        this.paused = true;
        showMessage(mes);
        this.progressDialog.dismiss();
        this.progress = 0;
        sendCommand((byte) -4, "50 41 06 0e 02 00 30 01");
    }

    /**
     * Always closes the shared wait dialog; an empty message shows no toast.
     */
    public void showMessage(String message) {
        Dialog dialog = DialogHelper.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        if (!message.equals("")) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the segment hex list and goes to command 51 if the image's model code matches the
     * device's. Otherwise a dialog lets the user force state 51 or do nothing.
     */
    public void checkVersion(ArrayList<String> files, byte imageModelCode) {
        this.files = files;
        if (imageModelCode == this.modelCode) {
            sendCommand((byte) 51, "50 41 06 0b 01 00 33");
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("警告！！！！！");
        alertDialog.setMessage("耳機與更新軟體不同：\n耳機型號:" + String.valueOf(this.modelCode) + "\n" + "軟體型號:" + String.valueOf(imageModelCode));
        alertDialog.setPositiveButton("強制更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpdateActivity.this.sendCommand((byte) 51, "50 41 06 0b 01 00 33");
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create().show();
    }

    public void updateProgress() {
        // showDialog creates the dialog through onCreateDialog on its first call and reuses it
        // after that.
        showDialog(1);
        // Progress equal to the chunk count is reset so the bar starts over.
        if (this.progress == this.chunks.length) {
            this.progress = 0;
        }
        if (this.side.equals("L")) {
            this.progressDialog.setTitle(getString(R.string.updatetitle_3_1));
        } else {
            this.progressDialog.setTitle(getString(R.string.updatetitle_3_1));
        }
        this.progressDialog.setProgress(this.progress);
        // The maximum is one less than the chunk count, because the last chunk's acknowledgement
        // goes to state -3 and does not increment the bar.
        this.progressDialog.setMax(this.chunks.length - 1);
    }

    /**
     * Finishes the activity when the close action broadcast arrives.
     */
    public class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateActivity.this.finish();
        }
    }
}
