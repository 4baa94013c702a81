/*
 * Stand-in servers for tests and the start command (not part of the app). start() opens the
 * provider on 127.0.0.1 (plain HTTP) and one HTTPS server on 127.0.0.1:443 that answers for
 * panel.example, notices.example, branding.example, discovery.example, photos.example and
 * sync.example by Host header; any other host reaching 443 gets the provider. Every answer is
 * computed from the request and the files in stubs/data/standin.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    /** Server start, the "now" that relative dates in the data files count from. */
    static final long STARTED = System.currentTimeMillis();
    private static final Map<String, List<String[]>> DATA = new HashMap<>();

    private StandIns() {}

    /**
     * Starts every stand-in once per JVM, whichever class loader calls it (the flag is a system
     * property), and returns the provider address. Also points the app's DNS-over-HTTPS bootstrap
     * at this machine unless it was already set.
     */
    public static String start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.provider") != null) return provider();
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.provider.port", 8080)), 0);
            HttpsServer secure;
            try {
                secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            } catch (Exception error) {
                plain.stop(0);
                throw error;
            }
            plain.createContext("/", serve(Provider::handle));
            secure.createContext("/", serve(StandIns::dispatch));
            for (HttpServer server : new HttpServer[] {plain, secure}) {
                server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "standin"); thread.setDaemon(true); return thread; }));
                // The dispatcher thread takes its daemon flag from the thread that starts it, so a
                // test JVM can still exit.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            }
            System.setProperty("standin.provider", "http://127.0.0.1:" + plain.getAddress().getPort());
            if (System.getProperty("evsanix.dohBootstrap") == null) System.setProperty("evsanix.dohBootstrap", "127.0.0.1");
            return provider();
        }
    }

    /** The provider's address, e.g. http://127.0.0.1:8080, once start() has run. */
    public static String provider() {
        return System.getProperty("standin.provider");
    }

    /** For the start command or a manual run: starts everything and keeps the JVM alive. */
    public static void main(String[] args) throws Exception {
        System.out.println("Provider: " + start());
        Thread.sleep(Long.MAX_VALUE);
    }

    private static SSLContext tls() throws Exception {
        // standin.dir is where stubs/standin-setup.sh wrote the stores; by default beside the trust store.
        String trust = System.getProperty("javax.net.ssl.trustStore");
        String directory = System.getProperty("standin.dir", trust != null ? new File(trust).getAbsoluteFile().getParent() : "target/standin");
        File path = new File(directory, "standin.p12");
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(path)) { store.load(input, password); }
        // The first provider's TLS: under Robolectric that is Conscrypt, and SunJSSE fails to
        // initialise once Conscrypt is ahead of it.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        // Initialises the engine classes now, before a later provider change can break them.
        context.createSSLEngine();
        return context;
    }

    interface Handler { void handle(HttpExchange exchange) throws Exception; }

    private static HttpHandler serve(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception error) {
                // Headers may already be out; then the client just sees the body end.
                try { json(exchange, 500, Json.obj("error", String.valueOf(error))); } catch (Exception ignored) { }
            } finally {
                exchange.close();
            }
        };
    }

    private static void dispatch(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "").toLowerCase(Locale.ROOT);
        switch (host) {
            case "panel.example": Panel.panel(exchange); break;
            case "notices.example": Panel.notices(exchange); break;
            case "branding.example": Panel.branding(exchange); break;
            case "discovery.example": Panel.discovery(exchange); break;
            case "photos.example": Panel.photos(exchange); break;
            case "sync.example": Sync.handle(exchange); break;
            default: Provider.handle(exchange);
        }
    }

    /**
     * Rows of one record type from a tab-separated data file, read from the class path
     * (standin/FILE) or else from stubs/data/standin/FILE; "{provider}" becomes the provider address.
     */
    static synchronized List<String[]> rows(String file, String type) throws IOException {
        if (!DATA.containsKey(file)) {
            String text;
            try (InputStream input = StandIns.class.getClassLoader().getResourceAsStream("standin/" + file)) {
                text = input != null ? new String(input.readAllBytes(), StandardCharsets.UTF_8)
                        : Files.readString(Paths.get("stubs/data/standin", file));
            }
            List<String[]> all = new ArrayList<>();
            for (String line : text.split("\r?\n")) {
                if (!line.isBlank() && !line.startsWith("#")) all.add(line.replace("{provider}", provider()).split("\t", -1));
            }
            DATA.put(file, all);
        }
        List<String[]> found = new ArrayList<>();
        for (String[] row : DATA.get(file)) if (row[0].equals(type)) found.add(row);
        return found;
    }

    /** The first row of a type whose column 1 equals key, or null. */
    static String[] row(String file, String type, String key) throws IOException {
        for (String[] row : rows(file, type)) if (row[1].equals(key)) return row;
        return null;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            values.put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
        }
        return values;
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** The request body, refused past limit bytes. */
    static byte[] body(HttpExchange exchange, int limit) throws IOException {
        byte[] data = exchange.getRequestBody().readNBytes(limit + 1);
        if (data.length > limit) throw new IOException("corpo grande demais");
        return data;
    }

    /** A JSON object body, or null when the body is not one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonBody(HttpExchange exchange) throws IOException {
        try {
            Object value = Json.read(new String(body(exchange, 64 * 1024), StandardCharsets.UTF_8));
            return value instanceof Map ? (Map<String, Object>) value : null;
        } catch (RuntimeException error) {
            return null;
        }
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) exchange.getResponseBody().write(body);
    }

    static void json(HttpExchange exchange, int status, Object value) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static void error(HttpExchange exchange, int status, String message) throws IOException {
        json(exchange, status, Json.obj("error", message));
    }

    /** A PNG of one solid colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflate.write(0);
                for (int x = 0; x < width; x++) { deflate.write(rgb >> 16); deflate.write(rgb >> 8); deflate.write(rgb); }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A colour taken from a name, dark enough for white text. */
    static int colour(String name) {
        int hash = name.hashCode();
        return ((hash >> 16 & 0x7f) << 16) | ((hash >> 8 & 0x7f) << 8) | (hash & 0x7f);
    }
}
