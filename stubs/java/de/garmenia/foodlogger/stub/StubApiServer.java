// Local stand-in for the remote nutrition API that the app (de.garmenia.foodlogger) talks to; used by
// the app's tests and its start command. This file starts Jetty with plain HTTP and HTTPS on one port.
package de.garmenia.foodlogger.stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * In-memory replacement of the nutrition API on 127.0.0.1. Point the app at it with the system
 * property {@code foodlogger.api} = {@link #apiBase()}. Both {@code http://} and {@code https://}
 * work on the same port (TLS is detected per connection).
 *
 * <p>System properties: {@code stub.data} (data directory, default {@code stubs/data}) and
 * {@code stub.keystore} (PKCS12 key store with password "changeit", default
 * {@code target/stub-keystore.p12}). Every start begins with the state of the data files.
 */
public final class StubApiServer {

    static final String KEYSTORE_PASSWORD = "changeit";

    private final Server server;
    private final int port;

    private StubApiServer(Server server, int port) {
        this.server = server;
        this.port = port;
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubApiServer start(int port) {
        Path data = Paths.get(System.getProperty("stub.data", "stubs/data"));
        Path keyStore = Paths.get(System.getProperty("stub.keystore", "target/stub-keystore.p12"));
        if (!Files.isRegularFile(keyStore)) {
            throw new IllegalStateException("key store " + keyStore.toAbsolutePath() + " not found (set stub.keystore;"
                    + " make one with keytool -genkeypair -storetype PKCS12 -storepass " + KEYSTORE_PASSWORD + " ...)");
        }
        StubStore store = StubStore.load(data);

        Server server = new Server(new QueuedThreadPool(24, 4));
        HttpConfiguration config = new HttpConfiguration();
        config.setSendServerVersion(false);
        config.addCustomizer(new SecureRequestCustomizer(false)); // https scheme on TLS requests; no SNI host check
        HttpConnectionFactory http = new HttpConnectionFactory(config);

        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(keyStore.toAbsolutePath().toString());
        tls.setKeyStoreType("PKCS12");
        tls.setKeyStorePassword(KEYSTORE_PASSWORD);
        SslConnectionFactory ssl = new SslConnectionFactory(tls, http.getProtocol());

        // The detector hands TLS connections to ssl; anything else goes on to the next factory, http.
        ServerConnector connector = new ServerConnector(server, 1, 1, new DetectorConnectionFactory(ssl), http);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new StubApiHandler(store, data));
        server.setStopTimeout(1000);
        try {
            server.start();
        } catch (Exception e) {
            try {
                server.stop();
            } catch (Exception ignored) {
                // already failing
            }
            throw new IllegalStateException("stub API server did not start on port " + port + ": " + e, e);
        }
        return new StubApiServer(server, connector.getLocalPort());
    }

    /** Scheme-relative base, the value for the app's foodlogger.api property. */
    public String apiBase() {
        return "//127.0.0.1:" + port + StubApiHandler.API;
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException("stub API server did not stop: " + e, e);
        }
    }

    /** Starts on args[0] (default 8080), prints the API base and blocks. */
    public static void main(String[] args) throws InterruptedException {
        StubApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.apiBase());
        s.server.join();
    }
}
