package app.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS keys of the stand-ins, made with the JDK's keytool at run time in a temp folder (no key file is committed):
 * the speech stand-in's server key (CN=localhost), a client key of the kind the verify server hands out, and
 * trust.p12 holding both certificates. The app trusts the stand-in through javax.net.ssl.trustStore, which
 * {@link #trust()} sets; the stand-in asks for the client key and trusts it.
 */
public final class StandInKeys {
    public static final String PASSWORD = "standin";
    // the folder, kept as a system property so that every class loader of the JVM finds the same keys
    private static final String FOLDER = "app.stubs.keys";

    private StandInKeys() {
    }

    /** Makes the keys once per JVM and sets javax.net.ssl.trustStore to them; call it before the first TLS use. */
    public static synchronized File trust() throws IOException {
        String folder = System.getProperty(FOLDER);
        if (folder == null) {
            File dir = Files.createTempDirectory("standin-keys").toFile();
            dir.deleteOnExit();
            Process server = keytool(dir, "server", "CN=localhost", "-ext", "SAN=dns:localhost");
            Process client = keytool(dir, "client", "CN=client");
            waitFor(server);
            waitFor(client);
            // the trust store holds both certificates, written as keytool -importcert would
            try {
                KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
                trust.load(null, null);
                trust.setCertificateEntry("server", load(dir, "server.p12").getCertificate("server"));
                trust.setCertificateEntry("client", load(dir, "client.p12").getCertificate("client"));
                try (OutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) {
                    trust.store(out, PASSWORD.toCharArray());
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            for (File file : dir.listFiles()) {
                file.deleteOnExit();
            }
            folder = dir.getPath();
            System.setProperty(FOLDER, folder);
        }
        System.setProperty("javax.net.ssl.trustStore", new File(folder, "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return new File(folder);
    }

    /** The client key (alias "client", password PASSWORD) that the speech stand-in accepts. */
    public static KeyStore clientKeys() throws IOException, GeneralSecurityException {
        return load("client.p12");
    }

    /** The speech stand-in's TLS: its server key, and trust in the client key. */
    public static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("server.p12"), PASSWORD.toCharArray());
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(load("trust.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trusted.getTrustManagers(), null);
        return context;
    }

    private static KeyStore load(String name) throws IOException, GeneralSecurityException {
        return load(trust(), name);
    }

    private static KeyStore load(File dir, String name) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    // keytool -genkeypair of an EC key and its self-signed certificate into <alias>.p12
    private static Process keytool(File dir, String alias, String name, String... more) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", alias + ".p12", "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", alias,
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", name, "-validity", "30"));
        command.addAll(Arrays.asList(more));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    }

    private static void waitFor(Process keytool) throws IOException {
        try {
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
