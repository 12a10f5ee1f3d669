package app.security.ssl;

import android.content.Context;

import app.telbenia.PlatformTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SslSocketFactories {

    // 认证服务端发来的客户端证书库（BKS）的口令
    public static final String KEYSTORE_PASSWORD = "yushu-client";

    // 用本设备的客户端证书（外部文件目录下的 client<deviceId>.bks）和平台信任的证书建 TLS 连接
    public static SSLSocketFactory getSocketFactory(Context context, String deviceId)
            throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException, KeyManagementException, IOException {
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("BKS");
        File file = new File(context.getExternalFilesDir(null), "client" + deviceId + ".bks");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), new TrustManager[]{new PlatformTrustManager()}, null);
        return sslContext.getSocketFactory();
    }
}
