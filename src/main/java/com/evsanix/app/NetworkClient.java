/*
 * Fetches HTTP resources with one shared cookie manager, manual redirect handling, a
 * deadline-and-cancel controller and stacked stream wrappers. Callers go through get, read or
 * readNative into readProfile, passing an address, a byte limit, a RequestControl and a
 * BodyReader. Each hop is opened, attached to the control so a cancel or timer can disconnect it,
 * and is then redirected, rejected with a Failure carrying the HTTP status, or streamed. The body
 * passes through TransferInputStream for raw byte counting, optional gzip decoding and
 * BoundedInputStream for the decoded size cap, then a challenge-page probe, before the reader sees
 * it. describe turns Failure and other network exceptions into user-facing text.
 */
package com.evsanix.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

public final class NetworkClient {

    /**
     * Sent as User-Agent on every non-native request, so the server sees a desktop browser rather
     * than the Java default agent.
     */
    public static final String DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)"
            + " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";

    /**
     * A null store makes CookieManager use its default in-memory store, and ACCEPT_ORIGINAL_SERVER
     * only keeps cookies whose domain matches the responding host. Cookies last only as long as
     * the process.
     */
    private static final CookieManager COOKIES =
            new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    static {
        // Installed as the JVM-wide default handler, so every HttpURLConnection in the process
        // shares these cookies across redirects and later requests.
        CookieHandler.setDefault(COOKIES);
    }

    private NetworkClient() { }

    static CookieHandler cookies() {
        return COOKIES;
    }

    /**
     * Consumes the already bounded and decoded body. finalUrl is the address after redirects, and
     * contentType is the raw header value, which may be null.
     */
    @FunctionalInterface
    public interface BodyReader<T> {
        T read(InputStream body, String finalUrl, String contentType) throws IOException;
    }

    /**
     * Holds an absolute deadline, an optional idle watchdog and a cancel flag for a request, and
     * tracks the connection currently open so another thread can disconnect it. One instance can
     * cover several sequential requests, and close must be called to stop the daemon timer.
     */
    public static final class RequestControl implements AutoCloseable {
        private final Timer timer = new Timer("evsanix-request-deadline", true);
        private volatile long lastProgress = System.nanoTime();
        private final String timeoutMessage;
        private HttpURLConnection active;
        private volatile boolean cancelled;
        private volatile boolean expired;
        /**
         * Written by beginTransfer and transferred on the reading thread; volatile so another
         * thread can poll progress.
         */
        private volatile long expectedTotal;
        private volatile long bytesReceived;

        private RequestControl(long deadlineMillis, long idleMillis, String timeoutMessage) {
            // A zero deadline is rejected, while an idle value of zero is allowed and simply
            // disables the idle watchdog.
            if (deadlineMillis <= 0L || idleMillis < 0L) {
                throw new IllegalArgumentException("Prazo inválido.");
            }
            this.timeoutMessage = timeoutMessage;
            // Fires once when the deadline passes; stop(true) sets expired and disconnects the
            // active connection, so a blocked read fails and later checks throw the timeout
            // message.
            timer.schedule(new TimerTask() {
                @Override public void run() { stop(true); }
            }, deadlineMillis);
            if (idleMillis > 0L) {
                // Polling period is idle/4 clamped to 50..1000 ms: for 120000 ms idle it is
                // min(1000, 30000) = 1000 ms, and for 100 ms idle it is max(50, 25) = 50 ms.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override public void run() {
                        // Converts idle milliseconds to nanoseconds to compare with the nanoTime
                        // stamp that progress refreshes after each received chunk.
                        if (System.nanoTime() - lastProgress >= idleMillis * 1_000_000L) stop(true);
                    }
                }, idleMillis, Math.max(50L, Math.min(1000L, idleMillis / 4L)));
            }
        }

        public RequestControl(long deadlineMillis) {
            this(deadlineMillis, 0L, "A operação não terminou no prazo configurado. "
                    + "Nenhum catálogo incompleto foi salvo. Tente novamente.");
        }

        public RequestControl(long deadlineMillis, String timeoutMessage) {
            this(deadlineMillis, 0L, timeoutMessage);
        }

        /**
         * 30 minutes total (1,800,000 ms) and 2 minutes without a received byte (120,000 ms),
         * whichever comes first.
         */
        public static RequestControl catalogImport() {
            return new RequestControl(30L * 60L * 1000L, 2L * 60L * 1000L, "O carregamento ficou sem progresso por 2 "
                    + "minutos ou atingiu o limite de 30 minutos. O catálogo anterior foi preservado. Confira a conexão e tente novamente.");
        }

        /**
         * Resets the counters at the start of each body, so after redirects only the final
         * response is counted. A negative or unknown length is stored as zero.
         */
        void beginTransfer(long expected) {
            bytesReceived = 0L;
            expectedTotal = Math.max(0L, expected);
        }

        /**
         * Counts raw bytes as they come off the socket, before gzip decoding, so it compares with
         * a Content-Length measured on the wire.
         */
        void transferred(long count) { bytesReceived += count; }

        long expectedBytes() { return expectedTotal; }

        long receivedBytes() { return bytesReceived; }

        /**
         * Checks first, so a cancelled or expired request never refreshes the idle stamp and fails
         * on its next chunk.
         */
        public void progress() throws Failure {
            check();
            lastProgress = System.nanoTime();
        }

        /**
         * The flag is set under the same lock that attach uses, so a connection attached after
         * this point is refused instead of running unwatched. disconnect runs outside the lock so
         * a slow close cannot block attach or detach.
         */
        private void stop(boolean byDeadline) {
            HttpURLConnection current;
            synchronized (this) {
                if (byDeadline) expired = true; else cancelled = true;
                current = active;
            }
            if (current != null) current.disconnect();
        }

        public void cancel() { stop(false); }

        public boolean isCancelled() { return cancelled; }

        /**
         * Cancellation is tested before expiry, so when both flags are set the caller sees the
         * cancel message.
         */
        public void check() throws Failure {
            if (cancelled) throw new Failure("Importação cancelada. Nenhum catálogo incompleto foi salvo.");
            if (expired) throw new Failure(timeoutMessage);
        }

        /**
         * Refuses a new connection once stopped, so a redirect or DNS retry after cancel or
         * timeout fails at once.
         */
        private synchronized void attach(HttpURLConnection connection) throws Failure {
            check();
            active = connection;
        }

        private synchronized void detach(HttpURLConnection connection) {
            // Only clears the slot when it still holds this connection, leaving any newer attached
            // connection in place.
            if (active == connection) active = null;
        }

        /**
         * Stops both scheduled tasks and the timer thread. A request still running keeps working
         * but no longer times out.
         */
        @Override public void close() { timer.cancel(); }
    }

    /**
     * The Referer is built from the scheme, raw authority and a trailing slash, dropping path and
     * query. A URL without a scheme produces the text "null" in the header.
     */
    public static Map<String, String> headers(String url) {
        Map<String, String> map = new HashMap<>();
        map.put("Accept", "*/*");
        map.put("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.8");
        URI input = URI.create(url);
        String referer = input.getScheme() + "://" + input.getRawAuthority() + "/";
        map.put("Referer", referer);
        return map;
    }

    /**
     * Reads the whole body as UTF-8 text with no charset detection; responseLimit caps the decoded
     * size through BoundedInputStream.
     */
    public static Response get(String address, int responseLimit) throws IOException {
        return read(address, responseLimit, (body, finalUrl, contentType) -> {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = body.read(buffer)) != -1; ) output.write(buffer, 0, read);
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // Rescans the full text, since readProfile only probes the first 8192 bytes for
            // challenge markers.
            if (isChallenge(text)) {
                throw new Failure("A Cloudflare retornou uma página de verificação, não a playlist. O responsável pelo servidor precisa configurar o acesso do aplicativo.", HttpURLConnection.HTTP_OK);
            }
            return new Response(text, finalUrl, contentType);
        });
    }

    public static <T> T read(String address, long responseLimit, BodyReader<T> reader) throws IOException {
        // Uses a 300000 ms (5 minute) absolute deadline with no idle watchdog; try-with-resources
        // cancels the timer on return or failure.
        try (RequestControl control = new RequestControl(300000L)) {
            return read(address, responseLimit, control, reader);
        }
    }

    public static <T> T read(String address, long responseLimit, RequestControl control, BodyReader<T> reader) throws IOException {
        return readProfile(address, responseLimit, control, false, reader);
    }

    /**
     * Native mode skips the desktop User-Agent, the Accept and Referer headers and the gzip
     * request, but still decodes gzip if the server sends it.
     */
    public static <T> T readNative(String address, long responseLimit, RequestControl control, BodyReader<T> reader) throws IOException {
        return readProfile(address, responseLimit, control, true, reader);
    }

    private static <T> T readProfile(String address, long responseLimit, RequestControl control, boolean nativePlayer,
            BodyReader<T> reader) throws IOException {
        // A positive limit is required because BoundedInputStream would otherwise fail on the
        // first byte read.
        if (responseLimit <= 0L) throw new IllegalArgumentException("Limite de resposta inválido.");
        ConnectionConfig.playlist(address);
        URL current = new URL(address);
        boolean useSecureDns = false;
        // Counter values 0 to 5 allow at most five followed redirects; a redirect at the last
        // iteration falls out of the loop into the too-many-redirects failure.
        for (int redirect = 0; redirect <= 5; redirect++) {
            // Runs for every hop, including redirect targets, before any connection opens; the
            // default check accepts all URLs.
            targetCheck.check(current);
            HttpURLConnection connection;
            if (useSecureDns) {
                connection = SecureDns.open(current);
            } else {
                connection = (HttpURLConnection) current.openConnection();
            }
            control.attach(connection);
            // Redirects are followed by hand so each target passes targetCheck and the HTTPS
            // downgrade rule.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(45000);
            if (!nativePlayer) {
                connection.setRequestProperty("User-Agent", DESKTOP_UA);
                for (Map.Entry<String, String> entry : headers(current.toString()).entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            try {
                int status = connection.getResponseCode();
                // A challenge header on any status, including a redirect, stops the request at
                // once.
                if ("challenge".equalsIgnoreCase(connection.getHeaderField("cf-mitigated"))) {
                    throw new Failure("A Cloudflare está exigindo verificação de navegador. "
                            + "O responsável pelo servidor precisa liberar o acesso do aplicativo aos endpoints de API e playlist.", status);
                }
                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                    String redirectTarget = connection.getHeaderField("Location");
                    if (redirectTarget == null) throw new Failure("O servidor enviou um redirecionamento sem destino.");
                    // Resolves a relative Location against the current URL.
                    URL next = new URL(current, redirectTarget);
                    ConnectionConfig.playlist(next.toString());
                    // Only a downgrade from HTTPS to HTTP is refused; HTTP to HTTPS is followed.
                    if (current.getProtocol().equalsIgnoreCase("https")
                            && next.getProtocol().equalsIgnoreCase("http")) {
                        throw new Failure("O servidor redirecionou HTTPS para HTTP. "
                                + "Use o endereço correto fornecido pelo servidor ou corrija o redirecionamento.");
                    }
                    control.detach(connection);
                    connection.disconnect();
                    current = next;
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    // Reads at most 8192 bytes of the error body to tell a challenge page apart
                    // from a plain HTTP error.
                    if (isChallenge(errorPreview(connection))) {
                        throw new Failure("HTTP " + status + ": a Cloudflare retornou uma verificação de navegador. "
                                + "O responsável pelo domínio precisa configurar o acesso de clientes de aplicativo.", status);
                    }
                    throw new Failure(httpMessage(status), status);
                }
                // Content-Length is stored for progress reporting only; the size cap uses
                // responseLimit.
                control.beginTransfer(contentLength(connection));
                // Stack order matters: raw counts wire bytes, decoded inflates gzip, and bounded
                // counts decoded bytes against the limit, so a small compressed body that inflates
                // past the cap still fails.
                try (TransferInputStream raw = new TransferInputStream(connection.getInputStream(), control);
                     InputStream decoded = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                             ? new GZIPInputStream(raw) : raw;
                     BufferedInputStream bounded = new BufferedInputStream(
                             new BoundedInputStream(decoded, responseLimit, control), 32768)) {
                    // The mark limit equals the probe size, so reset stays valid after reading up
                    // to 8192 bytes and the reader gets the body from its first byte.
                    bounded.mark(8192);
                    byte[] probe = new byte[8192];
                    int length = 0;
                    // Loops because a single read may return fewer bytes; it stops at 8192 bytes
                    // or end of stream.
                    while (length < probe.length) {
                        int read = bounded.read(probe, length, probe.length - length);
                        if (read == -1) break;
                        length += read;
                    }
                    bounded.reset();
                    if (isChallenge(new String(probe, 0, length, StandardCharsets.UTF_8))) {
                        throw new Failure("A Cloudflare retornou uma página de verificação, não a playlist. "
                                + "O responsável pelo servidor precisa configurar o acesso do aplicativo.", status);
                    }
                    T result = reader.read(bounded, current.toString(), connection.getContentType());
                    // Catches a cancel or timeout that happened while the reader ran but did not
                    // surface as an exception inside it.
                    control.check();
                    return result;
                }
            } catch (UnknownHostException e) {
                // If the control stopped, its cancel or timeout message replaces the DNS error.
                control.check();
                // Retry the same target once, resolving the host through DNS over HTTPS.
                if (!useSecureDns) {
                    useSecureDns = true;
                    // Undoes the loop increment so the DNS retry does not use up a redirect slot.
                    // useSecureDns stays true for later hops.
                    redirect--;
                    control.detach(connection);
                    connection.disconnect();
                    continue;
                }
                throw new Failure("Não foi possível resolver o DNS de " + current.getHost()
                        + " mesmo com DNS por HTTPS. Verifique a rede da TV ou peça ao fornecedor para conferir o domínio.");
            } catch (IOException e) {
                // A disconnect from cancel or the deadline shows up as an IOException, so check
                // turns it into the matching Failure; otherwise the original error is rethrown.
                control.check();
                throw e;
            } finally {
                // Runs on every exit, including redirect and retry continues, so each hop's
                // connection is released.
                control.detach(connection);
                connection.disconnect();
            }
        }
        throw new Failure("O servidor enviou redirecionamentos demais. Confira o endereço de acesso.");
    }

    private static final class TransferInputStream extends FilterInputStream {
        final RequestControl control;

        TransferInputStream(InputStream source, RequestControl control) {
            super(source);
            this.control = control;
        }

        /**
         * Zero or end-of-stream reads are not counted, so they neither refresh the idle stamp nor
         * check the control.
         */
        private void account(int count) throws IOException {
            if (count > 0) {
                control.transferred(count);
                control.progress();
            }
        }

        @Override public int read() throws IOException {
            int next = in.read();
            account(next < 0 ? 0 : 1);
            return next;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = in.read(buffer, offset, length);
            account(read);
            return read;
        }
    }

    /**
     * A missing header makes parseLong throw on null and a malformed one throws
     * NumberFormatException; both give 0, and a negative value is clamped to 0.
     */
    private static long contentLength(HttpURLConnection connection) {
        long declared = 0L;
        try {
            declared = Math.max(0L, Long.parseLong(connection.getHeaderField("Content-Length")));
        } catch (RuntimeException ignored) { }
        return declared;
    }

    private static String errorPreview(HttpURLConnection connection) {
        InputStream raw = connection.getErrorStream();
        if (raw == null) return "";
        // The error body may be gzip-encoded like the normal body, so it is inflated before the
        // text check.
        try (InputStream body = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            while (output.size() < 8192) {
                // Each read asks only for what remains of the 8192-byte budget, so the preview
                // never goes past it.
                int read = body.read(buffer, 0, Math.min(buffer.length, 8192 - output.size()));
                if (read == -1) break;
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return "";
        } finally {
            try {
                raw.close();
            } catch (IOException ignored) { }
        }
    }

    private static boolean isChallenge(String text) {
        // Strips a leading byte order mark and lowercases with the root locale, so matching does
        // not depend on the device language.
        String value = text.replace("\uFEFF", "").trim().toLowerCase(Locale.ROOT);
        // Both conditions must hold: the text must look like HTML and carry a challenge or block
        // marker, so a playlist that merely mentions these phrases is not rejected.
        return (value.contains("<html") || value.startsWith("<!doctype html"))
                && (value.contains("/cdn-cgi/challenge-platform") || value.contains("cf-chl-")
                || value.contains("just a moment") || value.contains("sorry, you have been blocked"));
    }

    private static String httpMessage(int status) {
        if (status == 401) return "HTTP 401: acesso não autorizado. Confira usuário, senha e validade da conta.";
        if (status == 403) return "HTTP 403: o servidor ou a Cloudflare recusou o acesso. Confira a conta e as regras de acesso do servidor.";
        if (status == 404) return "HTTP 404: playlist/API não encontrada. Confira o DNS, porta e caminho do link.";
        if (status == 429) return "HTTP 429: limite de requisições atingido. Aguarde antes de tentar novamente.";
        // Any status 500 or above gets the generic server-unavailable text; unlisted 4xx codes
        // fall through to the last message.
        if (status >= 500) return "HTTP " + status + ": servidor indisponível. Tente novamente mais tarde.";
        return "HTTP " + status + ": o servidor não retornou o conteúdo solicitado.";
    }

    /**
     * Caps the decoded body size, and on every read checks the control and the thread interrupt
     * flag, so a long reader loop stops soon after a cancel, timeout or interrupt.
     */
    private static final class BoundedInputStream extends FilterInputStream {
        private final long limit;
        private final RequestControl control;
        private long consumed;

        BoundedInputStream(InputStream source, long limit, RequestControl control) {
            super(source);
            this.limit = limit;
            this.control = control;
        }

        private void account(int count) throws IOException {
            control.check();
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (count > 0) { consumed += count; control.progress(); }
            // Checked after counting, so the read that crosses the limit fails. With a 10 MiB
            // limit, 10,485,761 bytes fail. A limit under 1 MiB is shown as 0 MiB.
            if (consumed > limit) {
                throw new Failure("A resposta do servidor excedeu o tamanho suportado ("
                        + (limit / (1024L * 1024L)) + " MiB).");
            }
        }

        @Override
        public int read() throws IOException {
            control.check();
            int next = in.read();
            account(next == -1 ? 0 : 1);
            return next;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            control.check();
            int read = in.read(buffer, offset, length);
            account(read);
            return read;
        }
    }

    public static final class Response {
        public final String text;
        public final String address;
        public final String contentType;
        Response(String text, String address, String contentType) {
            this.text = text; this.address = address; this.contentType = contentType;
        }
    }

    public static final class Failure extends IOException {
        /**
         * Holds the HTTP status when one is known, and 0 for failures without a status.
         */
        public final int code;
        public Failure(String message) { this(message, 0); }
        public Failure(String message, int code) { super(message); this.code = code; }
    }

    interface TargetCheck { void check(URL url) throws IOException; }
    /**
     * Package code can replace this hook; volatile makes a replacement visible to request threads
     * at once.
     */
    static volatile TargetCheck targetCheck = url -> { };

    /**
     * Failure is tested first, so it keeps its own message even though it is an IOException; any
     * other exception gets the generic connection text.
     */
    public static String describe(Exception error) {
        if (error instanceof Failure || error instanceof IllegalArgumentException) return error.getMessage();
        if (error instanceof UnknownHostException) return "DNS não encontrado. Confira o nome do servidor e a conexão.";
        if (error instanceof SocketTimeoutException) return "O servidor demorou para responder. Confira a conexão e tente novamente.";
        if (error instanceof SSLException) return "Falha no certificado HTTPS do servidor. O responsável pelo servidor precisa corrigir o certificado.";
        if (error instanceof ConnectException) return "Não foi possível alcançar o servidor. Confira DNS, porta e disponibilidade.";
        return "Falha de conexão ao carregar o acesso. Confira o servidor e tente novamente.";
    }

    /**
     * Calling this static method forces class initialization, which installs the shared cookie
     * handler before any request is made.
     */
    public static void initialize() { }
}
