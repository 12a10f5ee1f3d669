package app.stubs;

import android.content.Context;

import com.ixdazo.hms_2716.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stands for the speech SDK's licence (verify) server, at the verify_url setting. The licence check stays in
 * force: this stand-in refuses every request with {@link #CODE} and {@link #MESSAGE}, so nothing is ever
 * verified through it.
 */
public final class LicenceServerStandIn implements Closeable {
    public static final int CODE = 40301;
    public static final String MESSAGE = "device is not licensed";

    private final HttpServer server;

    private LicenceServerStandIn(URI uri) throws IOException {
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"code\":" + CODE + ",\"message\":\"" + MESSAGE + "\",\"value\":\"\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Listens at the app's verify_url setting. Runs under Robolectric; close it to stop listening. */
    public static LicenceServerStandIn start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        return new LicenceServerStandIn(URI.create(context.getString(R.string.verify_url)));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
