package app.telbenia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class VerifyKeys {

    @SuppressLint({"NewApi","MissingPermission"})
    public static String getBluetoothMac() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", null);
        method.setAccessible(true);
        int state = (int) method.invoke(adapter, null);

        /*  BluetoothProfile#STATE_CONNECTED */
        if (state == 2) {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();

            for (BluetoothDevice device : devices) {
                Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", null);
                method.setAccessible(true);
                boolean isConnected = (boolean) isConnectedMethod.invoke(device, null);
                if (isConnected) {
                    return device.getAddress().replace(":","");
                }
            }
            return null;
        }

        return "";
    }

    @SuppressLint({"NewApi","MissingPermission"})
    public static String getSerialNumber() throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        String serial = "";
        if (Build.VERSION.SDK_INT > 28) {
            throw new IllegalStateException("no access to read serial number on system after Android P");
        }
        if (Build.VERSION.SDK_INT >= 28) { // Android 9支持
            serial = Build.getSerial();
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            serial = Build.SERIAL;
        } else {
            // 7.0及以下
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        }
        return serial;
    }

    public static String readKeyFile(String keyFile) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), "/.yushu/." + keyFile + ".txt");
        StringBuilder builder = new StringBuilder();
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);
        String line;
        while ((line = br.readLine()) != null) {
            builder.append(line);
        }
        fis.close();
        return builder.toString();
    }

    @SuppressLint({"NewApi","MissingPermission"})
    public static String getImei(Context mContext) {
        if (Build.VERSION.SDK_INT > 28) {
            throw new IllegalStateException("no access to read IMEI on system after Android P");
        }

        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager)mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            imei = telephonyManager.getDeviceId();
        } else {
            throw new IllegalStateException("no read phone state permission.");
        }

        return imei;
    }

    /**
     * 获取设备号
     */
    public static String getDeviceVerifyKey(Context context) throws IOException {
        if (Build.VERSION.SDK_INT < 29) {
            try {
                String imeiStr = getImei(context);
                if (!TextUtils.isEmpty(imeiStr)) {
                    return imeiStr;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String serial = getSerialNumber();
                if (!TextUtils.isEmpty(serial)) {
                    return serial;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        int r = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int w = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (r != PackageManager.PERMISSION_GRANTED || w != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("no read-write external storage permission.");
        }

        String verifyKey = null;

        try {
            verifyKey = readKeyFile("verifykey");
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(verifyKey)) {
            writeKeyFile("verifykey");
            verifyKey = readKeyFile("verifykey");
        }

        return verifyKey;
    }

    /**
     * 保存到本地
     */
    public static void writeKeyFile(String keyFile) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), "/.yushu/." + keyFile + ".txt");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(file);
        String uuid = UUID.randomUUID().toString().replace("-", "");
        fos.write(uuid.getBytes());
        fos.close();
    }
}
