/*
 * Holds the user on a waiting screen until three things are true: the app has its permissions, a
 * network is connected, and a connected Bluetooth device has a matching name. Then it hands over
 * to MainActivity. onResume either starts PermissionsActivity with requiredPermissions or runs
 * NetworkCheckTask. NetworkCheckTask polls connectivity off the UI thread and, on success, calls
 * checkBluetooth. checkBluetooth starts deviceCheckTask on a new thread, which calls
 * checkConnectedDevices once a second until gotOut is set. Background failures are posted to
 * messageHandler as codes 99 and 100, which it shows as toasts. outPut and gotOut are the stop
 * flags the background loops share with the lifecycle methods.
 */
package com.ixdazo.hms_2716;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.audio.PermissionHelper;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class ConnectActivity extends Activity {
    /**
     * onResume checks these through mPermissionHelper. If any is missing, PermissionsActivity is
     * started with request code 0 and this same array.
     */
    public static final String[] requiredPermissions = new String[] {
            Manifest.permission.ACCESS_NETWORK_STATE,

            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,

            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,

            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WAKE_LOCK
    };
    public PermissionHelper mPermissionHelper;
    public DisplayMetrics displayMetrics;
    public ImageView imageView;
    public double scaleHeight;
    public double scaleWidth;
    /**
     * Reference size in pixels. The real screen size is divided by these values to get scaleWidth
     * and scaleHeight.
     */
    public int designWidth = 1080, designHeight = 1920;
    /**
     * Compared for exact equality with the name of each bonded, connected device in
     * checkConnectedDevices.
     */
    public String deviceName = "D’gettie";
    /**
     * Loop condition for deviceCheckTask, which reads it from its own thread. checkBluetooth
     * clears it before starting the thread; onPause and launchMainWithDevice set it.
     */
    public boolean gotOut;
    /**
     * Runs on a separate thread, so the one-second sleep never blocks the UI.
     * checkConnectedDevices catches its own errors, so only an interrupt during the sleep ends the
     * loop early.
     */
    public Runnable deviceCheckTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (!gotOut) {
                    checkConnectedDevices();
                    // 线程睡觉
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the main thread and turns codes posted from the background threads into toasts. The
     * arg1, arg2 and obj values of these messages are not read.
     */
    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 99:
                    showToast(getString(R.string.bluetootherror));
                    break;
                case 100:
                    showToast(getString(R.string.wifi_error));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Finishes only for request code 0 with result code 1. Other results, including the
     * Bluetooth-enable request sent with code 1, leave the screen open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        mPermissionHelper = new PermissionHelper(this);

        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a 720 x 1280 screen gives scaleHeight = 1280 / 1920 ≈ 0.667 and scaleWidth =
        // 720 / 1080 ≈ 0.667.
        scaleHeight = (double) displayMetrics.heightPixels / designHeight;
        scaleWidth = (double) displayMetrics.widthPixels / designWidth;

        imageView = this.findViewById(R.id.imageView);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

        // Both scales become the smaller one so the image keeps the 1080:1920 ratio. Example: on
        // 1080 x 2160, scaleHeight 1.125 and scaleWidth 1.0 both become 1.0, so params are 1080 x
        // 1920.
        if (scaleHeight > scaleWidth) {
            scaleHeight = scaleWidth;
        } else if (scaleHeight < scaleWidth) {
            scaleWidth = scaleHeight;
        }

        params.height = (int) (designHeight * scaleHeight);
        params.width = (int) (designWidth * scaleWidth);
    }

    /**
     * Safe to call from the polling threads because the work is posted to the UI thread. The
     * previous toast is cancelled first, so errors posted every second replace each other instead
     * of queueing up.
     */
    public final void showToast(String toastString) {
        runOnUiThread(() -> {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(this, toastString, Toast.LENGTH_SHORT);
            toast.show();


        });
    }

    public Toast toast = null;
    public boolean outPut;

    /**
     * Setting both flags makes NetworkCheckTask and deviceCheckTask stop on their next check, so
     * no polling goes on while the screen is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        outPut = true;
        gotOut = true;
    }

    /**
     * Runs again each time the screen returns, including after PermissionsActivity or the
     * Bluetooth-enable dialog closes. That repeats the permission check and starts a fresh
     * NetworkCheckTask. outPut is cleared so the new task's loop can keep polling.
     */
    @Override
    public void onResume() {
        super.onResume();
        outPut = false;
        if (mPermissionHelper.hasMissingPermissions(requiredPermissions)) {
            PermissionsActivity.startPermissionRequest(this, 0, requiredPermissions);
        } else {
            new NetworkCheckTask().execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class NetworkCheckTask extends AsyncTask<String, Integer, String> {

        @Override
        public void onPreExecute() {

        }

        /**
         * Waits 2 seconds, then checks the active network once a second, posting code 100 after
         * each failed check. It returns "Ok" once a network is connected, or "NO" as soon as
         * outPut is set, for example by onPause. Any exception, such as an interrupted sleep, also
         * ends in "NO".
         */
        @Override
        public String doInBackground(String... strings) {

            int i = 0;

            try {
                Thread.sleep(2000);
                while (i != 1) {

                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                    if (networkInfo != null && networkInfo.isConnected()) {
                        i = 1;
                        outPut = true;

                        return "Ok";
                    } else if (outPut) {
                        return "NO";
                    } else {
                        Thread.sleep(1000);
                        messageHandler.obtainMessage(100, 1, -1, "01").sendToTarget();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

            }

            return "NO";
        }

        /**
         * Runs on the UI thread. Only "Ok" continues to the Bluetooth step; "NO" ends this pass
         * until the next onResume.
         */
        @Override
        public void onPostExecute(String result) {
            if (result.equals("Ok")) {
                checkBluetooth();
            }
        }

    }

    public BluetoothAdapter bluetoothAdapter;

    /**
     * With no adapter, only a toast is shown. With Bluetooth off, the system enable dialog is
     * started with request code 1. onActivityResult ignores that code, so polling begins on the
     * next onResume pass. With Bluetooth on, deviceCheckTask starts on a new thread.
     */
    public final void checkBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) Toast.makeText(getBaseContext(), "bluetooth not supported", Toast.LENGTH_SHORT).show();
        else if (bluetoothAdapter.isEnabled()) {
            gotOut = false;
            new Thread(deviceCheckTask).start();
        } else startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    public final void checkConnectedDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Method method;
        try {
            // getConnectionState and isConnected are looked up by name with getDeclaredMethod and
            // made accessible. Any lookup, invoke or cast failure lands in the outer catch, so
            // this poll is skipped and the next one tries again.
            method = BluetoothAdapter.class
                    .getDeclaredMethod("getConnectionState", (Class[]) null);
            method.setAccessible(true);
            int state = (int) method.invoke(mBluetoothAdapter, (Object[]) null);

            // When the adapter reports no connection, code 99 is posted on every poll, so the
            // error toast repeats each second.
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = mBluetoothAdapter
                        .getBondedDevices();
                for (BluetoothDevice device : devices) {
                    Method isConnectedMethod = BluetoothDevice.class
                            .getDeclaredMethod("isConnected", (Class[]) null);
                    isConnectedMethod.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(device,
                            (Object[]) null);

                    // A connected device with a different name posts code 99, and the loop moves
                    // on to the next bonded device. A matching name returns at once, whether or
                    // not it launched. On API 23 and up, launch needs both location permissions,
                    // otherwise the next poll tries again.
                    if (isConnected) {
                        try {
                            String strTemp = device.getName();

                            if (deviceName.equals(strTemp)) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if ((ConnectActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                                            (ConnectActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                    ) {
                                        launchMainWithDevice(device);
                                    }
                                } else {
                                    launchMainWithDevice(device);
                                }
                                return;
                            }
                            messageHandler.obtainMessage(99, 1, -1, "01").sendToTarget();

                        } catch (Exception e) {

                        }
                        if (device.getUuids() != null && device.getUuids().length > 0) {
                            String strTemp = device.getUuids()[0].toString();
                            UUID uuid = UUID.fromString(strTemp);
                        }
                    }
                }
            } else {
                messageHandler.obtainMessage(99, 1, -1, "01").sendToTarget();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * gotOut is set first so the polling thread stops after its current pass. MainActivity
     * receives the device's address and name as the extras "device_address" and "device_name".
     */
    public final void launchMainWithDevice(BluetoothDevice device) {
        gotOut = true;
        Intent intent = new Intent(ConnectActivity
                .this, MainActivity.class);
        intent.putExtra("device_address", device.getAddress());
        intent.putExtra("device_name", device.getName());
        startActivity(intent);
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
