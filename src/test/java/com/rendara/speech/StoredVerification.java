package com.rendara.speech;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import app.security.ssl.SslSocketFactories;
import app.stubs.StandInKeys;
import app.telbenia.SpeechEngine;
import app.telbenia.VerifyKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * Tests only: stores a still valid verification for the device that VerifyTask finds (the phone's verify key),
 * as the verify server's success would: the time under "yushuverify" + deviceId and the speech stand-in's client
 * key as client<deviceId>.bks. The licence check itself is never passed.
 */
public final class StoredVerification {

    private StoredVerification() {
    }

    /** Grants the storage permissions that the device key needs, stores the verification, returns the device id. */
    public static String store(Context context) throws Exception {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String deviceId = VerifyKeys.getDeviceVerifyKey(context);
        KeyStore client = StandInKeys.clientKeys();
        KeyStore bks = KeyStore.getInstance("BKS");
        bks.load(null, null);
        char[] password = SslSocketFactories.KEYSTORE_PASSWORD.toCharArray();
        bks.setKeyEntry("client", client.getKey("client", StandInKeys.PASSWORD.toCharArray()), password,
                client.getCertificateChain("client"));
        try (OutputStream out = new FileOutputStream(
                new File(context.getExternalFilesDir(null), "client" + deviceId + ".bks"))) {
            bks.store(out, password);
        }
        new SpeechEngine(context).prefs.edit()
                .putLong("yushuverify" + deviceId, System.currentTimeMillis()).commit();
        return deviceId;
    }
}
