/*
 * Shows an info screen and sizes its views by scale ratios taken from a 1080 x 1920 reference. The
 * app version goes into the second title; a version reported by the device goes into the third
 * title through updateVersionInfo. onCreate sets the tag and handler of the shared
 * AudioUtils.socketThread to this screen's values, then sends one request packet through
 * sendPacket. Incoming messages with code 0 carry String chunks, which are passed to
 * InfoFrameReceiver; code 99 shows a connection-interrupted toast.
 */
package com.ixdazo.hms_2716;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ui.ViewLayoutHelper;
import app.audio.BackClickListener;
import app.audio.SocketThread;
import app.audio.transfer.AudioUtils;
import app.audio.transfer.InfoFrameReceiver;

public class InfoActivity extends AppCompatActivity {

    public DisplayMetrics displayMetrics;
    public ImageView logoImage, backButton;
    public TextView infoTitle1View, infoTitle2View, infoTitle3View, infoTitle4View, infoTitle5View, infoTitle6View;
    public double scaleHeight, scaleWidth;
    /**
     * Reference size for the ratios computed in onCreate. The sizes and text sizes passed to
     * ViewLayoutHelper are given against it. Unlike ConnectActivity, the two ratios are not made
     * equal here, so stretched screens scale width and height separately.
     */
    public int designWidth = 1080, designHeight = 1920;
    public InfoFrameReceiver frameReceiver;
    public SocketThread socketThread;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_info);
        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        scaleHeight = (double) displayMetrics.heightPixels / designHeight;
        scaleWidth = (double) displayMetrics.widthPixels / designWidth;

        backButton = this.findViewById(R.id.back);

        infoTitle1View = this.findViewById(R.id.tv_info_title1);
        infoTitle2View = this.findViewById(R.id.tv_info_title2);
        infoTitle3View = this.findViewById(R.id.tv_info_title3);
        infoTitle4View = this.findViewById(R.id.tv_info_title4);
        infoTitle5View = this.findViewById(R.id.tv_info_title5);
        infoTitle6View = this.findViewById(R.id.tv_info_title6);

        logoImage = this.findViewById(R.id.iv_logo);

        ViewLayoutHelper layoutHelper = new ViewLayoutHelper();
        layoutHelper.resize(backButton, scaleHeight,scaleWidth, 87, 87);
        layoutHelper.resize(infoTitle1View, scaleHeight, scaleWidth, 1072, 0);
        layoutHelper.scaleTextSize(infoTitle1View, scaleHeight, scaleWidth, 50);
        layoutHelper.resize(infoTitle2View, scaleHeight, scaleWidth, 65, 0);
        layoutHelper.scaleTextSize(infoTitle2View, scaleHeight, scaleWidth, 40);
        layoutHelper.resize(infoTitle3View, scaleHeight, scaleWidth, 13, 0);
        layoutHelper.scaleTextSize(infoTitle3View, scaleHeight, scaleWidth, 40);
        layoutHelper.resize(infoTitle4View, scaleHeight, scaleWidth, 60, 0);
        layoutHelper.scaleTextSize(infoTitle4View, scaleHeight, scaleWidth, 50);
        layoutHelper.resize(infoTitle5View, scaleHeight, scaleWidth, 65, 0);
        layoutHelper.scaleTextSize(infoTitle5View, scaleHeight, scaleWidth, 40);
        layoutHelper.resize(infoTitle6View, scaleHeight, scaleWidth, 13, 0);
        layoutHelper.scaleTextSize(infoTitle6View, scaleHeight, scaleWidth, 40);
        layoutHelper.layoutView(logoImage,scaleHeight, scaleWidth, 567, 567, 0, 480);
        TextView sourceView = this.findViewById(R.id.source);
        layoutHelper.scaleTextSize(sourceView , scaleHeight, scaleWidth, 57);
        infoTitle2View.setText(getString(R.string.info_title2) + " " + getVersionName(this));
        backButton.setOnClickListener(new BackClickListener(this));
        frameReceiver =  new InfoFrameReceiver(this);
        // The thread object is shared through a static field in AudioUtils. Overwriting its tag
        // and handler here points it at this activity's messageHandler.
        socketThread = AudioUtils.socketThread;
        socketThread.tag = "Info";
        socketThread.handler = messageHandler;
        // [0xFF, 0xAA, 0x00, 0x04, 0x51, 0x55]
        sendPacket(new byte[]{(byte) 0xFF, (byte) 0xAA, (byte) 0x00, (byte) 0x04, (byte) 0x51, (byte) 0x55});
    }



    /**
     * Builds the packet as a hex string: the fixed header "50 41 08 00", one byte holding
     * payload.length, then the payload, and converts the string back to bytes. Example: the 6-byte
     * payload sent from onCreate gets length byte 06, giving 4 + 1 + 6 = 11 bytes. The length is
     * cast to a byte, so lengths above 255 wrap. Nothing is sent when socketThread is null.
     */
    public void sendPacket(byte[] payload) {

        byte[] lengthByte = new byte[]{(byte) payload.length};
        StringBuilder check = new StringBuilder();
        check.append("50 41 08 00 ").append(AudioUtils.toHexString(lengthByte)).append(AudioUtils.toHexString(payload));
        byte[] packet = AudioUtils.compactHexToBytes(check.toString());
        if (socketThread != null) {
            this.socketThread.write(packet);
        }
    }

    // Shows bytes 9 and 10 of a frame of type 82 as "major.minor"
    @SuppressLint("SetTextI18n")
    public void updateVersionInfo(byte[] frame) {
        // frame must have at least 5 bytes to test the type, and at least 11 when the type is 82.
        // Bytes are signed, so values above 127 print as negative. Example: frame[9] = 1 and
        // frame[10] = 2 show the title text followed by " 1.2".
        if (frame[4] == 82) {
            byte major = frame[9];
            byte minor = frame[10];
            infoTitle3View.setText(getString(R.string.info_title3) + " " + major + "." + minor);
        }
    }

    /**
     * Code 0 expects msg.obj to be a String. A wrong type or any error thrown by processPiChunk is
     * swallowed, so one bad chunk does not stop later chunks from being handled.
     */
    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 99:
                    Toast.makeText(InfoActivity.this, getString(R.string.connect_interruption), Toast.LENGTH_LONG).show();
                    break;
                case 0:
                    try {
                        frameReceiver.processPiChunk((String) msg.obj);
                    }catch (Exception e){

                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * 获取应用程序版本名称信息
     *
     * @param context
     * @return 当前应用的版本号
     */
    public String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


}
