/*
 * Loads images from URLs into ImageViews off the main thread. It checks three tiers in turn: an
 * in-memory LruCache sized by bitmap bytes, an ArtworkCache on disk, and up to two network
 * attempts through NetworkClient. Each view's tag holds the key it currently wants, and workers
 * and main-thread callbacks compare against it before touching the view. Requests for one key
 * share a single Job in pending, guarded by synchronizing on that map, and a four-thread pool runs
 * the newest queued job first. abandon() drops queued work and leaves the loader usable, while
 * close() cancels in-flight requests and stops it for good.
 */
package com.evsanix.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class PosterLoader implements AutoCloseable {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Core and max are both 4 and the queue is unbounded, so at most four threads run, and waiting
     * jobs are ordered by Job.compareTo.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(
        4,
        4,
        30,
        TimeUnit.SECONDS,
        new PriorityBlockingQueue<>()
    );
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Maps each key to the single job loading it; every access synchronizes on this map, which
     * also guards each job's targets list.
     */
    private final Map<String, Job> pending = new HashMap<>();
    /**
     * Capacity is in bytes because sizeOf returns the byte count, so 24 MiB holds about 11 posters
     * of 600x900 ARGB_8888 at 2,160,000 bytes each.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Holds in-flight requests so close() can cancel them from another thread; it is concurrent
     * because workers add and remove entries without the pending lock.
     */
    private final Set<NetworkClient.RequestControl> active =
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean closed;
    /**
     * Created lazily on the first memory miss, under the pending lock, from the target view's
     * Context.
     */
    private ArtworkCache disk;

    public void load(ImageView target, String url) { load(target, url, false); }

    /**
     * Same as load, with a larger decode cap so wide backdrops keep their detail.
     */
    public void loadBackdrop(ImageView target, String url) { load(target, url, true); }

    /**
     * Backdrops are cached and tagged under their own key, so a poster decode of the same URL is
     * never shown in their place.
     */
    private static String key(String url, boolean wide) {
        // For example, key("u", true) is "backdrop:u", while key("u", false) and key(null, true)
        // return the url unchanged.
        return wide && url != null ? "backdrop:" + url : url;
    }

    private void load(ImageView target, String url, boolean wide) {
        Object previous = target.getTag();
        String key = key(url, wide);
        // The tag records which key the view currently wants. Jobs and UI callbacks compare
        // against it before touching the view.
        target.setTag(key);
        // The view is cleared before any early return, so a null, blank or not-yet-loaded url
        // leaves it empty rather than showing the previous image.
        target.setImageDrawable(null);
        if (previous instanceof String && !previous.equals(key)) {
            synchronized (pending) {
                Job old = pending.get(previous);
                if (old != null) {
                    old.targets.removeIf(
                        ref -> {
                            ImageView view = ref.get();
                            return view == null || view == target || !old.key.equals(view.getTag());
                        }
                    );
                    // A job left with no viewers is dropped only if it was still queued; a running
                    // job stays in pending and finishes on its own.
                    if (old.targets.isEmpty() && pool.remove(old)) pending.remove(previous);
                }
            }
        }
        if (url == null || url.trim().isEmpty() || closed) return;
        // Memory hits are applied right away on the calling thread.
        Bitmap memory = cache.get(key);
        if (memory != null) {
            target.setImageBitmap(memory);
            return;
        }
        synchronized (pending) {
            // Rechecked under the lock because close() may have run since the earlier check.
            if (closed) return;
            if (disk == null) disk = new ArtworkCache(new File(target.getContext().getFilesDir(), "artwork-cache"));
            // Too many pending jobs: drop the oldest ones still waiting in the queue.
            while (pending.size() >= 512) {
                Job oldest = null;
                for (Runnable queued : pool.getQueue()) {
                    Job candidate = (Job) queued;
                    if (oldest == null || candidate.order < oldest.order) oldest = candidate;
                }
                if (oldest == null) break;
                // The remove fails if a worker took the job meanwhile, and the next pass then
                // picks another candidate; an empty queue ends the loop.
                if (pool.remove(oldest)) pending.remove(oldest.key);
            }
            Job existing = pending.get(key);
            // A job already exists for this key, so the view joins it instead of starting a second
            // download, after refs whose views are gone or rebound are pruned.
            if (existing != null) {
                existing.targets.removeIf(ref -> {
                    ImageView candidate = ref.get();
                    return candidate == null || !key.equals(candidate.getTag());
                });
                for (WeakReference<ImageView> ref : existing.targets) {
                    if (ref.get() == target) return;
                }
                existing.targets.add(new WeakReference<>(target));
                return;
            }
            Job job = new Job(url, wide);
            pending.put(key, job);
            job.targets.add(new WeakReference<>(target));
            pool.execute(job);
        }
    }

    /**
     * Posters are capped at 600x900 and backdrops at 1280 on each side, halving until they fit.
     */
    private Bitmap decode(byte[] data, boolean wide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // The first pass reads only the dimensions; a non-positive size means the bytes are not
        // decodable, and null makes the caller treat them as a miss.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int scale = 1;
        while (bounds.outWidth / scale > (wide ? 1280 : 600) || bounds.outHeight / scale > (wide ? 1280 : 900)) scale *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Drops the jobs still queued for the previous screen. Running jobs finish and fill the
     * caches, and the loader stays usable; close() ends it for good.
     */
    public void abandon() {
        synchronized (pending) {
            for (Runnable queued : pool.getQueue()) {
                Job job = (Job) queued;
                // A remove fails only when a worker has already taken the job, and that job keeps
                // its pending entry.
                if (pool.remove(job)) pending.remove(job.key);
            }
        }
    }

    @Override
    public void close() {
        // Set first so workers, posted callbacks and new load calls all stop at their closed
        // checks.
        closed = true;
        for (NetworkClient.RequestControl control : active) control.cancel();
        // Interrupts running workers and drains the queue, so queued jobs never run.
        pool.shutdownNow();
        synchronized (pending) {
            pending.clear();
        }
        ui.removeCallbacksAndMessages(null);
        cache.evictAll();
    }

    final class Job implements Runnable, Comparable<Job> {
        final long order = sequence.incrementAndGet();
        final String url;
        final boolean wide;
        final String key;
        final java.util.List<WeakReference<ImageView>> targets = new java.util.ArrayList<>();

        Job(String url, boolean wide) {
            this.url = url;
            this.wide = wide;
            key = key(url, wide);
        }

        @Override
        public int compareTo(Job other) {
            // The comparison is reversed, so a larger order sorts first and the priority queue
            // hands the most recently requested job to the next free thread.
            return Long.compare(other.order, order);
        }

        @Override
        public void run() {
            if (closed) return;
            // Another job for the same key may have filled the memory cache after this one was
            // queued.
            Bitmap result = cache.get(key);
            try {
                synchronized (pending) {
                    boolean visible = false;
                    for (WeakReference<ImageView> ref : targets) {
                        ImageView view = ref.get();
                        if (view != null && key.equals(view.getTag())) {
                            visible = true;
                            break;
                        }
                    }
                    // No registered view still carries this key as its tag, so the work is
                    // skipped; finally still clears the pending entry.
                    if (!visible) return;
                }
                if (result == null) {
                    byte[] stored = null;
                    try {
                        stored = disk.get(url);
                    } catch (IOException ignored) {}
                    if (stored != null) {
                        result = decode(stored, wide);
                        // Stored bytes that fail to decode are deleted, and the network is tried
                        // instead.
                        if (result == null) disk.remove(url);
                    }
                }
                // A thrown exception and bytes that fail to decode both leave result null, which
                // triggers the second attempt.
                for (int attempt = 0; attempt < 2 && result == null && !closed; attempt++) {
                    NetworkClient.RequestControl control = new NetworkClient.RequestControl(8_000L);
                    active.add(control);
                    try {
                        try (NetworkClient.RequestControl request = control) {
                            // Rechecked because close() may have iterated active before this
                            // control was added.
                            if (!closed) {
                                byte[] bytes = NetworkClient.read(
                                    url,
                                    8 * 1024 * 1024,
                                    control,
                                    (stream, status, type) -> {
                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                        byte[] buffer = new byte[8192];
                                        for (int read; (read = stream.read(buffer)) != -1; out.write(buffer, 0, read));
                                        return out.toByteArray();
                                    }
                                );
                                result = decode(bytes, wide);
                                if (result != null) {
                                    try {
                                        // Bytes are persisted only after they decode, and a disk
                                        // write failure just skips persisting.
                                        disk.put(url, bytes);
                                    } catch (IOException ignored) {}
                                }
                            } else {
                                control.cancel();
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        active.remove(control);
                    }
                }
                if (result != null && !closed) {
                    cache.put(key, result);
                    java.util.List<WeakReference<ImageView>> current;
                    synchronized (pending) {
                        // The snapshot is taken under the lock because load may change targets
                        // later. Removing the pending entry sends later requests for this key to
                        // the memory cache.
                        current = new java.util.ArrayList<>(targets);
                        pending.remove(key);
                    }
                    final Bitmap image = result;
                    ui.post(() -> {
                        // Runs on the main thread, where each view's tag is checked again because
                        // it may have been rebound between the post and delivery.
                        if (closed) return;
                        for (WeakReference<ImageView> ref : current) {
                            ImageView view = ref.get();
                            if (view != null && key.equals(view.getTag())) view.setImageBitmap(image);
                        }
                    });
                }
            } finally {
                synchronized (pending) {
                    // Removed only if the map still holds this job, so a newer job registered for
                    // the same key is kept.
                    if (pending.get(key) == this) pending.remove(key);
                }
            }
        }
    }
}
