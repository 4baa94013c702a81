/*
 * Reads an M3U playlist line by line and passes each Entry to a consumer as soon as its URL line
 * is read. LimitedLines supplies the lines with a length cap per line. parseEach checks the
 * #EXTM3U header, rejects HLS media manifests, and holds each #EXTINF line's attributes until the
 * next non-comment line, which becomes the entry URL. Both parse overloads collect entries into a
 * list on top of parseEach.
 */
package com.evsanix.app;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaylistParser {
    public static final class Entry {
        public final String name;
        public final String group;
        public final String url;
        public final String logo;
        /**
         * The kind ContentKind.of computed for this entry; 0 until it is first asked.
         */
        int cachedKind;

        Entry(String name, String group, String url) {
            this(name, group, url, "");
        }

        Entry(String name, String group, String url, String logo) {
            this.name = name;
            this.group = group;
            this.url = url;
            this.logo = logo;
        }
    }

    public interface EntryConsumer {
        void accept(Entry entry) throws IOException;
    }

    private static final Pattern GROUP = Pattern.compile(
            "group-title=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile(
            "tvg-name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOGO = Pattern.compile(
            "tvg-logo\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADULT_ATTRIBUTES = Pattern.compile(
            "(?:is-adult|is_adult|adult)\\s*=\\s*[\"']?(?:1|true)"
                    + "|(?:tvg-rating|age-rating|rating)\\s*=\\s*[\"']?"
                    + "(?:18(?:\\+)?|TV-MA|NC-17)(?:[\"'\\s]|$)",
            Pattern.CASE_INSENSITIVE);
    private static final int MAX_LINE_CHARS = 256 * 1024;

    /**
     * Reads through a 32K char buffer. limit holds the last read count, and a negative limit marks
     * end of input, so later calls return -1 without reading again.
     */
    private static final class LimitedLines {
        final Reader input;
        final char[] buffer = new char[32 * 1024];
        int cursor;
        int limit;
        boolean skipLf;

        LimitedLines(Reader input) {
            this.input = input;
        }

        int next() throws IOException {
            if (limit < 0) return -1;
            while (cursor == limit) {
                limit = input.read(buffer, 0, buffer.length);
                cursor = 0;
                if (limit < 0) return -1;
            }
            return buffer[cursor++];
        }

        /**
         * Lines end at "\n", "\r" or "\r\n". skipLf carries a pending "\r" across calls, so the
         * "\n" of a split pair is dropped instead of making an empty line.
         */
        String line() throws IOException {
            StringBuilder line = new StringBuilder(256);
            while (true) {
                int next = next();
                if (next == -1) break;
                if (skipLf) {
                    skipLf = false;
                    if (next == '\n') continue;
                }
                if (next == '\n') return line.toString();
                if (next == '\r') {
                    skipLf = true;
                    return line.toString();
                }
                // The check runs before appending, so a line may hold exactly MAX_LINE_CHARS
                // chars; the next char fails.
                if (line.length() >= MAX_LINE_CHARS)
                    throw new NetworkClient.Failure(
                            "A playlist contém uma linha maior que o limite de 256 mil caracteres.");
                line.append((char) next);
            }
            // Empty lines in the middle return "". At end of input a partial last line is
            // returned, while an empty remainder gives null and ends the parse.
            return line.length() == 0 ? null : line.toString();
        }
    }

    public static List<Entry> parse(String content, String playlistUrl) {
        try {
            return parse(new StringReader(content), playlistUrl);
        } catch (IOException impossible) {
            // Any IOException, such as the over-long-line failure, comes back as an
            // IllegalArgumentException with the same message.
            throw new IllegalArgumentException(impossible.getMessage());
        }
    }

    public static List<Entry> parse(Reader reader, String playlistUrl) throws IOException {
        List<Entry> entries = new ArrayList<>();
        parseEach(reader, playlistUrl, entries::add);
        return entries;
    }

    public static long parseEach(Reader reader, String playlistUrl,
                                 EntryConsumer consumer) throws IOException {
        LimitedLines input = new LimitedLines(reader);
        URI playlist = URI.create(playlistUrl);
        // name, group and logo carry from an #EXTINF line to the next URL line and are reset after
        // it.
        String name = "";
        String group = "Geral";
        String logo = "";
        boolean header = false;
        long entries = 0;
        String line;
        while ((line = readLine(input)) != null) {
            // The check runs once per line, so an interrupted thread stops between lines.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // The BOM is removed anywhere in the line, not only at its start, before trimming.
            line = line.replace("\ufeff", "").trim();
            if (!header) {
                // Blank lines before the header are skipped. The first non-blank line decides: "<"
                // means HTML, and anything not starting with #EXTM3U is rejected.
                if (line.isEmpty()) continue;
                if (line.startsWith("<"))
                    throw new IllegalArgumentException(
                            "O link retornou uma página HTML em vez da lista M3U. Confira o link de exportação ou a configuração da Cloudflare.");
                if (!line.startsWith("#EXTM3U"))
                    throw new IllegalArgumentException(
                            "O link não retornou uma playlist M3U válida.");
                header = true;
                continue;
            }
            // A segment or variant tag anywhere after the header aborts the whole parse, even
            // after some entries were delivered.
            if (isHlsManifestTag(line))
                throw new IllegalArgumentException(
                        "O servidor retornou um manifesto HLS com segmentos ou variantes de um vídeo. Para carregar o catálogo, use o link de exportação get.php com type=m3u_plus&output=ts ou informe DNS, usuário e senha.");
            if (line.startsWith("#EXTINF:")) {
                // The title follows the first comma outside quoted attribute values.
                int comma = -1;
                boolean quoted = false;
                for (int i = 0; i < line.length(); i++) {
                    if (line.charAt(i) == '"') quoted = !quoted;
                    if (line.charAt(i) == ',' && !quoted) {
                        comma = i;
                        break;
                    }
                }
                Matcher named = NAME.matcher(line);
                name = comma >= 0 ? line.substring(comma + 1).trim()
                        : named.find() ? named.group(1) : "";
                Matcher match = GROUP.matcher(line);
                group = match.find() ? match.group(1) : "Geral";
                if (group.isEmpty()) group = "Geral";
                // Adult markers such as is-adult=1 or tvg-rating="18+" add the prefix "[18+] " to
                // the group.
                if (ADULT_ATTRIBUTES.matcher(line).find()) group = "[18+] " + group;
                logo = "";
                Matcher logoMatch = LOGO.matcher(line);
                if (logoMatch.find()) {
                    String value = logoMatch.group(1) != null
                            ? logoMatch.group(1) : logoMatch.group(2);
                    // Relative logos resolve against the playlist URL. Only http or https results
                    // with a host are kept, and values that can't be parsed leave logo empty.
                    try {
                        if (!value.isBlank()) {
                            URI resolved = playlist.resolve(value);
                            if (("http".equalsIgnoreCase(resolved.getScheme())
                                    || "https".equalsIgnoreCase(resolved.getScheme()))
                                    && resolved.getHost() != null)
                                logo = resolved.toString();
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // Other # lines never reach this branch and leave the pending attributes
                // untouched.
                try {
                    // URL lines resolve the same way; other schemes and results without a host are
                    // skipped silently.
                    URI resolved = playlist.resolve(line);
                    if (("https".equalsIgnoreCase(resolved.getScheme())
                            || "http".equalsIgnoreCase(resolved.getScheme()))
                            && resolved.getHost() != null) {
                        if (name.isEmpty())
                            name = "Conteúdo " + (entries + 1);
                        consumer.accept(new Entry(name, group, resolved.toString(), logo));
                        entries++;
                    }
                } catch (IllegalArgumentException ignored) {
                }
                // The reset happens even after skipped URL lines, so attributes never carry over
                // onto a later entry.
                name = "";
                logo = "";
                group = "Geral";
            }
        }
        // Empty or all-blank input fails here. The next check fails when every URL line was
        // skipped.
        if (!header)
            throw new IllegalArgumentException("O link não retornou uma playlist M3U válida.");
        if (entries == 0)
            throw new IllegalArgumentException("Nenhum conteúdo HTTP ou HTTPS foi encontrado na playlist.");
        return entries;
    }

    private static boolean isHlsManifestTag(String line) {
        int colon = line.indexOf(':');
        // The tag is the text before the first colon, matched exactly and with case. #EXTINF and
        // #EXTM3U are not in the list.
        String tag = colon < 0 ? line : line.substring(0, colon);
        switch (tag) {
            case "#EXT-X-PART":
            case "#EXT-X-MAP":
            case "#EXT-X-BYTERANGE":
            case "#EXT-X-MEDIA-SEQUENCE":
            case "#EXT-X-TARGETDURATION":
            case "#EXT-X-PART-INF":
            case "#EXT-X-PRELOAD-HINT":
            case "#EXT-X-SERVER-CONTROL":
            case "#EXT-X-STREAM-INF":
            case "#EXT-X-I-FRAME-STREAM-INF":
                return true;
            default:
                return false;
        }
    }

    private static String readLine(LimitedLines input) throws IOException {
        return input.line();
    }
}
