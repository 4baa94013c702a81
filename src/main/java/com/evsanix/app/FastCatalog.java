/*
 * Builds a catalogue of live, movie and series entries from a panel API whose address
 * AccessValidator derives from the playlist address, and passes the combined entries to a
 * consumer. read starts one load task per kind on a three-thread pool and polls their futures in
 * order, checking the caller's control and an overall deadline. On every exit it cancels the
 * futures and their request controls. Each load fetches categories, then streams, and rebuilds
 * playable URLs from the source's base path and credentials; series recognises the marker that
 * load appends to series URLs.
 */
package com.evsanix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

final class FastCatalog {

    /**
     * read wraps an invalid source, the deadline and any task failure in this type, while an
     * interruption surfaces as a plain IOException.
     */
    static final class Unavailable extends IOException {

        Unavailable(Throwable cause) {

            super("O catálogo resumido não está disponível nesta fonte.", cause);

        }

    }

    /**
     * True only for URLs that load built for series, which end with the marker query; any other
     * suffix returns false.
     */
    static boolean series(PlaylistParser.Entry entry) {

        return entry.url.endsWith("?evsanix_series=1");

    }

    static long read(String rawUrl, PlaylistParser.EntryConsumer consumer, NetworkClient.RequestControl control)

            throws IOException {

        String api = AccessValidator.apiAddress(rawUrl);

        // This is checked before the pool exists, so nothing has to be shut down on this path.
        if (api == null) throw new Unavailable(new IOException("Fonte inválida"));

        // One thread per kind, so all three catalogue requests run at once.
        ExecutorService workers = Executors.newFixedThreadPool(3);

        List<Future<List<PlaylistParser.Entry>>> futures = new ArrayList<>();

        // Each task registers its own request control here so the finally block can abort reads
        // still in flight, which cancelling a future alone may not stop.
        ConcurrentLinkedQueue<NetworkClient.RequestControl> controls = new ConcurrentLinkedQueue<>();

        List<PlaylistParser.Entry> entries = new ArrayList<>();

        // A single 18-second budget is shared by all three futures: if live takes 15 s, movie and
        // series together get the remaining 3 s.
        long deadlineNs = System.nanoTime() + TimeUnit.SECONDS.toNanos(18);

        try {

            for (String type : new String[] {"live", "movie", "series"}) {

                futures.add(workers.submit(() -> load(api, rawUrl, type, controls)));

            }

            // Futures are awaited in submission order, so entries keep the order live, movie,
            // series.
            for (Future<List<PlaylistParser.Entry>> result : futures) {

                while (true) {

                    // Polling every 100 ms means caller cancellation is seen without waiting for a
                    // slow task to finish.
                    control.check();

                    long remainingNs = deadlineNs - System.nanoTime();

                    if (remainingNs <= 0L) throw new Unavailable(new TimeoutException());

                    try {

                        entries.addAll(result.get(100L, TimeUnit.MILLISECONDS));

                        break;

                    } catch (TimeoutException ignored) {

                        // Keep polling so cancellation and the deadline are checked.

                    } catch (ExecutionException e) {

                        // The first kind that fails aborts the whole read and discards entries
                        // already collected.
                        throw new Unavailable(e.getCause());

                    } catch (InterruptedException e) {

                        // Restores the interrupt flag that get cleared before converting to
                        // IOException.
                        Thread.currentThread().interrupt();

                        throw new IOException("Carregamento interrompido.", e);

                    }

                }

            }

        } finally {

            // Runs on success too; cancelling a completed future has no effect.
            for (Future<List<PlaylistParser.Entry>> result : futures) result.cancel(true);

            for (NetworkClient.RequestControl active : controls) active.cancel();

            workers.shutdownNow();

        }

        // The consumer runs only after all three kinds succeeded and the pool is shut down, so it
        // never sees a partial catalogue.
        for (PlaylistParser.Entry entry : entries) {

            control.progress();

            consumer.accept(entry);

        }

        // Equals the number of entries passed to the consumer.
        return entries.size();

    }

    private static String json(String url, NetworkClient.RequestControl control) throws IOException {

        // Reads the whole body into memory and decodes it as UTF-8; the limit passed is 48 MiB,
        // that is 50,331,648 bytes.
        return NetworkClient.readNative(url, 48L * 1024L * 1024L, control, (stream, type, length) -> {

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] chunk = new byte[16 * 1024];

            for (int read; (read = stream.read(chunk)) != -1; ) output.write(chunk, 0, read);

            return output.toString("UTF-8");

        });

    }

    private static List<PlaylistParser.Entry> load(String api, String server, String type,

                                                    ConcurrentLinkedQueue<NetworkClient.RequestControl> controls)

            throws Exception {

        // Runs on a pool thread with its own control, closed by try-with-resources whether load
        // returns or throws.
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(18_000L)) {

            controls.add(control);

            // The API calls movies "vod", while the URL path keeps the type, so movie URLs use
            // "/movie/".
            String action = type.equals("movie") ? "vod" : type;

            Map<String, String> categories = new HashMap<>();

            JSONArray categoryArray = new JSONArray(json(api + "&action=get_" + action + "_categories", control));

            for (int index = 0; index < categoryArray.length(); index++) {

                JSONObject item = categoryArray.optJSONObject(index);

                if (item != null) {

                    // Maps category id to name; a repeated id keeps the last name, and a missing
                    // name becomes "Sem categoria".
                    categories.put(item.optString("category_id"), item.optString("category_name", "Sem categoria"));

                }

            }

            // Series come from get_series; live and movie come from get_live_streams and
            // get_vod_streams.
            JSONArray streams = new JSONArray(json(api + "&action=" + (type.equals("series") ? "get_series" : "get_" + action + "_streams"), control));

            URI source = URI.create(server);

            String encodedPath = source.getRawPath();

            int slash = encodedPath.lastIndexOf('/');

            String base = source.getScheme() + "://" + source.getRawAuthority() + encodedPath.substring(0, slash);

            String username = "";

            String password = "";

            // The credentials are copied still percent-encoded, and if a name repeats the last
            // value wins.
            for (String parameter : source.getRawQuery().split("&")) {

                String[] pair = parameter.split("=", 2);

                if (pair[0].equals("username")) username = pair[1];

                if (pair[0].equals("password")) password = pair[1];

            }

            List<PlaylistParser.Entry> entries = new ArrayList<>();

            for (int index = 0; index < streams.length(); index++) {

                JSONObject item = streams.optJSONObject(index);

                if (item == null) continue;

                String id = item.optString(type.equals("series") ? "series_id" : "stream_id");

                // Only purely numeric ids are kept, so the id cannot add path or query syntax to
                // the URL.
                if (!id.matches("[0-9]+")) continue;

                // Live streams are always m3u8; an extension that is not 2 to 5 letters or digits
                // becomes mp4, so "mkv" stays but "x" is replaced.
                String extension = type.equals("live") ? "m3u8" : item.optString("container_extension", "mp4");

                if (!extension.matches("[A-Za-z0-9]{2,5}")) extension = "mp4";

                // Series entries carry a marker so they can be recognised later.
                String url = base + "/" + type + "/" + username + "/" + password + "/" + id + "." + extension

                        + (type.equals("series") ? "?evsanix_series=1" : "");

                entries.add(new PlaylistParser.Entry(

                        item.optString("name", "Sem título"),

                        categories.getOrDefault(

                                item.optString("category_id"),

                                type.equals("series") ? "Séries" : type.equals("movie") ? "Filmes" : "Canais"),

                        url,

                        item.optString(type.equals("series") ? "cover" : "stream_icon", "")));

            }

            return entries;

        }

    }

}
