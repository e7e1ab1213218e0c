/*
 * Stand-in for the servers the app talks to and that can't be had here: its backend, the
 * subscription server, the geo file download and the IP-info service. It serves from a data folder:
 *   accounts.properties  email=NAME; /api/get-sub answers with this server's /sub/NAME
 *   sub/NAME             a subscription body; sub/NAME.headers holds "Header: value" lines sent with it
 *   geo/                 geosite.dat and geoip.dat, over HTTPS with the self-signed stub-server.p12
 *   ipinfo.json          the IP-info answer; "ip" is set to the caller's address
 * Run from the project's root: java -cp target/classes stubserver.StubServer PORT DATA_DIR
 * (HTTP on PORT, HTTPS on PORT + 1).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
    private static final File KEYSTORE = new File("stubs/stubserver/stub-server.p12");
    private static final char[] PASSWORD = "stubpass".toCharArray();

    /** Device names the backend was sent, and the email to token pairs registered. */
    public final List<String> devices = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());
    private final File data;
    private HttpServer http;
    private HttpsServer https;

    public StubServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        StubServer server = new StubServer(new File(args[1]));
        server.start(port, port + 1);
        System.out.println("HTTP " + server.httpUrl() + ", HTTPS " + server.httpsUrl());
    }

    /** Starts both servers on 127.0.0.1; a port of 0 takes a free one. */
    public void start(int httpPort, int httpsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/api/get-sub", ex -> {
            Map<String, String> q = query(ex);
            devices.add(q.get("device"));
            Properties accounts = new Properties();
            try (InputStream in = new FileInputStream(new File(data, "accounts.properties"))) {
                accounts.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
            String name = accounts.getProperty(String.valueOf(q.get("email")));
            if (name == null) send(ex, 404, new byte[0]);
            else send(ex, 200, ("http://" + ex.getRequestHeaders().getFirst("Host") + "/sub/" + name).getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/api/register-token", ex -> {
            Map<String, String> q = query(ex);
            tokens.put(q.get("email"), q.get("token"));
            send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/sub/", ex -> {
            File body = new File(data, "sub/" + ex.getRequestURI().getPath().substring("/sub/".length()));
            File headers = new File(body.getPath() + ".headers");
            if (!body.isFile()) {
                send(ex, 404, new byte[0]);
                return;
            }
            if (headers.isFile()) {
                for (String line : Files.readAllLines(headers.toPath())) {
                    int colon = line.indexOf(':');
                    if (colon > 0) ex.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            send(ex, 200, Files.readAllBytes(body.toPath()));
        });
        http.createContext("/ip", ex -> {
            String json = Files.readString(new File(data, "ipinfo.json").toPath()).trim();
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            send(ex, 200, ("{\"ip\":\"" + ip + "\"," + json.substring(1)).getBytes(StandardCharsets.UTF_8));
        });
        http.start();

        KeyStore keyStore = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> {
            File file = new File(data, "geo/" + new File(ex.getRequestURI().getPath()).getName());
            if (file.isFile()) send(ex, 200, Files.readAllBytes(file.toPath()));
            else send(ex, 404, new byte[0]);
        });
        https.start();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** Makes HTTPS connections of this JVM trust the stub's self-signed certificate. */
    public static void trustInThisJvm() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> result = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
