/*
 * Imports playlist entries into a binary catalog file and serves paged, filtered reads from it. An
 * import streams entries from an Importer and stores only those whose URL the on-disk URL set
 * accepts. Each stored entry becomes four length-prefixed UTF-8 strings in a pending file, while a
 * CatalogIndex.Builder records its byte offset; the header counts are then patched, synced, and
 * the file is renamed over the catalog. Reads go through lookup(), which loads, upgrades or
 * rebuilds the in-memory CatalogIndex of offset lists. Page, collection, kids, favourite and
 * broadcast queries turn those offsets into seeks and record decodes. Results are kept in an LRU
 * page cache, a broadcast cache and on-disk offset index files tied to the catalog's modification
 * time and length, and each successful import clears or deletes all of them.
 */
package com.evsanix.app;

import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Keeps the imported playlist in one on-device catalog file with lookup indexes. */
public final class CatalogStore {
    /**
     * Number of entries per page; every paged query clamps its start so it is no later than the
     * first entry of the last page, e.g. 450 results give a last page starting at 400.
     */
    public static final int PAGE_SIZE = 200;

    /**
     * First int of the catalog file; header() and Records reject a file that does not begin with
     * it.
     */
    private static final int MAGIC = 0x42465939; // BFY9
    /**
     * First int of every filter and kids offset index file, checked by validIndex.
     */
    private static final int INDEX_MAGIC = 0x42464324;
    /**
     * Upper bound on one encoded string field, enforced when writing and when reading, so a
     * damaged length prefix is reported as an invalid catalog instead of driving a huge
     * allocation.
     */
    private static final int MAX_FIELD_BYTES = 1024 * 1024;
    /**
     * Capacity of the in-memory page cache before the least recently used page is evicted.
     */
    private static final int MAX_PAGES = 32;
    /**
     * Catalog header size: magic, 32-byte SHA-256 of the source, stored-record count, entries-read
     * count, so the first record starts at byte 52.
     */
    private static final int HEADER_BYTES = 4 + 32 + 8 + 8;
    /**
     * Index file header size: magic, catalog lastModified, catalog length, followed by one 8-byte
     * catalog offset per hit.
     */
    private static final int INDEX_HEADER = 4 + 8 + 8;

    private final File catalog;
    /**
     * Written during an import and renamed over the catalog only after the import succeeds.
     */
    private final File pending;
    private final File directory;
    /**
     * Access-ordered map, so get() refreshes an entry and removeEldestEntry drops the least
     * recently used page once more than 32 are held; keys are a filter hash plus ":" and the
     * requested offset, and the map is synchronized because the cached* readers use it outside the
     * store's synchronized methods.
     */
    private final Map<String, Page> pages = java.util.Collections.synchronizedMap(
            new LinkedHashMap<String, Page>(MAX_PAGES, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Page> eldest) {
                    return size() > MAX_PAGES;
                }
            });
    /**
     * Per-collection result of collectionCategories, cleared by a successful import.
     */
    private final Map<String, List<String>> collectionGroups = new java.util.HashMap<>();
    /**
     * Number of filter index files built by index(), read through indexBuildCount.
     */
    private int scans;
    /**
     * Number of times broadcastChannels had to read records from disk.
     */
    private int broadcastReads;
    /**
     * Number of times the kids candidate offset set was built.
     */
    private int kidsCandidateBuilds;
    /**
     * Number of full sequential scans lookup() made over the catalog.
     */
    private int lookupScans;
    /**
     * Broadcast channel lists keyed by broadcastKey; emptied as a whole once it reaches 256
     * entries before a new put.
     */
    private final ConcurrentHashMap<String, List<PlaylistParser.Entry>> broadcastCache =
            new ConcurrentHashMap<>();
    /**
     * Sorted catalog offsets of records whose name or group index key passes
     * ChildContentPolicy.allows; built once and reused for every kids index until an import resets
     * it to null.
     */
    private java.util.SortedSet<Long> kidsCandidates;
    /**
     * In-memory index; null until lookup() or an import sets it.
     */
    private CatalogIndex lookup;

    /**
     * Only creates the directory when it is missing; the catalog files are just paths here and
     * nothing is read until a query or import.
     */
    public CatalogStore(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Não foi possível criar o catálogo no aparelho.");
        }
        catalog = new File(directory, "catalog.dat");
        pending = new File(directory, "catalog.pending");
        this.directory = directory;
    }

    /**
     * Package-private counter reads; this one and the next two expose broadcastReads,
     * kidsCandidateBuilds and lookupScans.
     */
    int broadcastReadCount() { return broadcastReads; }

    int kidsCandidateBuildCount() { return kidsCandidateBuilds; }

    int lookupBuildCount() { return lookupScans; }

    /**
     * Returns the cached index, or loads the saved v31 file and adds any missing search-facet or
     * broadcast views, re-saving after each. Any IOException in that block, including from those
     * steps, falls back to the v30 and then v29 files, which are upgraded with anime, facet and
     * broadcast views and saved as v31. If every file fails, it scans all records once.
     * Synchronized so concurrent callers build the index only once.
     */
    private synchronized CatalogIndex lookup() throws IOException {
        if (lookup != null) return lookup;
        File saved = new File(directory, "catalog-v31.lookup");
        try {
            lookup = CatalogIndex.load(saved, catalog);
            // Empty Offsets under marker keys record that a view family was already built, so a
            // reload skips the extra pass.
            if (!lookup.views.containsKey("search-facets-ready")) {
                indexSearchFacets(lookup);
                lookup.save(saved, catalog);
            }
            if (!lookup.views.containsKey("broadcast-ready")) {
                indexBroadcasts(lookup);
                lookup.save(saved, catalog);
            }
            return lookup;
        } catch (IOException missing) {
            // The try is the loop body: a failure at any step resets lookup to null and moves to
            // the next older file name.
            for (String name : new String[] {"catalog-v30.lookup", "catalog-v29.lookup"}) try {
                lookup = CatalogIndex.load(new File(directory, name), catalog);
                // Only the v29 file gets normalizeSearch before the other views are added.
                if (name.contains("v29")) lookup.normalizeSearch();
                indexAnime(lookup);
                indexSearchFacets(lookup);
                indexBroadcasts(lookup);
                lookup.save(saved, catalog);
                return lookup;
            } catch (IOException legacy) {
                lookup = null;
            }
        }
        CatalogIndex.Builder builder = new CatalogIndex.Builder();
        // Counted before the scan, so an interrupted or failing scan still counts.
        lookupScans++;
        try (Records records = new Records(catalog)) {
            for (long index = 0; index < records.count; index++) {
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
                // Captured before next(), which advances position past the record's four fields.
                long offset = records.position;
                builder.accept(records.next(), offset);
            }
        }
        // Broadcast views need record names, so they are added from the finished builder result.
        indexBroadcasts(builder.result);
        lookup = builder.result;
        // A failed save leaves the index usable in memory; later loads simply fall back again.
        try { lookup.save(saved, catalog); } catch (IOException ignored) {}
        return lookup;
    }

    /**
     * Collects offsets from group keys matching any SearchFacet key and name keys matching
     * "search-sports", rereads just those records through a scratch Builder, and copies only its
     * "collection:search-" views into the given index. The TreeSet removes offsets reached through
     * several keys and makes the seeks run forward through the file.
     */
    private void indexSearchFacets(CatalogIndex index) throws IOException {
        java.util.SortedSet<Long> offsets = new java.util.TreeSet<>();
        for (Map.Entry<String, CatalogIndex.Offsets> item : index.groups.entrySet())
            for (String key : SearchFacet.KEYS)
                if (SearchFacet.category(key, item.getKey())) {
                    for (int position = 0; position < item.getValue().size; position++) offsets.add(item.getValue().values[position]);
                }
        for (Map.Entry<String, CatalogIndex.Offsets> item : index.names.entrySet())
            if (SearchFacet.category("search-sports", item.getKey()))
                for (int position = 0; position < item.getValue().size; position++) offsets.add(item.getValue().values[position]);
        // Scratch builder; only its views are used, the rest of its result is discarded.
        CatalogIndex.Builder builder = new CatalogIndex.Builder();
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(catalog, "r")) {
            for (long offset : offsets) {
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
                file.seek(offset);
                builder.accept(entry(file), offset);
            }
        }
        for (Map.Entry<String, CatalogIndex.Offsets> item : builder.result.views.entrySet())
            if (item.getKey().startsWith("collection:search-")) index.views.put(item.getKey(), item.getValue());
        // Marker tells lookup() not to rebuild facet views on the next load.
        index.views.put("search-facets-ready", new CatalogIndex.Offsets());
    }

    /**
     * Same reread pattern as indexSearchFacets, over name and group keys accepted by
     * AnimeFilter.metadata, copying only "collection:anime:" views. It sets no marker, so it runs
     * only on the legacy-file upgrade path.
     */
    private void indexAnime(CatalogIndex index) throws IOException {
        java.util.SortedSet<Long> offsets = new java.util.TreeSet<>();
        for (java.util.Map<String, CatalogIndex.Offsets> groups : java.util.Arrays.asList(index.names, index.groups))
            for (Map.Entry<String, CatalogIndex.Offsets> item : groups.entrySet())
                if (AnimeFilter.metadata(item.getKey()))
                    for (int position = 0; position < item.getValue().size; position++)
                        offsets.add(item.getValue().values[position]);
        CatalogIndex.Builder builder = new CatalogIndex.Builder();
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(catalog, "r")) {
            for (long offset : offsets) {
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
                file.seek(offset);
                builder.accept(entry(file), offset);
            }
        }
        for (Map.Entry<String, CatalogIndex.Offsets> item : builder.result.views.entrySet())
            if (item.getKey().startsWith("collection:anime:"))
                index.views.put(item.getKey(), item.getValue());
    }

    int indexBuildCount() { return scans; }

    /**
     * 32-byte SHA-256 of the source string, matching the header slot; SHA-256 is required on every
     * Java platform, so the missing-algorithm case is treated as impossible.
     */
    private static byte[] sourceKey(String source) {
        try {
            byte[] input = source.getBytes(StandardCharsets.UTF_8);
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException failure) {
            throw new AssertionError(failure);
        }
    }

    /**
     * Checks the magic, skips the source hash and returns the stored-record count, leaving the
     * file positioned at the entries-read count.
     */
    private static long header(RandomAccessFile file) throws IOException {
        if (file.readInt() != MAGIC) {
            throw new IOException("Catálogo salvo inválido. Conecte novamente.");
        }
        file.skipBytes(32);
        long count = file.readLong();
        // A zero count cannot come from a finished import, which fails when nothing was written.
        if (count <= 0) throw new IOException("Catálogo salvo vazio. Conecte novamente.");
        return count;
    }

    /**
     * True only when the file exists, starts with MAGIC, stores the hash of this exact source and
     * has a positive record count; a short or unreadable file gives false instead of an exception.
     */
    public boolean hasSource(String source) {
        if (!catalog.isFile()) return false;
        try (RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
            if (file.readInt() != MAGIC) return false;
            byte[] stored = new byte[32];
            file.readFully(stored);
            return Arrays.equals(stored, sourceKey(source)) && file.readLong() > 0;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns the second header long, the number of entries read including ones whose URL was not
     * stored; e.g. 1200 read with 50 rejected gives 1200 here while the header's first count is
     * 1150.
     */
    public long receivedCount() throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
            header(file);
            return file.readLong();
        }
    }

    /**
     * The public overloads below all funnel into the five-argument importCatalog, filling unused
     * callbacks with no-ops and the expected total with 0.
     */
    public long importCatalog(String source, Importer importer) throws IOException {
        return importCatalog(source, importer, (received, expected) -> {});
    }

    public long importCatalogWithCounts(String source, Importer importer,
            CountsProgress progress) throws IOException {
        return importCatalog(source, importer, (received, expected) -> {}, progress);
    }

    public long importCatalogWithCounts(String source, Importer importer,
            CountsProgress progress, ExpectedTotal expectedTotal) throws IOException {
        return importCatalog(source, importer, (received, expected) -> {}, progress, expectedTotal);
    }

    public long importCatalog(String source, Importer importer, Progress progress)
            throws IOException {
        return importCatalog(source, importer, progress, counts -> {});
    }

    private long importCatalog(String source, Importer importer, Progress progress,
            CountsProgress countsProgress) throws IOException {
        return importCatalog(source, importer, progress, countsProgress, () -> 0L);
    }

    /**
     * Streams entries into the pending file, patches the header counts, syncs and renames it over
     * the catalog. After that it swaps in the builder's index and clears every cache built from
     * the old file. The counters are one-element arrays so the entry lambda can update them.
     */
    private long importCatalog(String source, Importer importer, Progress progress,
            CountsProgress countsProgress, ExpectedTotal expectedTotal) throws IOException {
        long[] written = {0};
        long[] read = {0};
        boolean complete = false;
        CatalogIndex.Builder builder = new CatalogIndex.Builder();
        try {
            // The URL set decides which entries are stored: an entry is written only when urls.add
            // returns true.
            try (DiskUrlSet urls = new DiskUrlSet(new File(pending.getPath() + ".urls"));
                 CountingOutput counting = new CountingOutput(new BufferedOutputStream(
                         new FileOutputStream(pending), 65536));
                 DataOutputStream output = new DataOutputStream(counting)) {
                // Header laid out as HEADER_BYTES describes; the two zero longs are placeholders
                // patched at byte 36 after the loop.
                output.writeInt(MAGIC);
                output.write(sourceKey(source));
                output.writeLong(0);
                output.writeLong(0);
                // The importer's returned count is checked against read[0] below.
                long count = importer.read(entry -> {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    read[0]++;
                    if (urls.add(entry.url)) {
                        // Recorded before the four fields are written, so the offset points at the
                        // record's first length prefix.
                        builder.accept(entry, counting.size);
                        writeString(output, entry.name);
                        writeString(output, entry.group);
                        writeString(output, entry.url);
                        writeString(output, entry.logo);
                        written[0]++;
                    }
                    // Progress fires every 1000 entries read, e.g. at 1000 and 2000; the update
                    // after the loop reports the remainder.
                    if (read[0] % 1000 == 0) {
                        progress.update(read[0], written[0]);
                        countsProgress.update(new ImportCounts(
                                builder.result.overview.counts, read[0], expectedTotal.get()));
                    }
                });
                progress.update(read[0], written[0]);
                countsProgress.update(new ImportCounts(
                        builder.result.overview.counts, read[0], expectedTotal.get()));
                // Rejects an importer whose count disagrees with the entries it delivered, and an
                // import that stored nothing; the finally block then deletes the pending file.
                if (count != read[0] || written[0] == 0) {
                    throw new IOException("A importação do catálogo não foi concluída.");
                }
            }
            // Reopened after the streams closed and flushed; byte 36 is just past the 4-byte magic
            // and 32-byte hash, and the sync makes the counts durable before the rename.
            try (RandomAccessFile file = new RandomAccessFile(pending, "rw")) {
                file.seek(36);
                file.writeLong(written[0]);
                file.writeLong(read[0]);
                file.getFD().sync();
            }
            if (!pending.renameTo(catalog)) {
                throw new IOException("Não foi possível salvar o catálogo. Confira o espaço livre do aparelho.");
            }
            complete = true;
        } finally {
            // Any failure, including interruption, removes the partial pending file.
            if (!complete) pending.delete();
        }
        // Cached pages, broadcast lists and categories hold entries and offsets of the replaced
        // file, so all are dropped.
        pages.clear();
        broadcastCache.clear();
        collectionGroups.clear();
        kidsCandidates = null;
        // The builder's index matches the new file, so no rescan is needed; the old saved index is
        // deleted first so a failed save does not leave it behind.
        lookup = builder.result;
        indexBroadcasts(lookup);
        new File(directory, "catalog-v31.lookup").delete();
        try { lookup.save(new File(directory, "catalog-v31.lookup"), catalog); }
        catch (IOException ignored) {}
        // Removes on-disk filter, kids and match index files, current and older prefixes, built
        // for earlier catalogs.
        File[] cached = directory.listFiles((folder, name) ->
                name.startsWith("filter-v25-") || name.startsWith("filter-v24-")
                        || name.startsWith("filter-v23-") || name.startsWith("kids-v5-")
                        || name.startsWith("kids-v3-") || name.equals("matches.idx"));
        if (cached != null) for (File stale : cached) stale.delete();
        // The returned value is the number of stored records, not entries read.
        return written[0];
    }

    /**
     * Length-prefixed UTF-8 field; an oversized value throws, which aborts an import and, through
     * filterKey, a page request.
     */
    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_FIELD_BYTES) {
            throw new IOException("Um campo da playlist excedeu o tamanho suportado.");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readString(RandomAccessFile file) throws IOException {
        int length = file.readInt();
        // Negative or oversized lengths mean a damaged file and are rejected before allocation.
        if (length < 0 || length > MAX_FIELD_BYTES) {
            throw new IOException("Catálogo salvo inválido. Conecte novamente.");
        }
        byte[] bytes = new byte[length];
        file.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Java evaluates the arguments left to right, so the fields are read in the order they were
     * written: name, group, url, logo.
     */
    private static PlaylistParser.Entry entry(RandomAccessFile file) throws IOException {
        return new PlaylistParser.Entry(readString(file), readString(file), readString(file),
                readString(file));
    }

    /**
     * May trigger the full load or rebuild in lookup().
     */
    public Overview overview() throws IOException {
        return lookup().overview;
    }

    /** Loads the first pages shown on the home screen into the page cache. */
    public void warmHomePages() throws IOException {
        // Kinds 1 to 3 use the same indices as ImportCounts: movies, series, channels.
        for (int kind : new int[] {1, 2, 3}) page("", null, null, 0, kind);
        for (String key : SearchFacet.KEYS) collectionPage(key, "", null, null, 0, 0);
        page("", null, null, 0, 0);
        collectionPage("anime", "", null, null, 0, 0);
        for (String collection : ContentCollection.KEYS) {
            collectionCategories(collection);
            // Football pages are warmed only for kind 3, the channel kind channelPage uses; other
            // collections get kinds 0 to 2.
            int[] kinds = collection.equals("football") ? new int[] {3} : new int[] {0, 1, 2};
            for (int kind : kinds) collectionPage(collection, "", null, null, 0, kind);
        }
    }

    /** Samples movies and series from the seed's group and from the whole catalog. */
    public List<PlaylistParser.Entry> recommendationCandidates(PlaylistParser.Entry seed)
            throws IOException {
        // Within each kind 1 and 2, the seed's group is read first, taking up to its first 200
        // entries in view order, then the whole kind view is sampled.
        List<PlaylistParser.Entry> result = new ArrayList<>();
        CatalogIndex index = lookup();
        try (RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
            for (int kind : new int[] {1, 2})
                for (String group : new String[] {seed.group, null}) {
                    CatalogIndex.Offsets offsets = index.views.get(CatalogIndex.viewKey(kind, group));
                    if (offsets == null) continue;
                    // Up to 400 samples across the whole view, up to 200 from the seed's group.
                    int samples = Math.min(offsets.size, group == null ? 400 : 200);
                    for (int position = 0; position < samples; position++) {
                        if (Thread.currentThread().isInterrupted())
                            throw new java.io.InterruptedIOException();
                        // Spreads whole-view samples evenly: with 1000 offsets and 400 samples,
                        // positions 0, 1, 2, 3 read indices 0, 2, 5, 7; the long cast keeps
                        // position * size from overflowing int.
                        int offsetIndex = group == null
                                ? (int) ((long) position * offsets.size / samples)
                                : position;
                        file.seek(offsets.values[offsetIndex]);
                        result.add(entry(file));
                    }
                }
        }
        return result;
    }

    public List<String> categories() throws IOException {
        // TreeSet gives group names in natural String order without duplicates.
        return new ArrayList<>(new TreeSet<>(lookup().overview.groups.keySet()));
    }

    public Page channelPage(String query, String category, Set<String> matchingUrls, long offset)
            throws IOException {
        // Kind 3 is the channel kind.
        return page(query, category, matchingUrls, offset, 3);
    }

    /**
     * Finds the current entry in its group's live view by URL or shared ChannelQuality key, then
     * steps with wrap-around; e.g. 5 channels, current at 4, step 1 returns index 0. If no match
     * is found, position stays -1, so step 1 returns the first channel.
     */
    public PlaylistParser.Entry adjacentChannel(PlaylistParser.Entry current, int step)
            throws IOException {
        CatalogIndex.Offsets offsets = lookup().views.get(CatalogIndex.viewKey(ContentKind.LIVE, current.group));
        // Returns null when the group has no live view or it is empty.
        if (offsets == null || offsets.size == 0) return null;
        try (RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
            String identity = ChannelQuality.key(current);
            int position = -1;
            for (int index = 0; index < offsets.size; index++) {
                file.seek(offsets.values[index]);
                PlaylistParser.Entry candidate = entry(file);
                if (candidate.url.equals(current.url)
                        || ChannelQuality.key(candidate).equals(identity)) {
                    position = index;
                    break;
                }
            }
            int target = Math.floorMod(position + step, offsets.size);
            file.seek(offsets.values[target]);
            return entry(file);
        }
    }

    public List<PlaylistParser.Entry> channelVariants(PlaylistParser.Entry selected)
            throws IOException {
        // Reads every record filed under the selected entry's variant key, in index order.
        List<PlaylistParser.Entry> result = records(lookup().variants.get(
                ChannelQuality.key(selected)));
        List<String> order = java.util.Arrays.asList("SD", "HD", "FHD", "4K", "H264", "H265", "Original");
        // Labels missing from the list get indexOf -1 and sort first; Collections.sort is stable,
        // so equal labels keep their index order.
        Collections.sort(result, (left, right) -> Integer.compare(
                order.indexOf(ChannelQuality.label(left.name)),
                order.indexOf(ChannelQuality.label(right.name))));
        return result;
    }

    public List<PlaylistParser.Entry> seriesEpisodes(PlaylistParser.Entry selected)
            throws IOException {
        return sortEpisodes(records(lookup().episodes.get(
                SeriesEpisode.key(selected))));
    }

    /** Sorts in place by season, then by episode; ProviderInfo.episodes shares it. */
    static List<PlaylistParser.Entry> sortEpisodes(List<PlaylistParser.Entry> result) {
        Collections.sort(result, (left, right) -> {
            SeriesEpisode a = SeriesEpisode.of(left.name);
            SeriesEpisode b = SeriesEpisode.of(right.name);
            int season = Integer.compare(a.season, b.season);
            return season != 0 ? season : Integer.compare(a.episode, b.episode);
        });
        return result;
    }

    /**
     * Null offsets give an empty mutable list; otherwise records come back in the order the
     * offsets are stored.
     */
    private List<PlaylistParser.Entry> records(CatalogIndex.Offsets offsets) throws IOException {
        List<PlaylistParser.Entry> result = new ArrayList<>();
        if (offsets == null) return result;
        try (RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
            for (int index = 0; index < offsets.size; index++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new java.io.InterruptedIOException();
                }
                file.seek(offsets.values[index]);
                result.add(entry(file));
            }
        }
        return result;
    }

    public Page page(String filter, String group, Set<String> matchingUrls, long offset)
            throws IOException {
        // Kind 0, no collection.
        return page(filter, group, matchingUrls, offset, 0);
    }

    /**
     * No disk access: builds the same key collectionPage uses with no collection, so it hits only
     * a page already loaded for this exact requested offset.
     */
    public Page cachedPage(String filter, String group, Set<String> matchingUrls, long offset,
            int kind) {
        String scope = filterKey(filter, group, matchingUrls, kind);
        return pages.get(scope + ":" + offset);
    }

    /**
     * Keeps groups in the overview's insertion order that have a non-empty collection view for
     * kind 0; the unmodifiable list is cached until the next import.
     */
    public List<String> collectionCategories(String collection) throws IOException {
        List<String> cached = collectionGroups.get(collection);
        if (cached != null) return cached;
        List<String> result = new ArrayList<>();
        CatalogIndex index = lookup();
        for (String group : index.overview.groups.keySet()) {
            CatalogIndex.Offsets offsets = index.views.get(
                    CatalogIndex.collectionKey(collection, 0, group));
            if (offsets != null && offsets.size > 0) result.add(group);
        }
        List<String> unmodifiable = java.util.Collections.unmodifiableList(result);
        collectionGroups.put(collection, unmodifiable);
        return unmodifiable;
    }

    /**
     * Key matches kidsPage, which prefixes the scope with "kids-v5-".
     */
    public Page cachedKidsPage(String collection, String filter, String group,
            Set<String> matchingUrls, long offset, int kind) {
        return pages.get("kids-v5-" + filterKey(filter, group, matchingUrls,
                kind, collection) + ":" + offset);
    }

    /**
     * Key matches collectionPage for the same arguments.
     */
    public Page cachedCollectionPage(String collection, String filter, String group,
            Set<String> matchingUrls, long offset, int kind) {
        return pages.get(filterKey(filter, group, matchingUrls, kind, collection) + ":" + offset);
    }

    private static String filterKey(String filter, String group, Set<String> matchingUrls,
            int kind) {
        return filterKey(filter, group, matchingUrls, kind, null);
    }

    /**
     * Hashes every query parameter into a 64-character hex key, used both for page-cache keys and
     * index file names. Booleans mark null group and null URL set apart from empty ones, and URLs
     * are written in sorted order so equal sets hash alike. A collection adds a marker string, so
     * a collection query never shares a key with a plain one.
     */
    private static String filterKey(String filter, String group, Set<String> matchingUrls,
            int kind, String collection) {
        try {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(encoded);
            if (collection != null) {
                writeString(output, "collection-v34");
                writeString(output, collection);
            }
            output.writeInt(kind);
            writeString(output, SearchText.key(filter));
            output.writeBoolean(group != null);
            if (group != null) writeString(output, group);
            output.writeBoolean(matchingUrls != null);
            if (matchingUrls != null) {
                for (String url : new TreeSet<>(matchingUrls)) writeString(output, url);
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded.toByteArray());
            StringBuilder result = new StringBuilder();
            for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x",
                    value & 0xff));
            return result.toString();
        } catch (IOException | NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * An index file is accepted only if its size is the header plus whole 8-byte offsets and its
     * header names the current catalog's lastModified and length, so an index built for a replaced
     * catalog is rebuilt.
     */
    private boolean validIndex(File file) {
        if (!file.isFile() || file.length() < INDEX_HEADER
                || (file.length() - INDEX_HEADER) % 8 != 0) return false;
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            return input.readInt() == INDEX_MAGIC
                    && input.readLong() == catalog.lastModified()
                    && input.readLong() == catalog.length();
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Rounds the position down to its page start, e.g. 437 becomes 400, and returns the 25-entry
     * slice only if that page is already cached, else null.
     */
    public Page cachedAnimeWindow(long position, boolean kids) {
        long offset = Math.max(0, position) / PAGE_SIZE * PAGE_SIZE;
        Page page = kids ? cachedKidsPage("anime", "", null, null, offset, 0)
                : cachedCollectionPage("anime", "", null, null, offset, 0);
        return page == null ? null : animeSlice(page, position);
    }

    /**
     * Same rounding as cachedAnimeWindow, but loads the page if needed.
     */
    public Page animeWindow(long position, boolean kids) throws IOException {
        long offset = Math.max(0, position) / PAGE_SIZE * PAGE_SIZE;
        Page page = kids ? kidsPage("anime", "", null, null, offset, 0)
                : collectionPage("anime", "", null, null, offset, 0);
        return animeSlice(page, position);
    }

    /**
     * Slices up to 25 entries starting at position within the page; e.g. page offset 400, position
     * 437 and 200 entries give entries 37 to 61 and offset 437. A position past the page's entries
     * yields an empty slice at the page end.
     */
    private static Page animeSlice(Page page, long position) {
        int first = (int) Math.min(Math.max(0, position - page.offset), page.entries.size());
        return new Page(java.util.Collections.unmodifiableList(new ArrayList<>(
                page.entries.subList(first, Math.min(first + 25, page.entries.size())))),
                page.total, page.offset + first);
    }

    /**
     * The no-collection form of collectionPage.
     */
    public Page page(String filter, String group, Set<String> matchingUrls,
            long offset, int kind) throws IOException {
        return collectionPage(null, filter, group, matchingUrls, offset, kind);
    }

    /**
     * Serves one page from the cache or from one of three sources: favourite URLs, an on-disk
     * filter index, or a view of the in-memory index. The cache key uses the requested offset, but
     * the page start is clamped to the last page, e.g. 450 results and offset 600 give start 400.
     * An offset that is not a page boundary passes through unchanged if it is in range.
     */
    public synchronized Page collectionPage(String collection, String filter, String group,
            Set<String> matchingUrls, long offset, int kind) throws IOException {
        if (offset < 0) throw new IllegalArgumentException("Página inválida.");
        String scope = filterKey(filter, group, matchingUrls, kind, collection);
        String key = scope + ":" + offset;
        Page cached = pages.get(key);
        if (cached != null) return cached;
        // URL-restricted queries are computed in memory and never write an index file.
        if (matchingUrls != null) {
            Page page = favoritePage(collection, filter, group, matchingUrls, offset, kind);
            pages.put(key, page);
            return page;
        }
        if (!filter.isEmpty()) {
            // Index file named after the query hash; it is built only when missing or stale, and
            // the hit count comes from its length.
            File matches = new File(directory, "filter-v25-" + scope + ".idx");
            if (!validIndex(matches)) index(matches, SearchText.key(filter),
                    group, matchingUrls, kind, collection);
            long hits = (matches.length() - INDEX_HEADER) / 8;
            long start = hits == 0 ? 0 : Math.min(offset, (hits - 1) / PAGE_SIZE * PAGE_SIZE);
            List<PlaylistParser.Entry> entries = new ArrayList<>(PAGE_SIZE);
            try (RandomAccessFile offsets = new RandomAccessFile(matches, "r");
                 RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
                offsets.seek(INDEX_HEADER + start * 8);
                for (long index = start; index < Math.min(hits, start + PAGE_SIZE); index++) {
                    if (Thread.currentThread().isInterrupted())
                        throw new java.io.InterruptedIOException();
                    file.seek(offsets.readLong());
                    entries.add(entry(file));
                }
            }
            // Marks the file as recently used, since pruneIndexes deletes the oldest-modified
            // files first.
            matches.setLastModified(System.currentTimeMillis());
            Page page = new Page(java.util.Collections.unmodifiableList(entries), hits, start);
            pages.put(key, page);
            pruneIndexes();
            return page;
        }
        // Unfiltered queries read straight from a prebuilt view; a missing view means zero
        // results.
        CatalogIndex.Offsets selected = lookup().views.get(collection == null
                ? CatalogIndex.viewKey(kind, group)
                : CatalogIndex.collectionKey(collection, kind, group));
        long total = selected == null ? 0 : selected.size;
        long start = total == 0 ? 0 : Math.min(offset, (total - 1) / PAGE_SIZE * PAGE_SIZE);
        List<PlaylistParser.Entry> entries = new ArrayList<>(PAGE_SIZE);
        if (total > 0) try (RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
            for (long index = start; index < Math.min(total, start + PAGE_SIZE); index++) {
                if (Thread.currentThread().isInterrupted())
                    throw new java.io.InterruptedIOException();
                // View offsets are stored in an int-indexed array, so the long index is narrowed
                // here.
                file.seek(selected.values[(int) index]);
                entries.add(entry(file));
            }
        }
        Page page = new Page(java.util.Collections.unmodifiableList(entries), total, start);
        pages.put(key, page);
        return page;
    }

    /**
     * Gathers every catalog offset stored for the given URLs, in file order without repeats, and
     * rereads each. It keeps records that match collection, kind, the normalized query in name or
     * group, and group. Series are collapsed by title key, and live entries by channel key when
     * the requested kind is live or a collection is set; the first occurrence wins. The caller
     * caches the result.
     */
    private Page favoritePage(String collection, String filter, String group,
            Set<String> urls, long offset, int kind) throws IOException {
        // An empty URL set short-circuits to an empty page without loading the index.
        if (urls.isEmpty()) return new Page(java.util.Collections.emptyList(), 0, 0);
        CatalogIndex index = lookup();
        java.util.SortedSet<Long> matches = new java.util.TreeSet<>();
        for (String url : urls) {
            CatalogIndex.Offsets offsets = index.urls.get(url);
            if (offsets != null) for (int i = 0; i < offsets.size; i++) matches.add(offsets.values[i]);
        }
        String query = SearchText.key(filter);
        List<PlaylistParser.Entry> selected = new ArrayList<>();
        java.util.Set<String> seenLogicalItems = new java.util.HashSet<>();
        try (RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
            for (long rawOffset : matches) {
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
                file.seek(rawOffset);
                PlaylistParser.Entry entry = entry(file);
                int type = ContentKind.of(entry);
                boolean queryMatch = SearchText.key(entry.name).contains(query)
                        || SearchText.key(entry.group).contains(query);
                if (ContentCollection.matches(collection, entry)
                        && (kind == ContentKind.ALL || type == kind)
                        && queryMatch
                        && (group == null || group.equals(entry.group))) {
                    String logicalId = type == ContentKind.SERIES
                            ? "series:" + SeriesEpisode.titleKey(entry)
                            : (kind == ContentKind.LIVE
                                    || (collection != null && type == ContentKind.LIVE))
                                    ? "live:" + ChannelQuality.key(entry)
                                    : null;
                    if (logicalId == null || seenLogicalItems.add(logicalId)) selected.add(entry);
                }
            }
        }
        long total = selected.size();
        // Same last-page clamp as collectionPage, applied to the in-memory result list.
        long start = total == 0 ? 0 : Math.min(offset, (total - 1) / PAGE_SIZE * PAGE_SIZE);
        int from = (int) start;
        int to = (int) Math.min(total, start + PAGE_SIZE);
        return new Page(java.util.Collections.unmodifiableList(new ArrayList<>(selected.subList(from, to))), total, start);
    }

    /**
     * Deletes filter index files oldest-modified first until at most 64 remain and their total is
     * at most 32 MiB; e.g. 70 small files lose their 6 oldest.
     */
    private void pruneIndexes() {
        File[] files = directory.listFiles((folder, name) ->
                name.startsWith("filter-v25-") && name.endsWith(".idx"));
        if (files == null) return;
        Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
        long bytes = 0;
        for (File file : files) bytes += file.length();
        int remaining = files.length;
        for (File file : files) {
            if (remaining <= 64 && bytes <= 32L * 1024 * 1024) return;
            bytes -= file.length();
            remaining--;
            file.delete();
        }
    }

    /**
     * Filters the game's broadcast channels by group and URL set and pages them with the same
     * clamp; these pages are not stored in the page cache.
     */
    public Page broadcastPage(String game, String group, Set<String> matchingUrls, long offset)
            throws IOException {
        List<PlaylistParser.Entry> result = new ArrayList<>();
        for (PlaylistParser.Entry entry : broadcastChannels(game)) {
            if ((group == null || group.equals(entry.group))
                    && (matchingUrls == null || matchingUrls.contains(entry.url))) {
                result.add(entry);
            }
        }
        long total = result.size();
        long start = total == 0 ? 0 : Math.min(offset, (total - 1) / PAGE_SIZE * PAGE_SIZE);
        return new Page(result.subList((int) start, (int) Math.min(total, start + PAGE_SIZE)),
                total, start);
    }

    /**
     * Builds, once per query scope and catalog, an offset index file of child-allowed records and
     * pages through it. The shared candidate set comes from name and group keys allowed by
     * ChildContentPolicy. Each candidate is then rechecked on its name plus group, kind, group,
     * URL set, collection and query. The query must appear in the name, or in the group when the
     * requested kind is live. Series collapse by title key, live channels by channel key, and
     * anything else by URL.
     */
    public synchronized Page kidsPage(String collection, String filter, String group, Set<String> matchingUrls,
            long offset, int kind) throws IOException {
        if (offset < 0) throw new IllegalArgumentException("Página inválida");
        String scope = "kids-v5-" + filterKey(filter, group, matchingUrls, kind, collection);
        String key = scope + ":" + offset;
        Page cached = pages.get(key);
        if (cached != null) return cached;
        File candidates = new File(directory, scope + ".idx");
        if (!validIndex(candidates)) {
            // The candidate set does not depend on the query, so every kids index shares one
            // build.
            if (kidsCandidates == null) {
                CatalogIndex index = lookup();
                java.util.SortedSet<Long> offsets = new java.util.TreeSet<>();
                for (java.util.Map<String, CatalogIndex.Offsets> groups : java.util.Arrays.asList(
                        index.names, index.groups))
                    for (Map.Entry<String, CatalogIndex.Offsets> item : groups.entrySet()) {
                        if (Thread.currentThread().isInterrupted())
                            throw new java.io.InterruptedIOException();
                        if (!ChildContentPolicy.allows(item.getKey())) continue;
                        CatalogIndex.Offsets values = item.getValue();
                        for (int position = 0; position < values.size; position++)
                            offsets.add(values.values[position]);
                    }
                kidsCandidates = offsets;
                kidsCandidateBuilds++;
            }
            // Written under a pending name and renamed into place, so a partial file is never
            // accepted as the index.
            File pendingIndex = new File(candidates.getPath() + ".pending");
            java.util.Set<String> seen = new java.util.HashSet<>();
            String query = SearchText.key(filter);
            try {
                try (RandomAccessFile file = new RandomAccessFile(catalog, "r");
                     DataOutputStream output = new DataOutputStream(
                             new BufferedOutputStream(new FileOutputStream(pendingIndex)))) {
                    // Header ties the file to the current catalog for validIndex.
                    output.writeInt(INDEX_MAGIC);
                    output.writeLong(catalog.lastModified());
                    output.writeLong(catalog.length());
                    for (long position : kidsCandidates) {
                        if (Thread.currentThread().isInterrupted())
                            throw new java.io.InterruptedIOException();
                        file.seek(position);
                        PlaylistParser.Entry entry = entry(file);
                        int type = ContentKind.of(entry);
                        if (!ChildContentPolicy.allows(entry.name + " " + entry.group)
                                || (kind != ContentKind.ALL && kind != type)
                                || (group != null && !group.equals(entry.group))
                                || (matchingUrls != null && !matchingUrls.contains(entry.url))
                                || !ContentCollection.matches(collection, entry)) continue;
                        if (!SearchText.key(entry.name).contains(query)
                                && (kind != ContentKind.LIVE
                                        || !SearchText.key(entry.group).contains(query)))
                            continue;
                        String identity = type == ContentKind.SERIES
                                ? "series:" + SeriesEpisode.titleKey(entry)
                                : type == ContentKind.LIVE
                                ? "live:" + ChannelQuality.key(entry) : entry.url;
                        // Only the first record of each identity is written.
                        if (seen.add(identity)) output.writeLong(position);
                    }
                }
                if (!pendingIndex.renameTo(candidates)) {
                    throw new IOException("Não foi possível preparar o perfil infantil");
                }
            } finally {
                // Runs even after a successful rename, when the pending path no longer exists.
                pendingIndex.delete();
            }
        }
        // The page is read from the index file just built or validated.
        long hits = (candidates.length() - INDEX_HEADER) / 8;
        long start = hits == 0 ? 0 : Math.min(offset, (hits - 1) / PAGE_SIZE * PAGE_SIZE);
        List<PlaylistParser.Entry> entries = new ArrayList<>();
        try (RandomAccessFile offsets = new RandomAccessFile(candidates, "r");
             RandomAccessFile catalogFile = new RandomAccessFile(catalog, "r")) {
            offsets.seek(INDEX_HEADER + start * 8);
            for (long index = start; index < Math.min(hits, start + PAGE_SIZE); index++) {
                catalogFile.seek(offsets.readLong());
                entries.add(entry(catalogFile));
            }
        }
        Page page = new Page(java.util.Collections.unmodifiableList(entries), hits, start);
        pages.put(key, page);
        return page;
    }

    /**
     * Sorted broadcaster names joined with "|", so titles naming the same broadcasters in any
     * order share one cache entry.
     */
    private static String broadcastKey(String title) {
        List<String> keys = GameChannels.broadcasters(title);
        Collections.sort(keys);
        return String.join("|", keys);
    }

    /** Memory-cached view only; null means the channels still have to be read from disk. */
    public List<PlaylistParser.Entry> cachedBroadcastChannels(String title) {
        // If the whole title is not cached, the list is assembled from per-broadcaster lists, each
        // cached under the key formed by treating that broadcaster's name as a title.
        String key = broadcastKey(title);
        List<PlaylistParser.Entry> cached = broadcastCache.get(key);
        if (cached != null) return cached;
        List<String> keys = GameChannels.broadcasters(title);
        if (keys.isEmpty()) return null;
        java.util.Map<String, PlaylistParser.Entry> channels = new java.util.LinkedHashMap<>();
        for (String brand : keys) {
            List<PlaylistParser.Entry> part = broadcastCache.get(broadcastKey(brand));
            // One uncached broadcaster means the caller must go to disk, so null is returned.
            if (part == null) return null;
            // Merged by URL in broadcaster order; the first entry for a URL is kept.
            for (PlaylistParser.Entry entry : part) channels.putIfAbsent(entry.url, entry);
        }
        List<PlaylistParser.Entry> result = java.util.Collections.unmodifiableList(
                new ArrayList<>(channels.values()));
        // Clearing the whole cache at 256 entries bounds its size without tracking use.
        if (broadcastCache.size() >= 256) broadcastCache.clear();
        broadcastCache.put(key, result);
        return result;
    }

    /** Returns the live channels whose names match the broadcasters of a game title. */
    public synchronized List<PlaylistParser.Entry> broadcastChannels(String title)
            throws IOException {
        // Checks memory first, then collects offsets from every "broadcast:" view whose channel
        // key matches any of the title's broadcasters.
        String key = broadcastKey(title);
        List<PlaylistParser.Entry> cached = cachedBroadcastChannels(title);
        if (cached != null) return cached;
        List<String> keys = GameChannels.broadcasters(title);
        java.util.SortedSet<Long> offsets = new java.util.TreeSet<>();
        if (!keys.isEmpty()) {
            for (Map.Entry<String, CatalogIndex.Offsets> view : lookup().views.entrySet())
                if (view.getKey().startsWith("broadcast:")) {
                    String channel = view.getKey().substring("broadcast:".length());
                    for (String brand : keys)
                        if (GameChannels.matchesKeys(brand, channel)) {
                            for (int i = 0; i < view.getValue().size; i++)
                                offsets.add(view.getValue().values[i]);
                            // One matching broadcaster is enough to take the whole view, so the
                            // remaining ones are not checked.
                            break;
                        }
                }
        }
        List<PlaylistParser.Entry> result = new ArrayList<>();
        if (!offsets.isEmpty()) {
            // Counts only real disk reads; an empty match set skips the file entirely.
            broadcastReads++;
            try (RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
                for (long offset : offsets) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    file.seek(offset);
                    result.add(entry(file));
                }
            }
        }
        List<PlaylistParser.Entry> unmodifiable =
                java.util.Collections.unmodifiableList(result);
        // Empty results are cached too, so a title with no channels is not rescanned.
        if (broadcastCache.size() >= 256) broadcastCache.clear();
        broadcastCache.put(key, unmodifiable);
        return unmodifiable;
    }

    /**
     * Files every live record's offset under "broadcast:" plus GameChannels.key of its name,
     * reading each name from disk; offsets keep the live view's order. Without a live view only
     * the marker is written.
     */
    private void indexBroadcasts(CatalogIndex index) throws IOException {
        CatalogIndex.Offsets channels = index.views.get(CatalogIndex.viewKey(ContentKind.LIVE, null));
        if (channels != null) try (RandomAccessFile file = new RandomAccessFile(catalog, "r")) {
            for (int i = 0; i < channels.size; i++) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                file.seek(channels.values[i]);
                String view = "broadcast:"
                        + GameChannels.key(entry(file).name);
                CatalogIndex.Offsets offsets = index.views.get(view);
                if (offsets == null) {
                    offsets = new CatalogIndex.Offsets();
                    index.views.put(view, offsets);
                }
                offsets.add(channels.values[i]);
            }
        }
        index.views.put("broadcast-ready", new CatalogIndex.Offsets());
    }

    /**
     * Builds the filter index file for one query scope. Candidate offsets come from name and group
     * keys containing the query, or, for the anime collection, keys accepted by
     * AnimeFilter.metadata regardless of the query. Each candidate is reread and checked against
     * the collection, the normalized query in name or group, kind, group and URL set. Series and,
     * for live or collection queries, live channels are collapsed to their first occurrence.
     */
    private void index(File matches, String query, String group, Set<String> matchingUrls,
            int kind, String collection) throws IOException {
        File pendingIndex = new File(matches.getPath() + ".pending");
        java.util.Set<String> seen = new java.util.HashSet<>();
        boolean complete = false;
        // Counted before the build, so failed builds are included.
        scans++;
        try {
            java.util.SortedSet<Long> offsets = new java.util.TreeSet<>();
            CatalogIndex index = lookup();
            for (Map.Entry<String, CatalogIndex.Offsets> item : index.names.entrySet()) {
                boolean match = "anime".equals(collection)
                        ? AnimeFilter.metadata(item.getKey())
                        : item.getKey().contains(query);
                if (match) {
                    CatalogIndex.Offsets values = item.getValue();
                    for (int i = 0; i < values.size; i++) offsets.add(values.values[i]);
                }
            }
            for (Map.Entry<String, CatalogIndex.Offsets> item : index.groups.entrySet()) {
                boolean match = "anime".equals(collection)
                        ? AnimeFilter.metadata(item.getKey())
                        : item.getKey().contains(query);
                if (match) {
                    CatalogIndex.Offsets values = item.getValue();
                    for (int i = 0; i < values.size; i++) offsets.add(values.values[i]);
                }
            }
            try (RandomAccessFile file = new RandomAccessFile(catalog, "r");
                 DataOutputStream output = new DataOutputStream(
                         new BufferedOutputStream(new FileOutputStream(pendingIndex), 65536))) {
                // Same header layout as kids index files, checked by validIndex.
                output.writeInt(INDEX_MAGIC);
                output.writeLong(catalog.lastModified());
                output.writeLong(catalog.length());
                for (long offset : offsets) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new java.io.InterruptedIOException();
                    }
                    file.seek(offset);
                    PlaylistParser.Entry entry = entry(file);
                    int type = ContentKind.of(entry);
                    boolean match = SearchText.key(entry.name).contains(query)
                            || SearchText.key(entry.group).contains(query);
                    if (!ContentCollection.matches(collection, entry)) continue;
                    if ((kind == ContentKind.ALL || type == kind) && match
                            && (group == null || group.equals(entry.group)) && (matchingUrls == null
                            || matchingUrls.contains(entry.url))) {
                        String identity = type == ContentKind.SERIES
                                ? "series:" + SeriesEpisode.titleKey(entry)
                                : (kind == ContentKind.LIVE
                                        || (collection != null
                                                && type == ContentKind.LIVE))
                                        ? "live:" + ChannelQuality.key(entry) : null;
                        if (identity != null && !seen.add(identity)) continue;
                        output.writeLong(offset);
                    }
                }
            }
            // A failed rename throws and the finally block removes the pending file.
            if (!pendingIndex.renameTo(matches)) {
                throw new IOException("Não foi possível preparar a busca no aparelho.");
            }
            complete = true;
        } finally {
            if (!complete) pendingIndex.delete();
        }
    }

    /**
     * Must pass each entry to the consumer and return how many it produced; importCatalog fails if
     * that differs from the entries it received.
     */
    public interface Importer {
        long read(PlaylistParser.EntryConsumer consumer) throws IOException;
    }

    /**
     * Called every 1000 entries read and once at the end with read and stored counts.
     */
    public interface Progress {
        void update(long read, long written) throws IOException;
    }

    /**
     * Queried at every counts update; its value becomes ImportCounts.expected.
     */
    public interface ExpectedTotal { long get(); }

    public interface CountsProgress { void update(ImportCounts counts) throws IOException; }

    /**
     * Snapshot of an import's progress; counts indices 1, 2 and 3 are taken as movies, series and
     * channels, index 0 is not read, and total sums those three.
     */
    public static final class ImportCounts {
        public final long received;
        public final long expected;
        public final long movies;
        public final long series;
        public final long channels;
        public final long total;

        /**
         * Received and expected default to 0.
         */
        ImportCounts(long[] counts) { this(counts, 0, 0); }

        ImportCounts(long[] counts, long received, long expected) {
            this.received = received;
            this.expected = expected;
            movies = counts[1];
            series = counts[2];
            channels = counts[3];
            total = movies + series + channels;
        }

        /**
         * Uses Brazilian Portuguese integer formatting and singular forms only for exactly 1, e.g.
         * 1234 movies, 1 series and 0 channels give "1.234 filmes • 1 série • 0 canais".
         */
        public String summary() {
            NumberFormat format = NumberFormat.getIntegerInstance(new Locale("pt", "BR"));
            return format.format(movies) + (movies == 1 ? " filme" : " filmes") + " • "
                    + format.format(series) + (series == 1 ? " série" : " séries") + " • "
                    + format.format(channels) + (channels == 1 ? " canal" : " canais");
        }
    }

    /** Counts the bytes written so each record's file offset is known during import. */
    private static final class CountingOutput extends FilterOutputStream {
        /**
         * Bytes accepted so far, equal to the file offset of the next byte; the array write is
         * overridden so FilterOutputStream does not split it into single-byte writes.
         */
        long size;
        CountingOutput(OutputStream output) { super(output); }
        @Override public void write(int value) throws IOException {
            out.write(value);
            size++;
        }
        @Override public void write(byte[] buffer, int start, int length) throws IOException {
            out.write(buffer, start, length);
            size += length;
        }
    }

    /** Reads catalog records in order while tracking each record's file offset. */
    private static final class Records implements Closeable {
        final DataInputStream input;
        long count;
        /**
         * Starts at the first record, just past the 52-byte header.
         */
        long position = HEADER_BYTES;

        /**
         * Reads the header, keeping the stored-record count and discarding the entries-read count;
         * on failure the stream is closed here, because the caller never receives the object to
         * close.
         */
        Records(File catalog) throws IOException {
            input = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(catalog), 65536));
            try {
                if (input.readInt() != MAGIC) {
                    throw new IOException("Catálogo salvo inválido. Conecte novamente.");
                }
                input.readFully(new byte[32]);
                count = input.readLong();
                input.readLong();
                if (count <= 0) {
                    throw new IOException("Catálogo salvo vazio. Conecte novamente.");
                }
            } catch (IOException failure) {
                input.close();
                throw failure;
            }
        }

        String string() throws IOException {
            int length = input.readInt();
            if (length < 0 || length > MAX_FIELD_BYTES) {
                throw new IOException("Catálogo salvo inválido. Conecte novamente.");
            }
            byte[] bytes = new byte[length];
            input.readFully(bytes);
            // Keeps position equal to the file offset of the next field: 4 bytes of length plus
            // the data.
            position += 4 + length;
            return new String(bytes, StandardCharsets.UTF_8);
        }

        PlaylistParser.Entry next() throws IOException {
            return new PlaylistParser.Entry(string(), string(), string(), string());
        }

        @Override public void close() throws IOException {
            input.close();
        }
    }

    /**
     * Catalog summary kept in the index: counts by kind, per-group counts by kind in insertion
     * order, and shelves.
     */
    public static final class Overview {
        public final long[] counts = new long[4];
        public final Map<String, long[]> groups = new LinkedHashMap<>();
        public final List<Shelf> shelves = new ArrayList<>();

        /**
         * Returns every group for the all-kinds value, otherwise only groups with a positive count
         * for that kind, in insertion order.
         */
        public List<String> categories(int kind) {
            List<String> result = new ArrayList<>();
            for (Map.Entry<String, long[]> group : groups.entrySet()) {
                if (kind != ContentKind.ALL && group.getValue()[kind] <= 0) continue;
                result.add(group.getKey());
            }
            return result;
        }
    }

    /**
     * A named category of one kind with its own mutable list of entries.
     */
    public static final class Shelf {
        public final String category;
        public final int kind;
        public final List<PlaylistParser.Entry> items = new ArrayList<>();

        Shelf(String category, int kind) {
            this.category = category;
            this.kind = kind;
        }
    }

    /**
     * One page of results: total is the full result count and offset is the index of the first
     * entry within that result, not a file offset.
     */
    public static final class Page {
        public final List<PlaylistParser.Entry> entries;
        public final long total;
        public final long offset;

        Page(List<PlaylistParser.Entry> entries, long total, long offset) {
            this.entries = entries;
            this.total = total;
            this.offset = offset;
        }
    }
}
