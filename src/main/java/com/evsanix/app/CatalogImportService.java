/*
 * Runs one catalog import at a time in a foreground service and broadcasts its progress as State
 * snapshots. The static start method saves the source settings, stores an initial running State
 * and launches the service. onStartCommand then enters the foreground, takes a wake lock and hands
 * the intent to a single-thread executor running runImport. runImport resolves an access code into
 * an address when needed, imports into one of two catalog directories, retries transient failures
 * and commits preferences on success. Every step goes through publish, which replaces the shared
 * static state and posts it to listeners on the main thread, while cancel, discard and the
 * platform timeout stop work through flags and the active request control.
 */
package com.evsanix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executa o carregamento do catálogo em um serviço foreground e publica o progresso aos ouvintes.
 */
public final class CatalogImportService extends Service {
    /**
     * Receives each published State, on the main thread when it comes from publish and on the
     * caller's thread when it comes from observe or a failed start.
     */
    interface Listener { void changed(State state); }

    /**
     * Snapshot of one job; bytes and totalBytes are left mutable because publish fills them after
     * construction from the active request control, and they stay zero when no control is active.
     */
    static final class State {
        final long id;
        final boolean running;
        final String address;
        final String type;
        final String status;
        final String error;
        final long movies;
        final long series;
        final long channels;
        final long received;
        final long expected;
        long bytes;
        long totalBytes;
        final CatalogStore catalog;
        final CatalogStore.Overview overview;

        State(long id, boolean running, String address, String type, String status, String error,
                long movies, long series, long channels, long received, long expected,
                CatalogStore catalog, CatalogStore.Overview overview) {
            this.id = id; this.running = running; this.address = address; this.type = type;
            this.status = status; this.error = error; this.movies = movies; this.series = series;
            this.channels = channels; this.received = received; this.expected = expected;
            this.catalog = catalog; this.overview = overview;
        }
    }

    /**
     * Copy-on-write lets publish and start iterate while observe or detach run concurrently,
     * without copying or locking.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Last snapshot, shared by the static API and the service instance; publish's posted task
     * compares against it so a stale snapshot is never delivered after a newer one.
     */
    static volatile State state;
    /**
     * Job whose results are suppressed: publish returns early for it and runImport aborts before
     * committing preferences.
     */
    private static volatile long discardedId;
    static long nextId;

    /**
     * addIfAbsent prevents duplicate registration, and replaying the current state lets a late
     * observer see a job already in progress or finished.
     */
    static void observe(Listener listener) {
        listeners.addIfAbsent(listener);
        State current = state;
        if (current != null) listener.changed(current);
    }

    static void detach(Listener listener) { listeners.remove(listener); }

    /**
     * Does nothing while a running state exists; otherwise it assigns a new id and stores a
     * running state before the service starts, so listeners observing in between see a job in
     * progress.
     */
    static void start(Context context, String address, String type, String code, String username,
            String password, String output, boolean refresh) {
        if (state != null && state.running) return;
        long id = ++nextId;
        state = new State(id, true, address, type, "Conectando à fonte…", null,
                0, 0, 0, 0, 0, null, null);
        Intent intent = new Intent(context, CatalogImportService.class)
                .putExtra("id", id).putExtra("address", address).putExtra("type", type)
                .putExtra("code", code).putExtra("user", username).putExtra("password", password)
                .putExtra("output", output).putExtra("refresh", refresh);
        // With a code, the code and credentials are saved and playlist_url is cleared; without
        // one, the address and type are saved, and for any type other than Servidor the saved
        // credentials are removed.
        if (!code.isEmpty()) {
            context.getSharedPreferences("evsanix", 0).edit()
                    .putString("access_code", code)
                    .putString("access_user", username).putString("access_password", password)
                    .remove("playlist_url").apply();
        } else {
            SharedPreferences.Editor preferences = context.getSharedPreferences("evsanix", 0).edit()
                    .putString("playlist_url", address).putString("source_type", type);
            if (!type.equals("Servidor")) {
                preferences.remove("access_code").remove("access_user").remove("access_password");
                BrandAssets.useCode(context, "");
            }
            preferences.apply();
        }
        // From API 26 a foreground start obliges the service to call startForeground promptly,
        // which onStartCommand does before any work.
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException starting) {
            String status = "Não foi possível iniciar a importação. Abra o app e tente novamente.";
            state = new State(id, false, address, type, status, status,
                    0, 0, 0, 0, 0, null, null);
            for (Listener listener : listeners) listener.changed(state);
        }
    }

    /**
     * Holds the same class lock as the preference commit in runImport, so a discard either lands
     * before the commit check and blocks it, or waits until the commit is done.
     */
    static synchronized void discard(Context context) {
        State current = state;
        if (current != null) discardedId = current.id;
        cancel(context);
    }

    /**
     * Delivered as an intent so the service instance handles it on the main thread through
     * onStartCommand.
     */
    static void cancel(Context context) {
        context.startService(new Intent(context, CatalogImportService.class).setAction("cancel"));
    }

    /**
     * One worker thread means a start queued after a cancel runs only after the cancelled
     * runImport has returned.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private PowerManager.WakeLock wake;
    /**
     * Points at whichever request is active, the import or the code lookup, so a cancel aborts the
     * one actually blocking.
     */
    private volatile NetworkClient.RequestControl control;
    /**
     * True from acceptance of a start until runImport's finally block.
     */
    private volatile boolean working;
    private volatile boolean cancelled;
    /**
     * Guards against a second terminal state, such as the worker's own failure after a cancel was
     * already published.
     */
    private volatile boolean terminalPublished;
    private long jobId;
    /**
     * Start time in nanoseconds, used for the elapsed seconds shown in the status.
     */
    private long started;
    /**
     * Throttles notification refreshes in publish to one per second.
     */
    private long lastNotice;
    private String address = "";
    private String type = "";
    private String status = "";
    private long movies;
    private long series;
    private long channels;
    private long received;
    private long expected;

    /**
     * Low importance keeps the progress updates silent; the channel id matches the one used by
     * notification().
     */
    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("catalog_import",
                    "Carregamento do catálogo", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart with nothing to redeliver, so there is no job
        // to run.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("cancel".equals(intent.getAction())) {
            // The terminal state is published before the control is cancelled, so the worker's
            // later failure is dropped by terminalPublished instead of overwriting the cancel
            // message.
            cancelled = true;
            status = "Carregamento cancelado.";
            publish(false, status, null, null);
            if (control != null) control.cancel();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while a job is working is ignored and does not replace that job. After a
        // cancel, the start waits in the foreground until the cancelled worker has finished.
        if (working) {
            // The queued task runs after the cancelled worker's finally block has cleared working,
            // and posting back to the main thread re-enters this method as a fresh start.
            if (cancelled && !executor.isShutdown()) { startForeground(71, notification()); executor.execute(() -> main.post(() -> onStartCommand(intent, flags, startId))); }
            // Redelivery lets the system resend the intent if the process dies before
            // stopSelf(startId).
            return START_REDELIVER_INTENT;
        }
        working = true;
        cancelled = false;
        terminalPublished = false;
        // Falls back to a new id when the intent has no id extra.
        jobId = intent.getLongExtra("id", ++nextId);
        started = System.nanoTime();
        address = value(intent, "address");
        type = value(intent, "type");
        status = "Carregando conteúdos, aguarde";
        // Notification id 71 is the one publish later refreshes, so the progress updates replace
        // this notification.
        startForeground(71, notification());
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Evsanix:catalog-import");
        // The timeout of 35 minutes, 2,100,000 ms, frees the lock even if no release path runs;
        // releaseWake checks isHeld, so the several release calls are harmless.
        wake.acquire(35 * 60 * 1000L);
        publish(true, null, null, null);
        executor.execute(() -> runImport(intent, startId));
        return START_REDELIVER_INTENT;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Missing extras become empty strings, so later isEmpty and equals calls never see null.
     */
    private static String value(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "" : value;
    }

    private Notification notification() {
        // Tapping the notification brings MainActivity forward, reusing an existing instance
        // instead of stacking a new one.
        PendingIntent open = PendingIntent.getActivity(this, 71,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int percent = ContentProgress.percent(received, expected, false);
        return new NotificationCompat.Builder(this, "catalog_import")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Evsanix • Carregando catálogo")
                .setContentText(status).setContentIntent(open).setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, Math.max(0, percent), percent < 0)
                .build();
    }

    /**
     * Synchronized because it runs on the main thread, from onStartCommand and onTimeout, and on
     * the worker thread.
     */
    private synchronized void publish(boolean running, String message, CatalogStore catalog,
            CatalogStore.Overview overview) {
        if (jobId == discardedId || terminalPublished) return;
        // After a cancel, progress from the worker is dropped, but a terminal state can still be
        // published once.
        if (running && cancelled) return;
        if (!running) {
            terminalPublished = true;
            releaseWake();
        }
        State current = new State(jobId, running, address, type, status, message,
                movies, series, channels, received, expected, catalog, overview);
        NetworkClient.RequestControl activeControl = control;
        if (activeControl != null) {
            // Inclui os bytes transferidos pela requisição ativa.
            current.bytes = activeControl.receivedBytes();
            current.totalBytes = activeControl.expectedBytes();
        }
        state = current;
        // The check skips delivery when a newer snapshot replaced this one before the post ran.
        main.post(() -> {
            if (state == current) {
                for (Listener listener : listeners) listener.changed(current);
            }
        });
        long now = System.nanoTime();
        // Only running states refresh the notification, at most once a second: with the last
        // notice at 0 s, updates at 0.4 s and 0.9 s are skipped and one at 1.2 s posts.
        if (running && now - lastNotice > 1_000_000_000L) {
            lastNotice = now;
            if (Build.VERSION.SDK_INT < 33
                    || ContextCompat.checkSelfPermission(this,
                            Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED) {
                getSystemService(NotificationManager.class).notify(71, notification());
            }
        }
    }

    /**
     * Runs on the executor thread and makes at most three attempts, the first plus two reconnects,
     * each with its own import control closed by try-with-resources.
     */
    private void runImport(Intent intent, int startId) {
        String code = value(intent, "code");
        int reconnects = 0;
        try {
            while (true) {
                if (cancelled || jobId == discardedId) throw new InterruptedIOException("Cancelado");
                try {
                    try (NetworkClient.RequestControl activeRequest = NetworkClient.RequestControl.catalogImport()) {
                        control = activeRequest;
                        // Code mode: once the lookup sets address, a retry skips it and reconnects
                        // straight to the provider.
                        if (!code.isEmpty() && address.isEmpty()) {
                            status = "Consultando código no painel Evsanix…";
                            publish(true, null, null, null);
                            CodeResolver.Resolved resolved;
                            try (NetworkClient.RequestControl resolve =
                                    new NetworkClient.RequestControl(20_000L, "O painel Evsanix não "
                                            + "respondeu à consulta do código em 20 segundos. "
                                            + "Confira a conexão e tente novamente.")) {
                                control = resolve;
                                // The flag is checked before and after the lookup because a cancel
                                // may have hit the import control before control was switched to
                                // this one.
                                if (cancelled) resolve.cancel();
                                resolved = CodeResolver.resolveDetails(this, code, resolve);
                                if (cancelled) resolve.cancel();
                                if (resolve.isCancelled()) resolve.check();
                            } finally {
                                control = activeRequest;
                            }
                            activeRequest.progress();
                            status = "Código localizado. Conectando ao provedor…";
                            publish(true, null, null, null);
                            // A failure to apply the remote configuration is ignored, and the
                            // import continues.
                            try { RemoteConfig.apply(this, code, resolved.appConfig); } catch (IOException ignored) { }
                            address = ConnectionConfig.xtream(resolved.dns, value(intent, "user"),
                                    value(intent, "password"), getSharedPreferences("evsanix", 0)
                                    .getString("stream_output", value(intent, "output")));
                        }
                        // A refresh writes into the other of two directories, so with catalog
                        // saved it imports into catalog-next, and the old catalog stays usable
                        // until the new directory is saved on success.
                        String directory = getSharedPreferences("evsanix", 0)
                                .getString("catalog_directory", "catalog");
                        if (intent.getBooleanExtra("refresh", false))
                            directory = directory.equals("catalog") ? "catalog-next" : "catalog";
                        CatalogStore catalog = new CatalogStore(new File(getFilesDir(), directory));
                        // Single-element arrays let the anonymous class and the lambdas below
                        // change these values.
                        long[] expectedRows = new long[] {0};
                        long[] lastUpdate = new long[] {0};
                        CatalogLoader.CountReady counting = new CatalogLoader.CountReady() {
                            @Override public void update(long expectedTotal) throws IOException {
                                activeRequest.progress();
                                expectedRows[0] = expectedTotal;
                                received = 0; expected = expectedTotal;
                                status = "Organizando catálogo…"; publish(true, null, null, null);
                            }
                            @Override public void counting(long count) {
                                long now = System.nanoTime();
                                // Counting updates closer than 100 ms apart are dropped;
                                // lastUpdate is shared with the progress lambda below, so the two
                                // throttle each other.
                                if (now - lastUpdate[0] < 100_000_000L) return;
                                lastUpdate[0] = now; received = count; expected = 0;
                                status = "Recebendo e contando conteúdos…";
                                publish(true, null, null, null);
                            }
                        };
                        // Importing happens only on refresh or when the store lacks this source;
                        // otherwise the stored data is reused and only the overview and warm-up
                        // steps run.
                        if (intent.getBooleanExtra("refresh", false) || !catalog.hasSource(address))
                        catalog.importCatalogWithCounts(address, consumer ->
                                type.equals("Servidor") || type.equals("Xtream")
                                ? CatalogLoader.readServer(address, consumer, activeRequest, null,
                                counting) : CatalogLoader.readPlaylist(address, consumer,
                                activeRequest, null, counting), counts -> {
                        activeRequest.progress();
                        // The elapsed seconds use integer division, so 12.7 s shows as 12
                        // segundos.
                        long now = System.nanoTime();
                        if (now - lastUpdate[0] < 100_000_000L) return;
                        lastUpdate[0] = now;
                        movies = counts.movies; series = counts.series; channels = counts.channels;
                        received = counts.received; expected = counts.expected;
                        status = counts.summary() + " • " + ((now - started) / 1_000_000_000L)
                                + " segundos";
                        publish(true, null, null, null);
                    }, () -> expectedRows[0]);
                        activeRequest.check();
                        CatalogStore.Overview overview = catalog.overview();
                        catalog.warmHomePages();
                        SharedPreferences preferences = getSharedPreferences("evsanix", 0);
                        GameChannelCache.warm(catalog, preferences);
                        activeRequest.check();
                        if (cancelled || jobId == discardedId) throw new InterruptedIOException("Cancelado");
                        // received and expected are both set to the stored count, so progress
                        // reads as complete.
                        movies = overview.counts[1]; series = overview.counts[2];
                        channels = overview.counts[3]; expected = received = catalog.receivedCount();
                        status = "Catálogo pronto";
                        SharedPreferences.Editor editor = getSharedPreferences("evsanix", 0).edit()
                                .putString("playlist_url", address).putString("source_type", type)
                                .putString("catalog_directory", directory);
                        // A code-less import from a source other than Servidor also removes the
                        // saved credentials, as start does.
                        if (code.isEmpty() && !type.equals("Servidor"))
                            editor.remove("access_code").remove("access_user")
                                    .remove("access_password");
                        synchronized (CatalogImportService.class) {
                            // Um trabalho descartado não grava as preferências.
                            if (jobId == discardedId) throw new InterruptedIOException("Cancelado");
                            // commit writes synchronously, so the preferences are saved before
                            // success is published.
                            editor.commit();
                        }
                        publish(false, null, catalog, overview);
                        ActivationTracker.schedule(this);
                    }
                    // Cleared after the control has been closed, so a later cancel never reaches a
                    // closed request.
                    control = null;
                    return;
                } catch (IOException failure) {
                    // Rethrows when cancelled, after two reconnects, or on a NetworkClient.Failure
                    // with a code below 500; other failures are retried.
                    if (cancelled || reconnects >= 2
                            || (failure instanceof NetworkClient.Failure
                                    && ((NetworkClient.Failure) failure).code < 500)) throw failure;
                    reconnects++;
                    status = "Conexão interrompida. Reconectando à fonte…";
                    publish(true, null, null, null);
                    // Waits in 100 ms steps so a cancel cuts the wait short: 1 s after the first
                    // failure and 2 s after the second.
                    for (int step = 0; step < reconnects * 10 && !cancelled; step++) Thread.sleep(100);
                    control = null;
                }
            }
        } catch (Exception failure) {
            control = null;
            String message = cancelled ? "Carregamento cancelado."
                    : (failure instanceof NetworkClient.Failure ||failure instanceof IllegalArgumentException)
                    ? failure.getMessage() : "Não foi possível receber o catálogo. "
                    + "Confira a conexão e tente novamente.";
            status = message;
            publish(false, message, null, null);
        } finally {
            // Clearing working here lets a start queued behind this job proceed, and
            // stopSelf(startId) stops the service only if no newer start arrived.
            working = false;
            releaseWake();
            stopForeground(true);
            stopSelf(startId);
        }
    }

    /**
     * The platform calls this when the foreground time limit expires; the state is published
     * before shutdownNow interrupts the worker, whose later failure is then ignored.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        cancelled = true;
        status = "O Android encerrou o prazo da importação. Tente novamente com o app aberto.";
        if (control != null) control.cancel();
        publish(false, status, null, null);
        executor.shutdownNow();
        releaseWake();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Synchronized because the main and worker threads can both release the lock.
     */
    private synchronized void releaseWake() {
        if (wake != null && wake.isHeld()) wake.release();
    }

    @Override public void onDestroy() {
        // Cancelling the control first aborts any blocking request, so the interrupted worker can
        // finish.
        if (control != null) control.cancel();
        executor.shutdownNow();
        releaseWake();
        super.onDestroy();
    }
}
