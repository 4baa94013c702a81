/*
 * Builds the app's OkHttp clients, whose DNS asks the system resolver first and turns to DNS over
 * HTTPS against dns.google only when that lookup fails for a dotted, non-local name. Answers from
 * that second path go into a static cache shared by every resolver made by fallback, for five
 * minutes each. CLIENT adds a per-call check of the request URL through NetworkClient.targetCheck
 * and a cookie jar over NetworkClient.cookies(). PANEL and DISCOVERY derive from CLIENT with
 * tighter timeouts. open wraps CLIENT in an HttpURLConnection adapter, so code written for that
 * API uses the same resolver, check and cookies, with redirects turned off.
 */
package com.evsanix.app;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.dnsoverhttps.DnsOverHttps;

/** Clientes HTTP do app com DNS do sistema e fallback cifrado (DNS over HTTPS). */
final class SecureDns {
    /**
     * Keyed by the exact host string, so case variants get separate entries; expiry is checked on
     * read, never by a sweep.
     */
    private static final Map<String, Record> CACHE = new ConcurrentHashMap<>();
    /**
     * A new DoH resolver, with its own OkHttpClient, is built on each encrypted lookup that misses
     * the cache; any failure there becomes UnknownHostException(host).
     */
    private static final Dns FALLBACK = fallback(Dns.SYSTEM, host -> {
        try { return doh().lookup(host); }
        catch (Exception e) { throw new UnknownHostException(host); }
    });

    /**
     * The encrypted resolver is consulted only after the system one throws UnknownHostException,
     * so a successful system answer always wins over the cache.
     */
    static Dns fallback(Dns system, Dns encrypted) {
        return new Dns() {
            @Override public List<InetAddress> lookup(String host) throws UnknownHostException {
                try { return system.lookup(host); }
                catch (UnknownHostException e) {
                    // Names only a local network can answer (localhost, .local, .lan, single-label
                    // names) never reach the public resolver; the system's own error is rethrown.
                    if (host.equalsIgnoreCase("localhost") || host.endsWith(".local") || host.endsWith(".lan") || !host.contains(".")) throw e;
                    Record cached = CACHE.get(host);
                    // An expired entry is skipped here and replaced on the next successful lookup.
                    if (cached != null && cached.until > System.nanoTime()) return cached.ips;
                    // Every failure on this path, including the empty-answer throw below, surfaces
                    // as the system resolver's original exception, so callers see one error.
                    try {
                        List<InetAddress> resolved = encrypted.lookup(host);
                        // Empty answers count as failure and are never cached.
                        if (resolved.isEmpty()) throw e;
                        // Coarse bound: past 256 hosts the whole map is wiped before inserting,
                        // e.g. 257 entries become 1.
                        if (CACHE.size() > 256) CACHE.clear();
                        CACHE.put(host, new Record(resolved));
                        return resolved;
                    } catch (Exception ignored) { throw e; }
                }
            }
        };
    }

    /**
     * Each DoH query gets 5 s to connect, 5 s to read and 8 s overall.
     */
    private static Dns doh() throws UnknownHostException {
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();
        // Literal bootstrap IPs let dns.google be reached without asking the system resolver,
        // which has just failed. Only IPv4 answers are requested. Tests set evsanix.dohBootstrap.
        String[] bootstrap = System.getProperty("evsanix.dohBootstrap", "8.8.8.8,8.8.4.4").split(",");
        // The first and last entries of the bootstrap list are used, so a one-entry list yields
        // the same address twice.
        return new DnsOverHttps.Builder()
            .client(client)
            .url(HttpUrl.get("https://dns.google/dns-query"))
            .bootstrapDnsHosts(InetAddress.getByName(bootstrap[0]), InetAddress.getByName(bootstrap[bootstrap.length - 1]))
            .includeIPv6(false)
            .build();
    }

    /**
     * The check runs before proceed, so an exception from it ends the call before any connection
     * is made.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .addInterceptor(chain -> {
            NetworkClient.targetCheck.check(chain.request().url().url());
            return chain.proceed(chain.request()); })
        .cookieJar(new JavaNetCookieJar(NetworkClient.cookies()))
        .dns(FALLBACK)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build();

    /**
     * newBuilder keeps CLIENT's interceptor, cookie jar, DNS and connection pool; the 15 s call
     * timeout caps the whole exchange.
     */
    static final OkHttpClient PANEL = CLIENT.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).callTimeout(15, TimeUnit.SECONDS).build();
    static final OkHttpClient DISCOVERY = PANEL.newBuilder().readTimeout(25, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS).build();

    /**
     * Nothing is sent until connect or an accessor that calls it.
     */
    static HttpURLConnection open(URL url) { return new Connection(url); }

    private static final class Record {
        final List<InetAddress> ips; final long until;
        /**
         * The deadline uses monotonic nanoTime, so wall-clock changes don't shorten or extend an
         * entry.
         */
        Record(List<InetAddress> ips) { this.ips = ips; until = System.nanoTime() + TimeUnit.MINUTES.toNanos(5); }
    }

    /**
     * The request is built from the URL and the headers passed to setRequestProperty only, so it
     * goes out as OkHttp's default GET.
     */
    private static final class Connection extends HttpURLConnection {
        private final Request.Builder request;
        private Call call;
        private Response response;

        Connection(URL url) {
            super(url);
            request = new Request.Builder().url(url);
        }

        /**
         * header() replaces any earlier value for the key, as setRequestProperty does.
         */
        @Override public void setRequestProperty(String key, String value) { request.header(key, value); }

        /**
         * Idempotent once a response exists. Redirects are off so the caller sees the 3xx and its
         * Location. HttpURLConnection's default timeout of 0 becomes 20 s connect and 45 s read
         * here. If execute throws, response stays null and a later connect starts a new call.
         */
        @Override public void connect() throws IOException {
            if (response != null) return;
            call = CLIENT.newBuilder()
                .followRedirects(false).followSslRedirects(false)
                .connectTimeout(getConnectTimeout() > 0 ? getConnectTimeout() : 20_000, TimeUnit.MILLISECONDS)
                .readTimeout(getReadTimeout() > 0 ? getReadTimeout() : 45_000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request.build());
            response = call.execute();
            connected = true;
        }

        @Override public int getResponseCode() throws IOException { connect(); return response.code(); }
        /**
         * Header accessors don't connect; before connect they return null.
         */
        @Override public String getHeaderField(String name) { return response == null ? null : response.header(name); }
        @Override public String getContentType() { return getHeaderField("Content-Type"); }
        @Override public String getContentEncoding() { return getHeaderField("Content-Encoding"); }
        @Override public InputStream getInputStream() throws IOException { connect(); return response.body().byteStream(); }
        /**
         * Hands back the same body stream as getInputStream, whatever the status code; null before
         * connect.
         */
        @Override public InputStream getErrorStream() { return response == null || response.body() == null ? null : response.body().byteStream(); }
        @Override public boolean usingProxy() { return false; }

        /**
         * Cancelling first stops a call still in flight; closing the response releases its
         * connection.
         */
        @Override public void disconnect() {
            if (call != null) call.cancel();
            if (response != null) response.close();
            connected = false;
        }
    }
}
