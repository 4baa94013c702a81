/*
 * Builds, saves and reloads an index over a playlist source file, mapping string keys to lists of
 * record offsets into that source. Builder.accept is fed each parsed entry with its offset and
 * fills summary counts, a few preview shelves and six offset maps, collapsing repeated series and
 * live channel renditions. save writes all of this in a fixed binary order framed by MAGIC, and
 * load reads it back in the same order. load rejects the index when the source's modification
 * time, length or 32 binding bytes differ, or when any count or offset is out of bounds.
 * normalizeSearch re-keys the name and group maps through SearchText.key.
 */
package com.evsanix.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CatalogIndex {
    /**
     * Written both first and last; load checks both copies, so a file cut short before its end
     * fails.
     */
    private static final int MAGIC = 0x42464942;
    final CatalogStore.Overview overview = new CatalogStore.Overview();
    /**
     * Each map sends a key to the offsets of matching records. Insertion order is kept, so save
     * writes keys in the order they were first added.
     */
    final Map<String, Offsets> views = new LinkedHashMap<>();
    final Map<String, Offsets> episodes = new LinkedHashMap<>();
    final Map<String, Offsets> variants = new LinkedHashMap<>();
    final Map<String, Offsets> urls = new LinkedHashMap<>();
    final Map<String, Offsets> names = new LinkedHashMap<>();
    final Map<String, Offsets> groups = new LinkedHashMap<>();

    /**
     * For example, viewKey(2, null) gives "2:0" and viewKey(2, "News") gives "2:1News". The 0/1
     * prefix keeps a null category apart from any real category, including "0" or "".
     */
    static String viewKey(int type, String category) {
        return type + ":" + (category == null ? "0" : "1" + category);
    }

    /**
     * For example, collectionKey("anime", 1, null) gives "collection:anime:1:0".
     */
    static String collectionKey(String collection, int type, String category) {
        return "collection:" + collection + ":" + viewKey(type, category);
    }

    /**
     * Growable long array in which only the first size slots are meaningful. values may have spare
     * capacity, so readers must stop at size.
     */
    static final class Offsets {
        long[] values = new long[1];
        int size;

        void add(long value) {
            // Capacity doubles, 1 to 2 to 4. Math.max(1, ...) lets this also grow the zero-length
            // arrays that readMap creates for empty lists.
            if (size == values.length) values = Arrays.copyOf(values, Math.max(1, size * 2));
            values[size++] = value;
        }
    }

    private static void add(Map<String, Offsets> map, String key, long offset) {
        Offsets offsets = map.get(key);
        if (offsets == null) map.put(key, offsets = new Offsets());
        offsets.add(offset);
    }

    /**
     * Rebuilds both search maps keyed by SearchText.key of the old key. Keys that normalize to the
     * same text merge, with their offsets appended in the old map order.
     */
    void normalizeSearch() {
        for (Map<String, Offsets> map : Arrays.asList(names, groups)) {
            LinkedHashMap<String, Offsets> compact = new LinkedHashMap<>();
            for (Map.Entry<String, Offsets> entry : map.entrySet())
                for (int i = 0; i < entry.getValue().size; i++)
                    add(compact, SearchText.key(entry.getKey()), entry.getValue().values[i]);
            // The map is refilled in place rather than replaced because the fields are final.
            map.clear();
            map.putAll(compact);
        }
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters.
     */
    private static void string(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String string(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Negative or over-1 MiB lengths are rejected before the buffer is allocated.
        if (length < 0 || length > 1_048_576) throw new IOException("Invalid index text");
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Skips the source's first four bytes and returns the next 32. A source shorter than 36 bytes
     * makes readFully throw EOFException.
     */
    private static byte[] binding(File source) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(source))) {
            in.readInt();
            byte[] value = new byte[32];
            in.readFully(value);
            return value;
        }
    }

    /**
     * Writes to target plus ".pending" and only then renames it onto target. The finally block
     * removes partial output after a failure; after a successful rename the temporary path no
     * longer exists.
     */
    void save(File target, File source) throws IOException {
        File temporary = new File(target.getPath() + ".pending");
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary), 65536))) {
                out.writeInt(MAGIC);
                // Source modification time and length are recorded so that load can detect a
                // changed source.
                out.writeLong(source.lastModified());
                out.writeLong(source.length());
                out.write(binding(source));
                // load reads back exactly four counts, so this layout relies on counts holding
                // four values.
                for (long value : overview.counts) out.writeLong(value);
                out.writeInt(overview.groups.size());
                for (Map.Entry<String, long[]> entry : overview.groups.entrySet()) {
                    string(out, entry.getKey());
                    for (long value : entry.getValue()) out.writeLong(value);
                }
                out.writeInt(overview.shelves.size());
                for (CatalogStore.Shelf shelf : overview.shelves) {
                    string(out, shelf.category);
                    out.writeInt(shelf.kind);
                    out.writeInt(shelf.items.size());
                    // Each item is four strings in the order name, group, url, logo. load passes
                    // them to the Entry constructor in that same order.
                    for (PlaylistParser.Entry item : shelf.items) {
                        string(out, item.name);
                        string(out, item.group);
                        string(out, item.url);
                        string(out, item.logo);
                    }
                }
                // This map order must match the readMap calls in load exactly, since the file
                // carries no map names.
                writeMap(out, views);
                writeMap(out, episodes);
                writeMap(out, variants);
                writeMap(out, urls);
                writeMap(out, names);
                writeMap(out, groups);
                out.writeInt(MAGIC);
            }
            if (!temporary.renameTo(target)) throw new IOException("Could not save catalog index");
        } finally {
            temporary.delete();
        }
    }

    private static void writeMap(DataOutputStream out, Map<String, Offsets> map) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<String, Offsets> entry : map.entrySet()) {
            string(out, entry.getKey());
            Offsets offsets = entry.getValue();
            out.writeInt(offsets.size);
            for (int i = 0; i < offsets.size; i++) out.writeLong(offsets.values[i]);
        }
    }

    /**
     * Every mismatch or malformed value ends in an IOException. An index object is returned only
     * after the whole file, including the trailing magic, has been read.
     */
    static CatalogIndex load(File file, File source) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536))) {
            // The checks short-circuit: magic first, then modification time, then length.
            if (in.readInt() != MAGIC || in.readLong() != source.lastModified() || in.readLong() != source.length())
                throw new IOException("Stale catalog index");
            byte[] sourceBinding = new byte[32];
            in.readFully(sourceBinding);
            if (!Arrays.equals(sourceBinding, binding(source)))
                throw new IOException("Different catalog source");
            CatalogIndex index = new CatalogIndex();
            for (int i = 0; i < 4; i++) index.overview.counts[i] = in.readLong();
            // The number of categories is capped at source.length()/16 and at least 1. For
            // example, a 1600-byte source allows 100 categories.
            int categories = count(in, Math.max(1, source.length() / 16));
            for (int i = 0; i < categories; i++) {
                String name = string(in);
                long[] counts = new long[4];
                for (int j = 0; j < 4; j++) counts[j] = in.readLong();
                index.overview.groups.put(name, counts);
            }
            // At most 12 shelves are allowed, matching Builder's limit of four per kind for kinds
            // 1 to 3. Each shelf holds at most 10 items.
            int shelves = count(in, 12);
            for (int i = 0; i < shelves; i++) {
                String category = string(in);
                int kind = in.readInt();
                if (kind < 1 || kind > 3) throw new IOException("Invalid shelf");
                CatalogStore.Shelf shelf = new CatalogStore.Shelf(category, kind);
                int items = count(in, 10);
                for (int j = 0; j < items; j++)
                    shelf.items.add(new PlaylistParser.Entry(string(in), string(in), string(in), string(in)));
                index.overview.shelves.add(shelf);
            }
            readMap(in, index.views, source.length());
            readMap(in, index.episodes, source.length());
            readMap(in, index.variants, source.length());
            readMap(in, index.urls, source.length());
            readMap(in, index.names, source.length());
            readMap(in, index.groups, source.length());
            // Requires the closing magic followed directly by end of stream, so trailing bytes are
            // also rejected.
            if (in.readInt() != MAGIC || in.read() != -1) throw new IOException("Incomplete catalog index");
            return index;
        }
    }

    /**
     * The bound is inclusive: a value equal to bound passes.
     */
    private static int count(DataInputStream in, long bound) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > bound) throw new IOException("Invalid catalog index size");
        return value;
    }

    private static void readMap(DataInputStream in, Map<String, Offsets> map, long sourceLength) throws IOException {
        // Keys per map are capped at sourceLength/8+4, and at least 4. For example, an 800-byte
        // source allows 104.
        int entries = count(in, Math.max(4, sourceLength / 8 + 4));
        for (int i = 0; i < entries; i++) {
            String key = string(in);
            // Offsets per key are capped at sourceLength/16, which is 0 for sources under 16
            // bytes.
            int size = count(in, sourceLength / 16);
            Offsets offsets = new Offsets();
            // Arrays are sized exactly, so size equals capacity until add grows them.
            offsets.values = new long[size];
            offsets.size = size;
            for (int j = 0; j < size; j++) {
                long offset = in.readLong();
                // Every offset must fall in [52, sourceLength).
                if (offset < 52 || offset >= sourceLength) throw new IOException("Invalid record offset");
                offsets.values[j] = offset;
            }
            map.put(key, offsets);
        }
    }

    /**
     * The sets record what has already been counted. series holds series keys seen anywhere, and
     * categorySeries holds group plus NUL plus series key. live and categoryLive do the same for
     * ChannelQuality keys, and collectionSeen holds collection view key plus NUL plus identity.
     * The first entry seen wins each slot.
     */
    static final class Builder {
        final CatalogIndex result = new CatalogIndex();
        final Set<String> series = new HashSet<>();
        final Set<String> categorySeries = new HashSet<>();
        final Set<String> live = new HashSet<>();
        final Set<String> categoryLive = new HashSet<>();
        final Set<String> collectionSeen = new HashSet<>();
        final Map<String, List<String>> memberships = new HashMap<>();
        final Map<String, String> searchGroups = new HashMap<>();
        /**
         * Caches the title key of the last episode title, so consecutive episodes of one title
         * compute SeriesEpisode.titleKey once.
         */
        String previousTitle = "";
        String previousTitleKey = "";
        final Map<String, CatalogStore.Shelf> shelves = new HashMap<>();
        final int[] shelfCounts = new int[4];

        /**
         * Records one entry located at offset. Every entry lands in urls, names and groups. Counts
         * and views skip repeated series and live renditions.
         */
        void accept(PlaylistParser.Entry item, long offset) {
            add(result.urls, item.url, offset);
            add(result.names, SearchText.key(item.name), offset);
            // SearchText.key is computed once per distinct raw group string.
            String group = searchGroups.get(item.group);
            if (group == null) searchGroups.put(item.group, group = SearchText.key(item.group));
            add(result.groups, group, offset);
            int kind = ContentKind.of(item);
            SeriesEpisode episode = kind == ContentKind.SERIES ? SeriesEpisode.of(item.name) : null;
            String seriesKey = null;
            if (episode != null) {
                if (!episode.title.equals(previousTitle)) {
                    previousTitle = episode.title;
                    previousTitleKey = SeriesEpisode.titleKey(episode);
                }
                seriesKey = previousTitleKey;
            }
            // belongs is true for non-series items, and for a series only on its first entry in
            // the whole catalog. inCategory is the same test applied per group.
            boolean belongs = kind != ContentKind.SERIES || series.add(seriesKey);
            boolean inCategory = kind != ContentKind.SERIES || categorySeries.add(item.group + '\0' + seriesKey);
            // For example, kind 2 in group "Drama" caches under "2:Drama".
            String membershipKey = kind + ":" + item.group;
            List<String> collections = memberships.get(membershipKey);
            // Collection membership, search facets and anime included, depends only on kind and
            // group, so it is computed once per pair. Live channels are also matched by name, so
            // they are decided per item and never cached.
            if (collections == null || kind == ContentKind.LIVE) {
                collections = new ArrayList<>();
                for (String[] keys : new String[][] {ContentCollection.KEYS, SearchFacet.KEYS, {"anime"}})
                    for (String collection : keys)
                        if (ContentCollection.matches(collection, item)) collections.add(collection);
                if (kind != ContentKind.LIVE) memberships.put(membershipKey, collections);
            }
            if (inCategory)
                for (String collection : collections) {
                    String identity = kind == ContentKind.SERIES ? "series:" + seriesKey : kind == ContentKind.LIVE ? "live:" + ChannelQuality.key(item) : "movie:" + offset;
                    // Each matching collection yields four keys: ALL and own kind, each with no
                    // category and with the item's group.
                    int[] types = {ContentKind.ALL, kind};
                    for (int type : types) {
                        String[] categories = {null, item.group};
                        for (String category : categories) {
                            String key = collectionKey(collection, type, category);
                            if (kind == ContentKind.MOVIE || collectionSeen.add(key + '\0' + identity)) add(result.views, key, offset);
                        }
                    }
                }
            // Index 0 holds the total and index kind holds the per-kind count.
            if (belongs) {
                result.overview.counts[0]++;
                result.overview.counts[kind]++;
                add(result.views, viewKey(ContentKind.ALL, null), offset);
            }
            if (inCategory) {
                long[] counts = result.overview.groups.get(item.group);
                if (counts == null) result.overview.groups.put(item.group, counts = new long[4]);
                counts[0]++;
                counts[kind]++;
                add(result.views, viewKey(ContentKind.ALL, item.group), offset);
                String key = kind + "|" + item.group;
                CatalogStore.Shelf shelf = shelves.get(key);
                // Only the first four groups per kind get a shelf, and each shelf keeps its first
                // ten items, matching the bounds load enforces.
                if (shelf == null && shelfCounts[kind] < 4) {
                    shelf = new CatalogStore.Shelf(item.group, kind);
                    shelves.put(key, shelf);
                    result.overview.shelves.add(shelf);
                    shelfCounts[kind]++;
                }
                if (shelf != null && shelf.items.size() < 10) shelf.items.add(item);
            }
            // variants gets every rendition's offset. The kind views get only the first rendition
            // globally and per group, and the return keeps live items out of the later kind views
            // and episodes.
            if (kind == ContentKind.LIVE) {
                String variant = ChannelQuality.key(item);
                add(result.variants, variant, offset);
                if (live.add(variant)) add(result.views, viewKey(kind, null), offset);
                if (categoryLive.add(item.group + '\0' + variant)) add(result.views, viewKey(kind, item.group), offset);
                return;
            }
            if (belongs) add(result.views, viewKey(kind, null), offset);
            if (inCategory) add(result.views, viewKey(kind, item.group), offset);
            // Every series entry, repeated or not, is recorded under its episode key.
            if (kind == ContentKind.SERIES) add(result.episodes, SeriesEpisode.key(item, episode), offset);
        }
    }
}
