// Tests the local stand-in for the remote nutrition API (stubs/java/.../StubApiServer), which the app's
// tests and start command use: its own rules (Basic auth, apikey, GET/POST, HTTP and HTTPS on one port).
package de.garmenia.foodlogger.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StubApiServerTest {

    private static StubApiServer server;
    private static SSLContext trustStubKey;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubApiServer.start(0);
        // The server's own key store, used as the trust store for the https requests.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/stub-keystore.p12")))) {
            keys.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        trustStubKey = SSLContext.getInstance("TLS");
        trustStubKey.init(null, tmf.getTrustManagers(), null);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
    }

    /** Sends a request and returns "status body"; a null body means GET, otherwise POST with that form body. */
    private static String call(String scheme, String path, String user, String password, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(scheme + ":" + server.apiBase() + path).openConnection();
        if (c instanceof HttpsURLConnection) ((HttpsURLConnection) c).setSSLSocketFactory(trustStubKey.getSocketFactory());
        if (user != null) {
            String pair = user + ":" + password;
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
        }
        return status + " " + new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void basicAuthAcceptedAsGetAndAsEmptyPost() throws IOException {
        String get = call("http", "user/profile.xml?apikey=k&enableutf8=1", "demo", "demo123", null);
        assertTrue(get, get.startsWith("200 <?xml") && get.contains("<dvkj>"));
        String emptyPost = call("http", "user/profile.xml?apikey=k&enableutf8=1", "demo", "demo123", "");
        assertTrue(emptyPost, emptyPost.startsWith("200 ") && emptyPost.contains("<gender>"));
    }

    @Test
    public void wrongPasswordAndMissingCredentialsGive403() throws IOException {
        assertTrue(call("http", "user/profile.xml?apikey=k", "demo", "wrong", null).startsWith("403 "));
        assertTrue(call("http", "user/profile.xml?apikey=k", "nobody", "demo123", null).startsWith("403 "));
        assertTrue(call("http", "user/profile.xml?apikey=k", null, null, null).startsWith("403 "));
        assertTrue(call("http", "diary/add_item.xml?apikey=k", null, null, "item_id=1001&custom_serving=150.0&timestamp=1709622000").startsWith("403 "));
    }

    @Test
    public void apikeyIsRequired() throws IOException {
        assertTrue(call("http", "user/profile.xml?enableutf8=1", "demo", "demo123", null).startsWith("400 "));
        assertTrue(call("http", "search/item.xml?q=apfel&enableutf8=1", null, null, null).startsWith("400 "));
        String search = call("http", "search/item.xml?apikey=k&q=apfel&enableutf8=1", null, null, null);
        assertTrue(search, search.startsWith("200 ") && search.contains("<shortitem>"));
    }

    @Test
    public void formBodyParametersAreRead() throws IOException {
        // As HttpPostClient.postForStatus sends it: apikey in the URL, the rest in the body.
        assertEquals("200", call("http", "user/add_weight.xml?apikey=k", "demo", "demo123", "weightkg=70.5&enableutf8=1").substring(0, 3));
        String current = call("http", "user/currentweight.xml?apikey=k&enableutf8=1", "demo", "demo123", null);
        assertTrue(current, current.contains("<weight>70.5</weight>"));
    }

    @Test
    public void httpAndHttpsOnTheSamePort() throws IOException {
        String https = call("https", "user/profile.xml?apikey=k&enableutf8=1", "demo", "demo123", null);
        assertTrue(https, https.startsWith("200 ") && https.contains("<heightcm>"));
        assertTrue(call("https", "user/profile.xml?apikey=k", "demo", "wrong", null).startsWith("403 "));
        assertTrue(call("http", "activity/groups.xml?apikey=k&lang=de", null, null, null).startsWith("200 "));
        assertTrue(call("https", "activity/groups.xml?apikey=k&lang=de", null, null, null).startsWith("200 "));
    }
}
