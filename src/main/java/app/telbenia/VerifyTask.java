package app.telbenia;

import android.text.TextUtils;

import app.util.StringBuilderHelper;

import com.rendara.speech.YushuVerifyCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VerifyTask implements Runnable {

    public final SpeechEngine session;
    public final YushuVerifyCallback callback;

    public VerifyTask(SpeechEngine session, final YushuVerifyCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {

        List<String> verifyCodes = new ArrayList<>();
        List<String> linkCodes = new ArrayList<>();
        String deviceType;
        String code = null;

        try {
            if (!session.closed) {
                throw new IllegalStateException("turn to phone verify");
            }

            deviceType = "earphone";
            try {
                session.deviceId = VerifyKeys.getBluetoothMac();
            } catch (Exception ex) {
                String err = "get bluetooth MAC error:" + ex.getMessage();
                ex.printStackTrace();
                throw new IllegalStateException("turn to phone verify");
            }

            if (TextUtils.isEmpty(session.deviceId)) {
                throw new IllegalStateException("turn to phone verify");
            }

            try {
                code = VerifyKeys.getDeviceVerifyKey(session.context);
                if (TextUtils.isEmpty(code)) {
                    callback.onError(30001, "bluetooth link code is empty.");
                    return;
                }
            } catch (Exception e) {
                callback.onError(30001, "bluetooth get link code error:" + e.getMessage());
                return;
            }
        } catch (Exception e) {

            try {
                session.deviceId = VerifyKeys.getDeviceVerifyKey(session.context);
                if (TextUtils.isEmpty(session.deviceId)) {
                    callback.onError(30001, "device verify code is empty.");
                    return;
                }
            } catch (Exception ex) {
                callback.onError(30001, StringBuilderHelper.newBuilder("device get verify code error:").append(ex.getMessage()).toString());
                return;
            }

            try {
                try {
                    code = VerifyKeys.readKeyFile("verifykey1");
                } catch (IOException ex) {

                }

                if (TextUtils.isEmpty(code)) {
                    VerifyKeys.writeKeyFile("verifykey1");
                    code = VerifyKeys.readKeyFile("verifykey1");
                }

                if (TextUtils.isEmpty(code)) {
                    callback.onError(30001, "device link code is empty.");
                    return;
                }
            } catch (IOException ex) {
                callback.onError(30001, StringBuilderHelper.newBuilder("device get link code error:").append(ex.getMessage()).toString());
                return;
            }

            deviceType = "phone";
        }
        linkCodes.add(code);
        verifyCodes.add(session.deviceId);

        final String verifyLog = "verify code:" + session.deviceId;
        final String linkLog = "link code:" + code;

        long verifyTime = session.prefs.getLong(StringBuilderHelper.newBuilder("yushuverify").append(session.deviceId).toString(), 0);

        // a stored verification stays valid for two days
        if (System.currentTimeMillis() - verifyTime > 172800000L) {
            session.verifyDevice(session.buildDeviceJson(deviceType, verifyCodes, linkCodes, "YOUR_VERIFY_SECRET"));
            return;
        }

        final File externalFilesDir = session.context.getExternalFilesDir(null);

        File file = new File(externalFilesDir, StringBuilderHelper.newBuilder("client").append(session.deviceId).append(".bks").toString());
        if (!file.exists()) {
            session.verifyDevice(session.buildDeviceJson(deviceType, verifyCodes, linkCodes, "YOUR_VERIFY_SECRET"));
            return;
        }
        session.verifyListener.onSuccess();

        synchronized (session.connectLock) {
            if (!session.connected) {
                try {
                    session.rebuildSocketClient();
                } catch (Exception e) {
                    verifyCodes.add(session.deviceId);
                    session.verifyDevice(session.buildDeviceJson(deviceType, verifyCodes, linkCodes, "YOUR_VERIFY_SECRET"));
                }
            }

            session.connected = true;
        }

    }
}
