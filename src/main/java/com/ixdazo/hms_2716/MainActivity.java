/*
 * Drives a two-way speech translation screen linked to a Bluetooth device. onResume opens an
 * RFCOMM socket and a SocketThread that reports to socketHandler. Checksummed device commands
 * handled in onDataReceived start or stop a recognition session for the left or right side.
 * startTranslation maps the side to a language pair, and startRecognition runs ComplexSpeech,
 * growing the last ChatMessage through partial and final recognition and translation callbacks
 * before playing the synthesized file. Replies go out through sendCommand using the shared
 * commandBuffer, and the flags recognizing, listening, recognitionOpened, paused and verified are
 * shared by the device, speech-callback, timeout and UI paths.
 */
package com.ixdazo.hms_2716;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.ChatAdapter;
import app.audio.ChatMessage;
import app.audio.CacheCleanupTask;
import app.audio.ErrorDialogListener;
import app.audio.PlaybackCallback;
import app.audio.SocketThread;
import app.audio.InfoClickListener;
import app.audio.transfer.AudioPlayer;
import app.audio.transfer.AudioUtils;
import app.audio.transfer.LanguageTable;
import app.audio.transfer.PacketAssembler;
import ui.ViewLayoutHelper;

import com.ixdazo.hms_2716.entity.Language;
import com.rendara.speech.ComplexSpeech;
import com.rendara.speech.YushuRecognizeCallback;
import com.rendara.speech.YushuVerifyCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Also the click listener for the from, to and swap buttons wired up in onCreate.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    public Button rightButton;
    public Button leftButton;
    public Button swapButton;
    public ImageView leftSpeaker;
    public ImageView rightSpeaker;
    public ImageView statusIcon;
    public RelativeLayout selectLayout;
    public RelativeLayout bottomLayout;
    public ImageView infoIcon;
    /**
     * Display names of the two languages; these initial literals are replaced in onCreate by the
     * names stored in preferences, and swapping or selection rewrites both.
     */
    public String sourceLanguage = "國語 (台灣)";// from
    public String targetLanguage = "English (US)";// to
    public DisplayMetrics dm;
    /**
     * Index of the left side; the right side is written as the literal 1 throughout, in
     * startTranslation, the icon helpers and each ChatMessage.
     */
    public static int LEFT_SIDE = 0;
    /**
     * Taken only around the final message update and playback in onSpeechSuccess.
     */
    public final Object lock = new Object();
    public String speechResult;

    /**
     * True while a recognition session runs; set by the start command and cleared by onFinish, by
     * errors, by the open timeout and when onSpeechSuccess handles a live session.
     */
    public boolean recognizing = false;
    /**
     * Filled in onResume from the first UUID the device advertises and used to create the RFCOMM
     * socket.
     */
    public static UUID serviceUuid;

    /**
     * Shared instance from AudioPlayer.instance; its playing flag is cleared whenever a new
     * session starts.
     */
    public AudioPlayer player;
    public ComplexSpeech speech;
    /**
     * Reference screen size in pixels; onCreate divides the real display size by these to get
     * scaleWidth and scaleHeight.
     */
    public int designHeight = 1920;
    public int designWidth = 1080;
    public double scaleWidth;
    public double scaleHeight;
    public PacketAssembler packetAssembler;
    public ChatAdapter messageAdapter;
    public List<ChatMessage> messages = new ArrayList<>();
    public RecyclerView messageList;

    /**
     * headset and headsetDevice are filled by profileListener once the HEADSET proxy connects;
     * headsetProfile is the proxy released in onDestroy.
     */
    public BluetoothHeadset headset;
    public BluetoothDevice headsetDevice;
    public BluetoothAdapter defaultAdapter;
    public BluetoothProfile headsetProfile;

    public CloseReceiver closeReceiver;
    public String socketTag = "Main";
    public SharedPreferences prefs;
    /**
     * Each is reset to empty by startRecognition. recognizedText and translatedText gather final
     * pieces, and translatedPart holds only the latest partial translation.
     */
    public String recognizedText, translatedText, translatedPart; // 存放累加結果
    /**
     * Output language tag chosen by startTranslation, stored in every new placeholder ChatMessage.
     */
    public String targetText;
    /**
     * Set by onPause when it cuts a session short and cleared by onResume; while it is set,
     * onError shows no dialog.
     */
    public boolean paused = false;
    /**
     * Set only by a successful verifyDevice callback; startTranslation starts no recognition until
     * it is true.
     */
    public boolean verified = false;
    /**
     * Its last byte already equals the sum that onDataReceived checks: 0x00+0x05+0xa1+0x01 = 0xa7.
     */
    public byte[] startCommand = {(byte) 0xff, (byte) 0xaa, 0x00, 0x05, (byte) 0xa1, 0x01, (byte) 0xa7};
    /**
     * Reply buffer shared by every path. Index 5 becomes 0x01 when a session starts and 0x00 when
     * it stops, and indices 6 and 7 copy bytes of the triggering command. computeChecksum runs
     * before each send because those writes change the sum.
     */
    public byte[] commandBuffer = {(byte) 0xff, (byte) 0xaa, 0x00, 0x09, (byte) 0xa6, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Side of the current session, LEFT_SIDE or 1, picked by byte 5 of the start command.
     */
    public int currentSide = 0;
    /**
     * Becomes true when ComplexSpeech calls onOpen; the timeout task and stateHandler use it to
     * tell whether the session ever opened.
     */
    public boolean recognitionOpened = false;
    public String lastRecognized;
    /**
     * True from a start command until a stop, pause, timeout or the end of a session; onPause and
     * onSpeechSuccess check it.
     */
    public boolean listening = false;
    /**
     * Lowest version that the 0x52 handling accepts before it shows the UI rather than the update
     * dialog.
     */
    public int minVersion = 539;
    /**
     * Read/write thread for the socket; it stays null until the first successful connect, and
     * sendCommand drops packets while it is null.
     */
    public SocketThread socketThread;
    // ------------Socket Connect------------//
    @SuppressLint("NewApi")
    public void onDataReceived(byte[] cmd) {
        logTrace();
        // Packets are only processed while socketTag is "Main".
        if (socketTag.equals("Main")) {
            // The checksum is the byte-wrapped sum of every byte from index 2 up to, but not
            // including, the last byte, which it must equal.
            byte checksum = 0;
            for (int i = 2; i < cmd.length - 1; i++) {
                checksum += cmd[i];
            }
            if (cmd.length > 0 && checksum == cmd[cmd.length - 1]) {
                // Byte 4 selects the command; any value not listed is ignored.
                switch (cmd[4]) {
                    case (byte) 0xa4:
                        if (player.playing) player.playing = false;
                        // A session that is already running is cancelled without its callbacks,
                        // and this thread then waits 200 ms before the new session is set up.
                        if (recognizing) {
                            logTrace();
                            speech.cancelRecognizeWithOutCallback();
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The flags are set before the UI-thread start, so callbacks from the new
                        // session see recognizing as true. Clearing recognitionOpened makes
                        // startRecognition arm the open timeout.
                        listening = true;
                        recognizing = true;
                        recognitionOpened = false;
                        headset.startVoiceRecognition(headsetDevice);
                        logTrace();
                        removeLastPlaceholder();
                        // The start reply is only prepared here; onOpen sends it after the speech
                        // connection has opened.
                        commandBuffer[5] = 0x01;
                        commandBuffer[6] = cmd[6];
                        commandBuffer[7] = cmd[7];

                        // Byte 5 picks the side: 0x01 is the left side and 0x02 the right. Any
                        // other value starts no session.
                        runOnUiThread(() -> {
                            if (cmd[5] == 0x01) {
                                currentSide = LEFT_SIDE;
                                startTranslation(currentSide);
                            } else if (cmd[5] == 0x02) {
                                currentSide = 1;
                                startTranslation(currentSide);
                            }
                        });
                        break;
                    case (byte) 0xa5:// 停止翻譯
                        // The stop copies bytes 5 and 6 of the command into the reply, sends it,
                        // waits 100 ms and then calls stopRecognize.
                        leftSpeaker.setVisibility(View.INVISIBLE);
                        statusIcon.setVisibility(View.INVISIBLE);
                        rightSpeaker.setVisibility(View.INVISIBLE);
                        listening = false;
                        headset.stopVoiceRecognition(headsetDevice);
                        logTrace();
                        commandBuffer[5] = 0x00;
                        commandBuffer[6] = cmd[5];
                        commandBuffer[7] = cmd[6];
                        AudioUtils.computeChecksum(commandBuffer);
                        sendCommand(commandBuffer);
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        speech.stopRecognize();
                        logTrace();
                        break;
                    case 0x52:
                        logTrace();
                        // Firmware version is big-endian in bytes 9 and 10; for example 0x02, 0x1B
                        // gives 2*256+27 = 539, which equals minVersion and is accepted.
                        int fwversion = (cmd[9] & 0xFF) * 256 + (cmd[10] & 0xFF);
                        // The 54-byte form also carries a second version in bytes 51 and 52. A
                        // value of 0 or 1 there shows the UI with no version check; otherwise both
                        // versions must reach minVersion. Packets of any other length change
                        // nothing.
                        if (cmd.length == 54) {
                            int version_r = (cmd[51] & 0xFF) * 256 + (cmd[52] & 0xFF);
                            if (cmd[51] == 0 && (cmd[52] == 0 || cmd[52] == 1)) {
                                setUiVisible(true);
                            } else {
                                logTrace();
                                if (minVersion <= fwversion && minVersion <= version_r) {
                                    setUiVisible(true);
                                } else {
                                    showUpdateDialog();
                                }
                            }
                        } else if (cmd.length == 50) {
                            if (minVersion > fwversion) {
                                showUpdateDialog();
                            } else if (minVersion <= fwversion) {
                                setUiVisible(true);
                            }
                        }
                        break;

                    // Acknowledgement packets need no action.
                    case (byte) 0xa3:
                        // 命令传送ACK
                        logTrace();
                        break;
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled. OK publishes the live socketThread through
     * AudioUtils.socketThread and then opens UpdateActivity; NO only closes the dialog.
     */
    public final void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.updatetitle_1));
        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
            AudioUtils.socketThread = socketThread;
            Intent i = new Intent();
            i.setClass(MainActivity.this, UpdateActivity.class);
            MainActivity.this.startActivity(i);
        });
        builder.setNegativeButton("NO", (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog updatealert = builder.create();
        updatealert.show();
    }

    /**
     * Waits 100 ms on the calling thread before stopRecognize; every shown caller runs it on the
     * UI thread, which is blocked for that time.
     */
    public final void stopRecognizeDelayed() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        speech.stopRecognize();
    }

    // 国家名称设置
    public void swapLanguages() {
        // The button labels are set from the old values before the fields swap, so the left button
        // gets the old target's country code. Both choices are saved as string resource ids with
        // commit, which writes synchronously, and onCreate reads them back with getString.
        leftButton.setText(LanguageTable.getCountryCode(targetLanguage));
        rightButton.setText(LanguageTable.getCountryCode(sourceLanguage));
        String temp = targetLanguage;// 暂存中间变量
        targetLanguage = sourceLanguage;// 进行国家名称的更换
        sourceLanguage = temp;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("source", LanguageTable.getNameResId(sourceLanguage));
        editor.putInt("target", LanguageTable.getNameResId(targetLanguage));
        editor.commit();
    }

    @Override
    // 语言选择页面返回MainActivity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from the left (from) button and request 2 from the right (to) button in
        // onClick. Only result code 1 applies the returned Language; any other result leaves the
        // choice unchanged.
        switch (requestCode) {
            case 1:
                if (resultCode == 1) {
                    Language language = (Language) data.getSerializableExtra("language");
                    onSourceLanguageSelected(language);
                    logTrace();
                }
                break;
            case 2:
                if (resultCode == 1) {
                    Language language = (Language) data.getSerializableExtra("language");
                    onTargetLanguageSelected(language);
                    logTrace();
                }
                break;
        }
    }

    //按鈕控制
    @Override
    public void onClick(View v) {
        // LanguageSelectActivity receives the display name for the button's current country code
        // plus a from/to type. The request code decides which handler onActivityResult calls.
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.bt_left:  // From
                it.setClass(this, LanguageSelectActivity.class);
                it.putExtra("name", LanguageTable.getDisplayNameForCountry(leftButton.getText().toString()));
                it.putExtra("type", "from");
                /* 啟動另一個Activity會需要得到返回的值會使用startActivityForResult() 但如果只是要啟動另一個Activity時，只要使用startActivity() 即可。*/
                this.startActivityForResult(it, 1);
                break;
            case R.id.bt_right:  // To
                it.setClass(this, LanguageSelectActivity.class);
                it.putExtra("name", LanguageTable.getDisplayNameForCountry(rightButton.getText().toString()));
                it.putExtra("type", "to");
                this.startActivityForResult(it, 2);
                break;
            case R.id.bt_change:  // Swap
                swapLanguages();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while this activity is shown.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        messageList = findViewById(R.id.msg_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);
        // Every message change below edits this list in place and then notifies the adapter.
        messageAdapter = new ChatAdapter(messages, this);
        messageList.setAdapter(messageAdapter);
        // One AudioPlayer is shared through the static AudioPlayer.instance and is created only on
        // first use.
        if (AudioPlayer.instance == null) {
            AudioPlayer.instance = new AudioPlayer();
        }
        player = AudioPlayer.instance;
        speech = new ComplexSpeech(this);

        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,  //麥克風
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE
        };
        // Only permissions not yet granted are requested. If any are missing, PermissionWaitTask
        // polls until its own list is granted before verifying; otherwise VerifyTask verifies at
        // once.
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        String[] requests = new String[permissionsNeeded.size()];
        if (!permissionsNeeded.isEmpty()) // 如果 permissionsNeeded 不為空，則進行權限請求
        {
            ActivityCompat.requestPermissions(this,
                    permissionsNeeded.toArray(requests),
                    123);
            new Thread(new PermissionWaitTask()).start();
        } else {
            new Thread(new VerifyTask()).start();
        }
        new Thread(new CacheCleanupTask(this)).start();  // 創建一個新的線程，並讓清除緩存的任務在該線程中執行
        // Languages are stored as string resource ids under "source" and "target", defaulting to
        // R.string.default1 and default2; they are read again below, after the views exist.
        prefs = getSharedPreferences("language_final", MODE_PRIVATE);
        sourceLanguage = getString(prefs.getInt("source", R.string.default1));
        targetLanguage = getString(prefs.getInt("target", R.string.default2));
        ViewLayoutHelper helper = new ViewLayoutHelper();
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each factor is real pixels over design pixels; a 720x1280 display gives 1280/1920 and
        // 720/1080, both about 0.667.
        scaleHeight = (double) dm.heightPixels / designHeight;
        scaleWidth = (double) dm.widthPixels / designWidth;
        rightButton = findViewById(R.id.bt_right);
        leftButton = findViewById(R.id.bt_left);
        swapButton = findViewById(R.id.bt_change);
        leftSpeaker = findViewById(R.id.bt_left_standard);
        rightSpeaker = findViewById(R.id.bt_right_standard);
        statusIcon = findViewById(R.id.bt_status);
        selectLayout = findViewById(R.id.select_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        infoIcon = findViewById(R.id.info);
        // =======================設定大小================================
        helper.layoutText(leftButton, scaleHeight, scaleWidth, 108, 357, 81, 33, 40);
        helper.layoutText(rightButton, scaleHeight, scaleWidth, 108, 357, 643, 33, 40);
        helper.layoutText(swapButton, scaleHeight, scaleWidth, 78, 96, 492, 53, 0);

        helper.layoutView(leftSpeaker, scaleHeight, scaleWidth, 183, 183, 48, 50);
        helper.layoutView(rightSpeaker, scaleHeight, scaleWidth, 183, 183, 849, 50);
        helper.layoutView(statusIcon, scaleHeight, scaleWidth, 129, 258, 411, 72);
        helper.resize(infoIcon, scaleHeight, scaleWidth, 87, 87);
        helper.resize(selectLayout, scaleHeight, scaleWidth, 177, 0);
        helper.resize(bottomLayout, scaleHeight, scaleWidth, 276, 0);
        helper.scaleTextSize(findViewById(R.id.toolbar_title), scaleHeight, scaleWidth, 57);
        // ------------------------------------------------------------------------------
        prefs = getSharedPreferences("language_final", MODE_PRIVATE);
        // The buttons show the country code for each stored language name, not the full name.
        leftButton.setText(LanguageTable.getCountryCode(getString(prefs.getInt("source", R.string.default1))));
        rightButton.setText(LanguageTable.getCountryCode(getString(prefs.getInt("target", R.string.default2))));
        sourceLanguage = getString(prefs.getInt("source", R.string.default1));
        targetLanguage = getString(prefs.getInt("target", R.string.default2));

        infoIcon.setOnClickListener(new InfoClickListener(this));
        // The headset proxy arrives asynchronously in profileListener; headset stays null until
        // then.
        defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        defaultAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        swapButton.setOnClickListener(this);
        // The assembler is built with this activity and receives socket text from socketHandler.
        packetAssembler = new PacketAssembler(this);
        // The close broadcast finishes this activity; the receiver is unregistered in onDestroy.
        closeReceiver = new CloseReceiver();
        IntentFilter filter = new IntentFilter("com.ixdazo.hms_2716.close.activity");
        registerReceiver(closeReceiver, filter);
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        // All four release steps share one try block, and its IOException and NullPointerException
        // are swallowed.
        try {
            mmSocket.close();
            defaultAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            if (speech != null) {
                speech.release();
                speech = null;
            }
            unregisterReceiver(closeReceiver);
        } catch (IOException | NullPointerException e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // An active session is stopped without waiting for results: the icons are hidden, the
        // reply is sent with byte 5 cleared, recognition is cancelled and an unfinished
        // placeholder is removed. paused then keeps onError from showing a dialog.
        super.onPause();
        if (listening) {
            listening = false;
            paused = true;
            leftSpeaker.setVisibility(View.INVISIBLE);
            statusIcon.setVisibility(View.INVISIBLE);
            rightSpeaker.setVisibility(View.INVISIBLE);
            commandBuffer[5] = 0x00;
            AudioUtils.computeChecksum(commandBuffer);
            sendCommand(commandBuffer);
            speech.cancelRecognize();
            removeLastPlaceholder();
        }
        // Sent on every pause, with or without a session; its last byte already equals
        // 0x00+0x04+0xa2 = 0xa6 before computeChecksum runs.
        byte[] packet_leave_ok = {(byte) 0xff, (byte) 0xaa, 0x00, 0x04, (byte) 0xa2, (byte) 0xa6};
        AudioUtils.computeChecksum(packet_leave_ok);
        sendCommand(packet_leave_ok);
    }

    /**
     * Connection state for onResume; connected turns true only after the socket has connected and
     * its thread has started.
     */
    public BluetoothSocket mmSocket = null;
    public BluetoothAdapter mAdapter = null;
    public BluetoothDevice mDevice;
    public ParcelUuid[] tmpDeviceUUIDS;
    public boolean connected = false;

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // The first resume connects. Later resumes only reclaim the existing socketThread by
        // resetting its handler and tag to this screen.
        if (!connected) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            Intent intent = getIntent();
            // The device address and name come from the launching intent. Without an address no
            // socket is made, but the packets below are still passed to sendCommand, which drops
            // them while socketThread is null.
            String deviceAddr = intent.getStringExtra("device_address");
            String deviceName = intent.getStringExtra("device_name");
            if (deviceAddr != null) {
                mDevice = mAdapter.getRemoteDevice(deviceAddr);
                tmpDeviceUUIDS = mDevice.getUuids();
                if (tmpDeviceUUIDS == null || tmpDeviceUUIDS.length == 0) {
                    Toast.makeText(getBaseContext(), "Socket creation failed", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the first advertised UUID is used. A device that advertises none stops
                // setup with a toast and leaves connected false, so the next resume tries again.
                serviceUuid = UUID.fromString(tmpDeviceUUIDS[0].toString());
                try {
                    mmSocket = mDevice.createRfcommSocketToServiceRecord(serviceUuid);
                } catch (IOException e) {
                    Toast.makeText(getBaseContext(), "Socket creation failed", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    mmSocket.connect();
                    Toast.makeText(this, getString(R.string.connect_to), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    try {
                        mmSocket.close();
                        socketHandler.obtainMessage(99, 1, -1, "01").sendToTarget();
                        Toast.makeText(this, getString(R.string.connect_interruption), Toast.LENGTH_SHORT).show();
                    } catch (IOException e2) {
                    }
                    // 未连上：不开读取线程，下次 onResume 再连
                    return;
                }
                // The read thread reports to socketHandler under the tag "Main".
                socketThread = new SocketThread(mmSocket, socketHandler, this, "Main");
                socketThread.start();
                connected = true;
            }
        } else {
            socketThread.handler = socketHandler;
            socketThread.tag = "Main";
        }
        paused = false;
        // startCommand gets its checksum recomputed, while packet_update is sent as written; its
        // last byte is already 0x00+0x04+0x51 = 0x55.
        AudioUtils.computeChecksum(startCommand);
        sendCommand(startCommand);
        byte[] packet_update = {(byte) 0xff, (byte) 0xaa, 0x00, 0x04, (byte) 0x51, 0x55};
        sendCommand(packet_update);
    }

    public void sendCommand(byte[] packet) {
        // Each packet is wrapped as a hex string: the fixed prefix 50 41 08 00, one length byte,
        // then the packet itself, and the string is then turned back into bytes. The 7-byte
        // startCommand gets length 07, for 12 bytes in all.
        byte[] lenArray = {(byte) packet.length};
        String toSend = "50 41 08 00 " + AudioUtils.toHexString(lenArray) + AudioUtils.toHexString(packet);
        byte[] sendBuffer = AudioUtils.compactHexToBytes(toSend);
        logTrace();
        if (socketThread != null) socketThread.write(sendBuffer);
    }

    public void onSourceLanguageSelected(Language language) {
        // Picking the language already chosen for the target swaps the two, so the same language
        // is not set on both sides; otherwise only the source is changed, shown and saved.
        if (targetLanguage.equals(language.getName())) {
            swapLanguages();
        } else {
            sourceLanguage = language.getName();
            leftButton.setText(LanguageTable.getCountryCode(sourceLanguage));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("source", LanguageTable.getNameResId(language.getName()));
            editor.commit();
        }
    }

    public void onTargetLanguageSelected(Language language) {
        // Mirrors onSourceLanguageSelected: choosing the current source language swaps the two
        // instead of duplicating it.
        if (sourceLanguage.equals(language.getName())) {
            swapLanguages();
        } else {
            targetLanguage = language.getName();
            rightButton.setText(LanguageTable.getCountryCode(targetLanguage));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("target", LanguageTable.getNameResId(language.getName()));
            editor.commit();
        }
    }

    public final void setUiVisible(boolean visible) {
        // Hiding brings up the cover layout over the controls; the shown callers pass true once
        // the version check passes.
        if (visible) {
            selectLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            findViewById(R.id.msglinearlayout).setVisibility(View.VISIBLE);
            findViewById(R.id.cover_layout).setVisibility(View.INVISIBLE);
        } else {
            selectLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
            findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
            findViewById(R.id.msglinearlayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.cover_layout).setVisibility(View.VISIBLE);
        }
    }

    //語音辨識
    public final void startRecognition(final String source, final String target, final int side) {
        logTrace();
        // The accumulators start empty for each session because the callbacks append to them.
        recognizedText = "";
        translatedText = "";
        translatedPart = "";
        logTrace();
        logTrace();
        // The open timeout is armed only while the session has not opened; the start command
        // resets recognitionOpened, so each device-started session arms one.
        if (!recognitionOpened) {
            timeoutThread = new Thread(timeoutTask);
            timeoutThread.start();
        }
        // Callbacks arrive on ComplexSpeech's own threads; changes to the message list and the
        // views are posted with runOnUiThread.
        speech.startRecognize(source, target, false, new YushuRecognizeCallback() {
            @Override
            public void onOpen() {
                logEvent(MainActivity.this, "e", "onOpen", "Open go");
                // Interrupting the timeout thread breaks its sleep loop, so the timeout message is
                // not posted.
                if (timeoutThread != null) {
                    timeoutThread.interrupt();
                }
                timeoutThread = null;
                runOnUiThread(() -> {
                    recognitionOpened = true;
                    // recognitionOpened is still set, but a session cancelled before opening adds
                    // no placeholder.
                    if (!recognizing) return;
                    // The text "......" marks a placeholder; removeLastPlaceholder checks for it.
                    ChatMessage msg;
                    if (currentSide == LEFT_SIDE) {
                        msg = new ChatMessage("......", "", LEFT_SIDE, targetText);
                    } else {
                        msg = new ChatMessage("......", "", 1, targetText);
                    }
                    messages.add(msg);
                    messageAdapter.notifyItemChanged(messages.size() - 1);
                    messageList.scrollToPosition(messages.size() - 1);
                    if (side == LEFT_SIDE) {    //////////左邊
                        showSpeakerIcons(MainActivity.this, true);
                    } else if (side == 1) {
                        showListenerIcons(MainActivity.this, true);
                    }
                    // The start reply prepared by the start command is sent at this point, after
                    // the connection opened.
                    AudioUtils.computeChecksum(commandBuffer);
                    sendCommand(commandBuffer);
                    logTrace();
                });
            }

            @Override
            public void onRecognizeSuccess(int id, String recText) {
                // An empty recognition result drops the last message if it is still a placeholder
                // or has no translation.
                if (TextUtils.isEmpty(recText)) {
                    runOnUiThread(() -> removePlaceholder(MainActivity.this));
                    return;
                }
                // id 0 is a partial shown after the finals without being stored, and id 1 is a
                // final piece appended to recognizedText. With the final "Hello " and the partial
                // "wor", the message shows "Hello wor"; a later final "world" makes it "Hello
                // world".
                if (id == 0) {
                    lastRecognized = recText;
                    runOnUiThread(() -> {
                        messages.get(messages.size() - 1).text = recognizedText + recText;
                        messageAdapter.notifyItemChanged(messages.size() - 1);
                        messageList.scrollToPosition(messages.size() - 1);
                        logTrace();
                    });
                } else if (id == 1) {
                    if (recognizedText.equals("")) {
                        recognizedText = recognizedText + recText;
                    } else {
                        recognizedText = recognizedText + recText;
                    }
                    runOnUiThread(() -> {
                        messages.get(messages.size() - 1).text = recognizedText;
                        messageAdapter.notifyItemChanged(messages.size() - 1);
                        messageList.scrollToPosition(messages.size() - 1);
                        logTrace();
                    });
                }
            }

            @Override
            public void onTextFinish() {
            }

            @Override
            public void onTranslateSuccess(int id, String translatedPartOrTarget) {
                if (!TextUtils.isEmpty(translatedPartOrTarget)) {
                    runOnUiThread(() -> {
                        logEvent(MainActivity.this, "e", "TranslateSuccess id", id + ": " + translatedPartOrTarget);
                        if (id == 1) {
                            if (translatedText.equals("")) {
                                translatedText = translatedText + translatedPartOrTarget;
                                messages.get(messages.size() - 1).translation = translatedText;
                            } else {
                                translatedText = translatedText + translatedPartOrTarget;
                                messages.get(messages.size() - 1).translation = translatedText;
                            }

                            messageAdapter.notifyItemChanged(messages.size() - 1);
                            messageList.scrollToPosition(messages.size() - 1);
                            logTrace();
                        } else if (id == 0) {
                            translatedPart = translatedPartOrTarget;
                            if (translatedText.equals("")) {
                                messages.get(messages.size() - 1).translation = translatedText + translatedPart;
                            } else {
                                messages.get(messages.size() - 1).translation = translatedText + translatedPart;
                            }
                            messageAdapter.notifyItemChanged(messages.size() - 1);
                            messageList.scrollToPosition(messages.size() - 1);
                            logTrace();
                        }
                    });
                }
            }

            @Override
            public void onFinish() {
                recognizing = false;
            }

            @Override
            public void onSpeechSuccess(final String filePath) {
                // Only a still-live session stops headset voice recognition here, and recognizing
                // is cleared on the UI thread.
                if (recognizing && listening) {
                    runOnUiThread(() -> {
                        recognizing = false;
                        try {
                            headset.stopVoiceRecognition(headsetDevice);
                            logTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    // 等半秒再播放，睡在回调线程上而不是界面线程
                    try {
                        Log.e("sleep", "sleep 0.5s");
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // speechResult keeps the latest audio path, even an empty one.
                speechResult = filePath;
                // Playback needs both an audio path and a translation on the last message. The
                // message is reset to the stored finals, dropping any trailing partial, the icons
                // switch to their translating images, and the file plays.
                if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(messages.get(messages.size() - 1).translation)) {
                    runOnUiThread(() -> {
                        synchronized (lock) {
                            messages.get(messages.size() - 1).text = recognizedText;
                            messages.get(messages.size() - 1).translation = translatedText;
                            messageAdapter.notifyItemChanged(messages.size() - 1);
                            messageList.scrollToPosition(messages.size() - 1);
                            if (currentSide == LEFT_SIDE) {
                                showSpeakerIcons(MainActivity.this, false);
                            } else if (currentSide == 1) {
                                showListenerIcons(MainActivity.this, false);
                            }
                            player.playFile(filePath, new PlaybackCallback(this, filePath));
                        }
                    });
                    return;
                }
                // Without audio or a translation the session ends: headset recognition stops, the
                // icons hide, both flags clear, the stop reply is sent and recognition stops after
                // 100 ms.
                runOnUiThread(() -> {
                    logEvent(MainActivity.this, "e", "onSpeechSuccess", "识别完成，请双击耳机停止");
                    headset.stopVoiceRecognition(headsetDevice);
                    logTrace();
                    leftSpeaker.setVisibility(View.INVISIBLE);
                    statusIcon.setVisibility(View.INVISIBLE);
                    rightSpeaker.setVisibility(View.INVISIBLE);
                    listening = false;
                    recognizing = false;
                    commandBuffer[5] = 0x00;
                    AudioUtils.computeChecksum(commandBuffer);
                    sendCommand(commandBuffer);
                    stopRecognizeDelayed();
                });
            }

            @Override
            public void onError(final int code, String errorMsg) {
                // Code 20006 restarts recognition with the same arguments and is left out of both
                // branches below.
                if (code == 20006) {
                    startRecognition(source, target, side);
                    errorMsg = "初始化麦克风冲突，等待重启";
                }
                logEvent(MainActivity.this, "e", "----错误码----", code + "说明:" + errorMsg);
                // Codes other than 30007, 30004 and 20006 end the session; 30009 does so without a
                // dialog. For the rest of these codes the dialog shows unless paused, and forcing
                // recognizing true makes the next step stop headset voice recognition.
                if (code != 30007 && code != 30004 && code != 20006) {
                    runOnUiThread(() -> {
                        if (code != 30009) {
                            String info = getString(R.string.errorcode);
                            if (!paused) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(info);
                                builder.setPositiveButton("OK", new ErrorDialogListener(MainActivity.this));
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            recognizing = true;
                        }
                        if (recognizing) {
                            headset.stopVoiceRecognition(headsetDevice);
                            logTrace();
                            recognizing = false;
                        }
                        commandBuffer[5] = 0x00;
                        AudioUtils.computeChecksum(commandBuffer);
                        sendCommand(commandBuffer);
                        stopRecognizeDelayed();
                        removeLastPlaceholder();
                        // Message 2 makes stateHandler hide the side icons after a 300 ms pause.
                        stateHandler.obtainMessage(2, 1, -1, "01").sendToTarget();
                    });
                }
                // Code 30004 cancels recognition rather than stopping it, then sends the same stop
                // reply, hides the icons and cleans up the placeholder.
                if (code == 30004) {
                    runOnUiThread(() -> {
                        speech.cancelRecognize();
                        headset.stopVoiceRecognition(headsetDevice);
                        logTrace();
                        recognizing = false;
                        commandBuffer[5] = 0x00;
                        AudioUtils.computeChecksum(commandBuffer);
                        sendCommand(commandBuffer);
                        stateHandler.obtainMessage(2, 1, -1, "01").sendToTarget();
                        removeLastPlaceholder();
                    });
                }
            }
        });
    }

    public Thread timeoutThread = null;
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Counts in 5 ms sleeps up to 2000 ms, which is 400 sleeps. Reaching 2000 without
            // onOpen posts message 1, and an interrupt from onOpen leaves through the catch.
            int count = 0;
            int threshold = 2000;
            while (count < threshold) {
                try {
                    Thread.sleep(5);
                    count += 5;
                    if (!recognitionOpened && count == threshold) {
                        logTrace();
                        stateHandler.obtainMessage(1, 1, -1, "01").sendToTarget();
                    }
                } catch (Exception e) {
                    break;
                }
            }
        }
    };

    /**
     * Runs verifyDevice off the UI thread when all permissions were already granted. Only
     * onSuccess sets verified; errors are just passed to logEvent, so translation stays
     * unavailable.
     */
    public class VerifyTask implements Runnable {
        @Override
        public void run() {
            try {
                speech.verifyDevice(new YushuVerifyCallback() {
                    @Override
                    public void onError(int i, String s) {
                        logEvent(MainActivity.this, "e", "verifyDevice", s);
                    }

                    @Override
                    public void onSuccess() {
                        logEvent(MainActivity.this, "e", "準備認證", "認證成功");
                        verified = true;
                    }
                }, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls every 500 ms until the six listed permissions are granted, then calls verifyDevice
     * once and stops. RECORD_AUDIO is not in this list, so verification does not wait for the
     * microphone.
     */
    public class PermissionWaitTask implements Runnable {
        @Override
        public void run() {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE
            };
            List<String> permissionsNeeded = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permission);
                }
            }
            // maxCount counts down from 1000 to 0 inclusive, allowing 1001 polls, roughly 500
            // seconds; a verified flag or an interrupt ends the wait sooner.
            int maxCount = 1000;
            while (maxCount >= 0) {
                if (verified) {
                    break;
                }
                try {
                    List<String> permissionsNeeded2 = new ArrayList<>();
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, permission) !=
                                PackageManager.PERMISSION_GRANTED) {
                            permissionsNeeded2.add(permission);
                        }
                    }
                    if (permissionsNeeded2.isEmpty()) {
                        speech.verifyDevice(new YushuVerifyCallback() {
                            @Override
                            public void onError(int i, String s) {
                                logEvent(MainActivity.this, "e", "verifyDevice", s);
                            }

                            @Override
                            public void onSuccess() {
                                logEvent(MainActivity.this, "e", "準備認證", "認證成功");
                                verified = true;
                            }
                        }, true);
                        break;
                    }
                    Thread.sleep(500);
                    maxCount--;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

    }

    /**
     * Bound to the looper of the thread that builds the activity. what 0 carries a received String
     * for PacketAssembler, with any parse exception dropped, and what 99 reports a failed or lost
     * connection.
     */
    @SuppressLint("HandlerLeak")
    public final Handler socketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        logEvent(MainActivity.this, "e", "receive", (String) msg.obj);
                        packetAssembler.parseSegments((String) msg.obj);
                    } catch (Exception ignore) {
                    }
                    break;
                case 99:
                    Toast.makeText(MainActivity.this, getString(R.string.connect_interruption), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    /**
     * what 1 is the open timeout: it shows a toast, clears both flags, stops headset recognition
     * and sends the stop reply. what 2 hides the side icons.
     */
    @SuppressLint("HandlerLeak")
    public final Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(MainActivity.this, getString(R.string.wifi_error), Toast.LENGTH_SHORT).show();
                    listening = false;
                    recognizing = false;
                    headset.stopVoiceRecognition(headsetDevice);
                    logTrace();
                    commandBuffer[5] = 0x00;
                    AudioUtils.computeChecksum(commandBuffer);
                    sendCommand(commandBuffer);

                    // An opened session is stopped normally, while one that never opened is
                    // cancelled without callbacks.
                    if (recognitionOpened) stopRecognizeDelayed();
                    else {
                        logTrace();
                        try {
                            speech.cancelRecognizeWithOutCallback();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    logTrace();
                    break;
                case 2:
                    hideButtonsDelayed(MainActivity.this);
            }
        }
    };
    @SuppressLint("NewApi")
    public BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
                headsetProfile = proxy;
                List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
                if (connectedDevices.size() > 0) {
                    headsetDevice = connectedDevices.get(0);
                    int stateNow = headset.getConnectionState(headsetDevice);
                    logTrace();
                    switch (stateNow) {
                        case BluetoothHeadset.STATE_CONNECTED:
                            logTrace();
                            break;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = null;
            }
        }
    };

    /**
     * The left side translates source to target and side 1 the reverse; any other side does
     * nothing.
     */
    public final void startTranslation(int side) {
        String lang_from;
        String lang_to;
        if (side == LEFT_SIDE) {
            lang_from = sourceLanguage;
            lang_to = targetLanguage;
        } else if (side == 1) {
            lang_from = targetLanguage;
            lang_to = sourceLanguage;
        } else return;
        logTrace();

        lang_from = LanguageTable.getLocaleTag(lang_from);
        lang_to = LanguageTable.getLocaleTag(lang_to);

        logTrace();
        // 处理lang组内的是否有2个字段
        if (lang_to.contains(",")) {
            lang_to = lang_to.split(",")[1];
        }
        targetText = lang_to;
        logTrace();
        // Without verification no recognition starts: headset voice recognition is stopped and the
        // prepared reply is sent with byte 5 cleared.
        if (verified) {
            startRecognition(lang_from, lang_to, side);
        } else {
            headset.stopVoiceRecognition(headsetDevice);
            logTrace();
            commandBuffer[5] = 0x00;
            AudioUtils.computeChecksum(commandBuffer);
            sendCommand(commandBuffer);
        }
    }

    /**
     * Left side speaking: the icons become visible, the left shows a speaker and the right a
     * listener. The middle icon shows recording while capturing and left_translating afterwards.
     */
    public static void showSpeakerIcons(MainActivity activity, boolean isRecording) {
        activity.showButtons();
        activity.leftSpeaker.setBackground(activity.getDrawable(R.mipmap.left_standard_speaker));
        if (isRecording)
            activity.statusIcon.setBackground(activity.getDrawable(R.mipmap.recording));
        else activity.statusIcon.setBackground(activity.getDrawable(R.mipmap.left_translating));
        activity.rightSpeaker.setBackground(activity.getDrawable(R.mipmap.right_standard_listener));
    }

    /**
     * Right side speaking, mirroring showSpeakerIcons with right_translating as the middle image
     * after capture.
     */
    public static void showListenerIcons(MainActivity activity, boolean isRecording) {
        activity.showButtons();
        activity.leftSpeaker.setBackground(activity.getDrawable(R.mipmap.left_standard_listener));
        if (isRecording)
            activity.statusIcon.setBackground(activity.getDrawable(R.mipmap.recording));
        else activity.statusIcon.setBackground(activity.getDrawable(R.mipmap.right_translating));
        activity.rightSpeaker.setBackground(activity.getDrawable(R.mipmap.right_standard_speaker));
    }

    public final void showButtons() {
        leftSpeaker.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.VISIBLE);
        rightSpeaker.setVisibility(View.VISIBLE);
    }

    /**
     * Sleeps 300 ms on the calling thread before hiding; when reached through stateHandler, that
     * thread is the handler's thread.
     */
    public final void hideButtons() {
        try {
            Thread.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
        leftSpeaker.setVisibility(View.INVISIBLE);
        statusIcon.setVisibility(View.INVISIBLE);
        rightSpeaker.setVisibility(View.INVISIBLE);
    }

    public static void hideButtonsDelayed(MainActivity activity) {
        activity.hideButtons();
    }

    public static void removePlaceholder(MainActivity activity) {
        activity.removeLastPlaceholder();
    }

    // 最後一則訊息仍是佔位或沒有翻譯時移除
    public final void removeLastPlaceholder() {
        // notifyDataSetChanged redraws every row, since the removed position is not passed to the
        // adapter.
        if (messages.size() > 0) {
            ChatMessage last = messages.get(messages.size() - 1);
            if (!last.text.equals("......") && !last.translation.equals("")) {
                return;
            }
            messages.remove(messages.size() - 1);
            messageAdapter.notifyDataSetChanged();
            messageList.requestLayout();
        }
    }

    /**
     * The level, tag and text are discarded; only the trace point is reached.
     */
    public static void logEvent(MainActivity activity, String level, String tag, String text) {
        activity.logTrace();
    }

    // 追蹤點，目前不做任何事
    public final void logTrace() {
    }

    /**
     * A missing file is ignored, and the result of delete is not checked.
     */
    public final void deleteLocalFile(String filePath) {
        File splitFile = new File(filePath);
        if (splitFile.exists()) {
            splitFile.delete();
        }
    }

    /**
     * Finishes this activity when the close broadcast registered in onCreate arrives.
     */
    public class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.finish();
        }
    }


}
