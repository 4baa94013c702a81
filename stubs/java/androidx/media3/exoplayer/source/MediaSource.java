// Stand-in for the androidx.media3 library: opens one media item and reads what it can tell without decoding.
package androidx.media3.exoplayer.source;

import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.HttpUrl;

/**
 * A body that starts with #EXTM3U is an HLS playlist. A master playlist (#EXT-X-STREAM-INF) gives
 * the video variants (RESOLUTION, BANDWIDTH) and the AUDIO and SUBTITLES renditions of
 * #EXT-X-MEDIA (NAME, LANGUAGE) as tracks; its first variant is then read as the media playlist. A
 * media playlist without #EXT-X-ENDLIST is live; its duration, or for live its window, is the sum
 * of its #EXTINF. Any other body is a single file played at a nominal 4 KiB a minute, the rate the
 * provider stand-in serves its titles at, so its duration is its Content-Length * 60 000 / 4096 ms,
 * unknown without a Content-Length. Only the playlist text or the response headers are read;
 * load() blocks, so it runs off the main thread.
 */
public final class MediaSource {
    /** Names one period of a timeline; the stand-in preloads nothing, so none is ever made. */
    public static final class MediaPeriodId {
        private MediaPeriodId() {}
    }

    private static final long BYTES_PER_MINUTE = 4096;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final MediaItem mediaItem;
    private final HttpDataSource.Factory dataSourceFactory;
    private String lastUri;
    public boolean live;
    /** The media's duration, or for live the window the playlist lists; C.TIME_UNSET when unknown. */
    public long durationMs = C.TIME_UNSET;
    public Tracks tracks = Tracks.EMPTY;
    public final List<LoadEventInfo> loads = new ArrayList<>();

    MediaSource(MediaItem mediaItem, HttpDataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    public void load() throws IOException {
        String playlist = read(mediaItem.uri);
        if (playlist == null) return;
        List<Format> video = new ArrayList<>(), audio = new ArrayList<>(), text = new ArrayList<>();
        List<String> variants = new ArrayList<>();
        String base = lastUri;
        String streamInfo = null;
        for (String line : lines(playlist)) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) streamInfo = line.substring(18);
            else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = attributes(line.substring(13));
                Format format = new Format(media.get("NAME"), media.get("LANGUAGE"), -1, -1, -1);
                if ("AUDIO".equals(media.get("TYPE"))) audio.add(format);
                else if ("SUBTITLES".equals(media.get("TYPE"))) text.add(format);
            } else if (streamInfo != null && !line.isEmpty() && !line.startsWith("#")) {
                Map<String, String> stream = attributes(streamInfo);
                String[] size = stream.getOrDefault("RESOLUTION", "").split("x");
                video.add(new Format(null, null, size.length == 2 ? number(size[0]) : -1,
                    size.length == 2 ? number(size[1]) : -1, number(stream.getOrDefault("BANDWIDTH", ""))));
                variants.add(resolve(base, line));
                streamInfo = null;
            }
        }
        if (!variants.isEmpty()) {
            playlist = read(variants.get(0));
            if (playlist == null) throw new IOException("HLS variant is not a playlist: " + variants.get(0));
        }
        live = !playlist.contains("#EXT-X-ENDLIST");
        long total = 0;
        for (String line : lines(playlist)) {
            if (!line.startsWith("#EXTINF:")) continue;
            int comma = line.indexOf(',');
            try {
                total += Math.max(0, Math.round(Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim()) * 1000));
            } catch (NumberFormatException malformed) {
                throw new IOException("Malformed #EXTINF: " + line, malformed);
            }
        }
        durationMs = total;
        List<Tracks.Group> groups = new ArrayList<>();
        if (!video.isEmpty()) groups.add(new Tracks.Group(new TrackGroup(C.TRACK_TYPE_VIDEO, video.toArray(new Format[0]))));
        if (!audio.isEmpty()) groups.add(new Tracks.Group(new TrackGroup(C.TRACK_TYPE_AUDIO, audio.toArray(new Format[0]))));
        if (!text.isEmpty()) groups.add(new Tracks.Group(new TrackGroup(C.TRACK_TYPE_TEXT, text.toArray(new Format[0]))));
        tracks = new Tracks(groups);
    }

    /** Returns the playlist text, or null after taking the duration of a file that is no playlist. */
    private String read(String uri) throws IOException {
        HttpDataSource source = dataSourceFactory.createDataSource();
        long started = SystemClock.elapsedRealtime();
        try {
            InputStream input = new BufferedInputStream(source.open(uri));
            lastUri = source.getUri();
            input.mark(7);
            byte[] head = new byte[7];
            int count = input.readNBytes(head, 0, head.length);
            input.reset();
            String result = null;
            if ("#EXTM3U".equals(new String(head, 0, count, StandardCharsets.UTF_8))) {
                result = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            } else if (HttpUrl.get(lastUri).encodedPath().endsWith(".m3u8")) {
                throw new IOException("Not an HLS playlist: " + uri);
            } else {
                long length = source.getLength();
                durationMs = length < 0 ? C.TIME_UNSET : length * 60_000 / BYTES_PER_MINUTE;
            }
            loads.add(new LoadEventInfo(SystemClock.elapsedRealtime() - started));
            return result;
        } finally {
            source.close();
        }
    }

    private static String[] lines(String text) {
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) lines[i] = lines[i].trim();
        return lines;
    }

    private static Map<String, String> attributes(String list) {
        Map<String, String> values = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(list);
        while (matcher.find()) values.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        return values;
    }

    private static int number(String value) {
        try {
            return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(value.trim()));
        } catch (NumberFormatException unknown) {
            return -1;
        }
    }

    private static String resolve(String base, String reference) throws IOException {
        HttpUrl resolved = HttpUrl.get(base).resolve(reference);
        if (resolved == null) throw new IOException("Bad variant address: " + reference);
        return resolved.toString();
    }
}
