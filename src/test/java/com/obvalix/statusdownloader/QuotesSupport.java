/*
 * Helpers shared by the quotes tests. ask posts form fields to the quotes server's fetchdata
 * endpoint and returns its jsonResult array, quote builds on it, and image fetches bytes from the
 * same host; row and scrollToEnd move a RecyclerView and let it lay out. offline and answer
 * replace HttpsURLConnection's process-wide default SSL socket factory, so every later HTTPS
 * connection made through it either fails or goes to a local HttpsServer. Closing puts back the
 * factory that was current at opening, so nested uses have to close the innermost first.
 */
package com.obvalix.statusdownloader;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/** What the quotes tests share: the stand-in server asked directly, pulls and scrolls, a canned or failing network. */
final class QuotesSupport {
    /** POSTs type=... to the stand-in server as the app does; returns jsonResult. */
    static JSONArray ask(String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments alternate key and value; only values are URL-encoded, and an odd count fails
        // with an index error on the last key. For example ask("type", "selectQuotesById", "id",
        // "17") sends type=selectQuotesById&id=17.
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.quotes.example/fetchdata").openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            // A reply without jsonResult throws JSONException.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("jsonResult");
        }
    }

    /** The server's row of a quote, as seen by the user (or by nobody with ""). */
    static JSONObject quote(String id, String user) {
        // Checked exceptions are wrapped so this can be called inside the lambdas passed to
        // idleUntil.
        try {
            // An empty user id asks for the row as no user sees it; only the first row is used,
            // and an empty result throws.
            return ask("type", "selectQuotesById", "id", id, "user_id", user).getJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] image(String path) throws Exception {
        try (InputStream in = new URL("https://www.quotes.example/images" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The laid-out view of a list row. */
    static View row(RecyclerView rv, int position) throws Exception {
        // The row must be scrolled in and laid out first, or findViewHolderForAdapterPosition
        // returns null and itemView throws.
        rv.scrollToPosition(position);
        TestSupport.settle(200);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static void scrollToEnd(RecyclerView rv) throws Exception {
        // RecyclerView stops at its end, so a scroll this large lands on the last row of any list
        // shorter than it.
        rv.scrollBy(0, 100000);
        TestSupport.settle(200);
    }

    /** Until closed, every HTTPS connection fails before an answer (Volley: NoConnectionError). */
    static AutoCloseable offline() {
        return redirect(null);
    }

    /** A server that gives every request the same answer, and keeps each request's URI and body. */
    static final class Canned implements AutoCloseable {
        /**
         * Requests are added on the server's thread and read on the test thread, hence a
         * thread-safe list.
         */
        final java.util.List<String> bodies = new java.util.concurrent.CopyOnWriteArrayList<>();
        /**
         * Set by answer once the server has started.
         */
        AutoCloseable stop;

        @Override public void close() throws Exception { stop.close(); }
    }

    /** Until closed, every HTTPS request gets this status and body. */
    static Canned answer(int status, String body) throws Exception {
        Canned canned = new Canned();
        // The server's TLS key and certificate are loaded from a PKCS12 file; no trust managers
        // are needed because the server only presents its own certificate.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/server/server.p12")) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; the redirect reads the real one back from
        // getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            // Each entry is the request URI, a space and the decoded body, so parameters such as
            // tag1=Love are searchable as plain text.
            canned.bodies.add(ex.getRequestURI() + " " + java.net.URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // For an empty body the length is 0, which HttpServer treats as chunked encoding
            // rather than as no body.
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        AutoCloseable restore = redirect(server.getAddress());
        // The socket factory is restored before the server stops, so no new connection is sent to
        // a server that is going away.
        canned.stop = () -> {
            restore.close();
            server.stop(0);
        };
        return canned;
    }

    private static AutoCloseable redirect(InetSocketAddress to) {
        // Captured so both the redirect and the restore can use the real factory.
        SSLSocketFactory real = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
            @Override
            public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                // HttpsURLConnection has already connected a plain socket to the named host and
                // asks this method to layer TLS over it; that socket is closed and a new one
                // opened to the target, while the original host name still goes to the handshake.
                // A null target makes the call fail, which the caller sees as a connection error.
                s.close();
                if (to == null) throw new IOException("offline");
                return real.createSocket(new Socket(to.getAddress(), to.getPort()), host, to.getPort(), true);
            }

            // the rest is not used by HttpsURLConnection
            @Override public String[] getDefaultCipherSuites() { return real.getDefaultCipherSuites(); }
            @Override public String[] getSupportedCipherSuites() { return real.getSupportedCipherSuites(); }
            @Override public Socket createSocket(String h, int p) throws IOException { throw new IOException(); }
            @Override public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { throw new IOException(); }
            @Override public Socket createSocket(InetAddress h, int p) throws IOException { throw new IOException(); }
            @Override public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { throw new IOException(); }
        });
        // Restoring sets back the factory captured above, whatever was installed in between.
        return () -> HttpsURLConnection.setDefaultSSLSocketFactory(real);
    }
}
