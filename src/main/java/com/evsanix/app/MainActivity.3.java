package com.evsanix.app;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import j$.util.concurrent.ConcurrentHashMap;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    /**
     * Minimum gap between automatic config fetches, measured with elapsedRealtime.
     */
    private static final long CONFIG_REFRESH_MS = 60L * 1000L;
    private static final long NOTICE_REFRESH_MS = 30L * 1000L;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs both notice and config fetches, one at a time and off the UI thread.
     */
    private final ExecutorService noticeWorker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private CatalogStore catalog;
    private CatalogStore.Overview overview;
    private boolean loading, ready;
    private boolean searching;
    /**
     * Bumped by other loads; delayed UI tasks compare it against a captured copy to tell whether
     * they are stale.
     */
    private volatile long generation;
    private int tab, loginMethod;
    private String query = "", category, source = "", sourceType = "Playlist M3U";
    private String auxiliary = "";
    private String loginMessage = "";
    private final Map<String, String> epgSummaries = new ConcurrentHashMap<>();
    private TextView loginStatus, enter, cancel;
    private EditText serverField, userField, passwordField, accessNameField;
    private String loginAddressDraft = "", loginUserDraft = "", loginNameDraft = "";
    private LinearLayout resultsBox;
    private ContentLoading contentLoading;
    private Bundle pendingNavigation;
    private boolean restoringCache;
    private boolean refreshInBackground;
    private NetworkClient.RequestControl importControl;
    private long appliedImport;
    private boolean observingImport;
    private final CatalogImportService.Listener importListener = this::importChanged;
    private String pendingCode = "", pendingUser = "", pendingPassword = "";
    private String streamOutput = "mpegts";
    private List<NoticeClient.Notice> notices = Collections.emptyList();
    private LinearLayout noticeHost;
    private TextView noticeBanner;
    private String noticeCode = "";
    private long noticeChecked;
    private boolean noticeFetching;
    private long configChecked;
    private boolean configFetching;
    private boolean configPrompted;

    private void loginOption(LinearLayout parent, String icon, String tag, String title, String detail, Runnable action) {
        LinearLayout option = paddedColumn(18);
        option.setBackground(MobileStyle.gradient(this, 28));
        FrameLayout iconBox = new FrameLayout(this);
        // The "shield" icon gets its own gradient colours; every other icon shares the second
        // pair.
        iconBox.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{icon.equals("shield") ? 0xff8e5bff : 0xff8033ed, icon.equals("shield") ? 0xffb34bfa : 0xff4b3de6}));
        ((GradientDrawable) iconBox.getBackground()).setCornerRadius(EvsanixUi.dp(this, 16));
        iconBox.addView(new EvsanixUi.Icon(this, icon, EvsanixUi.WHITE), new FrameLayout.LayoutParams(EvsanixUi.dp(this, 25), EvsanixUi.dp(this, 25), Gravity.CENTER));
        LinearLayout topic = EvsanixUi.row(this);
        topic.addView(iconBox, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 48), EvsanixUi.dp(this, 48)));
        // The weighted spacer pushes the chevron to the far end of the row.
        topic.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        topic.addView(new EvsanixUi.Icon(this, "chevron", EvsanixUi.WHITE), new LinearLayout.LayoutParams(EvsanixUi.dp(this, 22), EvsanixUi.dp(this, 48)));
        option.addView(topic);
        gap(option, 14);
        addBadge(option, tag, 12);
        add(option, EvsanixUi.text(this, title, 18, EvsanixUi.MUTED, true), 7);
        TextView description = EvsanixUi.text(this, detail, 13, EvsanixUi.MUTED, false);
        description.setLineSpacing(EvsanixUi.dp(this, 2), 1);
        add(option, description, 0);
        option.setFocusable(true);
        option.setContentDescription(title);
        option.setOnClickListener(view -> action.run());
        add(parent, option, 12);
    }

    private void pasteAccess() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        try {
            ClipData data = clipboard.getPrimaryClip();
            // An empty clipboard is reported the same way as a link that fails to parse.
            if (data == null || data.getItemCount() == 0) {
                throw new IllegalArgumentException("Copie o link de acesso primeiro.");
            }
            CharSequence value = data.getItemAt(0).coerceToText(this);
            // A clip with no text becomes an empty string. Parse errors raised as
            // IllegalArgumentException are shown in loginStatus.
            AccessLink access = AccessLink.parse(value == null ? "" : value.toString());
            serverField.setText(access.portal);
            userField.setText(access.user);
            passwordField.setText(access.password);
            loginStatus.setVisibility(View.GONE);
        } catch (IllegalArgumentException error) {
            loginStatus.setVisibility(View.VISIBLE);
            loginStatus.setText(error.getMessage());
        }
    }

    private EditText field(LinearLayout parent, String label, String hint, int type) {
        TextView title = EvsanixUi.text(this, label, 12, EvsanixUi.MUTED, true);
        title.setLetterSpacing(.12f);
        add(parent, title, 7);
        EditText input = EvsanixUi.input(this, hint, type);
        input.setContentDescription(label);
        add(parent, input, 12);
        return input;
    }

    private void connect() {
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(enter.getWindowToken(), 0);
            String address = serverField.getText().toString();
            // Only an address recognised as a code goes through the resolver; anything else is
            // used as a direct server address.
            String code = AccessAddress.isCode(address) ? CodeResolver.normalize(address) : "";
            loginAddressDraft = address;
            loginUserDraft = userField.getText().toString();
            loginNameDraft = accessNameField == null ? "" : accessNameField.getText().toString().trim();
            String user = userField.getText().toString().trim();
            String password = passwordField.getText().toString();
            if (user.isEmpty() || password.isEmpty()) {
                throw new IllegalArgumentException("Preencha usuário e senha.");
            }
            // The access mode is saved and activation entries are removed before the import
            // starts, so this happens even if the import later fails.
            prefs.edit().putString("license_access_mode", code.isEmpty() ? "direct" : "partner")
                    .remove("activation_account").remove("activation_attempt_account").apply();
            if (!code.isEmpty()) {
                passwordField.setText("");
                prefs.edit().putString("pending_source_label", loginNameDraft).apply();
                resolveAndLoad(code, user, password);
            } else {
                // Only "hls" is passed through; any other output setting is sent as "ts".
                String api = ConnectionConfig.xtream(address, user, password, streamOutput.equals("hls") ? "hls" : "ts");
                passwordField.setText("");
                prefs.edit().putString("pending_source_label", loginNameDraft).apply();
                load(api, "Xtream", false);
            }
        } catch (IllegalArgumentException error) {
            loginStatus.setVisibility(View.VISIBLE);
            loginStatus.setText(error.getMessage());
        }
    }

    private void resolveAndLoad(String code, String user, String password) {
        resolveAndLoad(code, user, password, false);
    }

    private void resolveAndLoad(String code, String user, String password, boolean silent) {
        pendingCode = code;
        pendingUser = user;
        pendingPassword = password;
        BrandAssets.useCode(this, code);
        startImport("", "Servidor", code, user, password, silent);
    }

    private void load(String link, String label) {
        load(link, label, false);
    }

    private void load(String link, String label, boolean silent) {
        startImport(link, label, "", "", "", silent);
    }

    private void startImport(String link, String label, String code, String user, String password, boolean silent) {
        // A silent refresh with a catalog already loaded keeps the current screen and starts
        // nothing if an import is already running.
        if (silent && ready && catalog != null) {
            CatalogImportService.State current = CatalogImportService.state;
            if (current != null && current.running) return;
            refreshInBackground = true;
            CatalogImportService.start(this, link, label, code, user, password, streamOutput, true);
            observeImport();
            Toast.makeText(this, "Atualizando a lista em segundo plano…", Toast.LENGTH_SHORT).show();
            return;
        }
        // A foreground import discards the current summaries, preview and screen before showing
        // the loading view.
        epgSummaries.clear();
        sourceType = label;
        loading = true;
        ready = false;
        loginMessage = "";
        releasePreview();
        resetScreen(false);
        showContentLoading();
        CatalogImportService.start(this, link, label, code, user, password, streamOutput, silent);
        observeImport();
    }

    private void observeImport() {
        // When already observing, replay the current state so a newly started import is reflected
        // at once instead of waiting for the next callback.
        if (observingImport) {
            if (CatalogImportService.state != null) importChanged(CatalogImportService.state);
            return;
        }
        observingImport = true;
        CatalogImportService.observe(importListener);
    }

    private void importChanged(CatalogImportService.State state) {
        // Callbacks after destroy, or after observing has ended, are ignored.
        if (isDestroyed() || !observingImport) return;
        if (state.running) {
            // While a background refresh runs over a ready catalog, progress updates are ignored
            // so the catalog screen is not replaced by the loading screen.
            if (ready && !loading) return;
            loading = true;
            ready = false;
            if (contentLoading == null) showContentLoading();
            contentLoading.totals(state.movies, state.series, state.channels);
            contentLoading.progress(state.received, state.expected, state.bytes, state.totalBytes);
            contentLoading.status(state.status);
            if (loginStatus != null) loginStatus.setText(state.status);
            return;
        }
        // A finished state can arrive twice, once from the listener and once replayed by
        // observeImport, so each import id is applied only once.
        if (appliedImport == state.id) return;
        // Navigation is captured before the fields below are overwritten, and only for a
        // background refresh over a catalog already on screen.
        Bundle restoredState = refreshInBackground && ready ? navigationState() : null;
        appliedImport = state.id;
        // Clear the shared state only if it is still this import's, so a newer import started in
        // the meantime is not dropped.
        if (CatalogImportService.state == state) CatalogImportService.state = null;
        if (state.error != null) {
            // A foreground import that fails returns to login; a failed background refresh keeps
            // the saved catalog and only shows a toast.
            if (!refreshInBackground && (!ready || loading)) {
                failed(state.error);
                return;
            }
            refreshInBackground = false;
            Toast.makeText(this, "Atualização não concluída. Seu catálogo salvo foi mantido.", Toast.LENGTH_LONG).show();
            return;
        }
        refreshInBackground = false;
        streamOutput = prefs.getString("stream_output", streamOutput);
        catalog = state.catalog;
        overview = state.overview;
        // The pending device revision is promoted only once an import succeeds.
        if (prefs.contains("pending_device_revision")) {
            prefs.edit().putInt("device_revision", prefs.getInt("pending_device_revision", 0))
                    .remove("pending_device_revision").apply();
        }
        source = state.address;
        sourceType = state.type;
        rememberSource();
        prefs.edit().putBoolean("catalog_ready_notice", true).apply();
        ready = true;
        loading = false;
        // Credentials and form drafts are kept until here so the login form can be refilled after
        // a failure.
        pendingPassword = "";
        loginAddressDraft = "";
        loginUserDraft = "";
        loginNameDraft = "";
        if (restoredState != null) {
            pendingNavigation = restoredState;
        } else if (pendingNavigation == null) {
            tab = 0;
            query = "";
            category = null;
        }
        // A fresh load with nothing to restore and no profile chosen yet hands off to profile
        // selection and closes this activity.
        if (restoredState == null && pendingNavigation == null
                && !getIntent().getBooleanExtra("profile_selected", false)) {
            dismissContentLoading();
            startActivity(new Intent(this, ProfileActivity.class));
            finish();
            return;
        }
        if (contentLoading != null) contentLoading.complete();
        // Keep the loading screen up until its remaining time has passed.
        long delay = contentLoading == null ? 0 : contentLoading.remaining();
        Profiles.raw(this).edit().putBoolean("initial_catalog_brand_seen", true).apply();
        if (delay > 0) {
            long token = generation;
            ui.postDelayed(() -> {
                // The delayed task is dropped if another load changed generation, the catalog is
                // no longer ready, or the results screen was already built.
                if (isDestroyed() || generation != token || !ready || resultsBox != null) return;
                showRestoredScreen();
                refreshNotices();
                refreshBrand();
            }, delay);
            return;
        }
        showRestoredScreen();
        refreshNotices();
        refreshBrand();
    }

    private void failed(String message) {
        dismissContentLoading();
        loading = false;
        ready = false;
        restoringCache = false;
        importControl = null;
        loginMessage = message;
        // Zero means no method has been chosen yet: pick 2 when no access code is saved, otherwise
        // 1.
        if (loginMethod == 0) loginMethod = prefs.getString("access_code", "").isEmpty() ? 2 : 1;
        showLogin();
        loginStatus.setVisibility(View.VISIBLE);
        loginStatus.setText(message);
        enter.setEnabled(true);
        enter.setAlpha(1f);
        enter.setText("TENTAR NOVAMENTE");
        cancel.setVisibility(View.GONE);
    }

    private String localError(Exception error) {
        // Order matters: the network exceptions tested next are all IOException subclasses, so
        // they must be matched before the generic IOException message.
        if (error instanceof NetworkClient.Failure || error instanceof IllegalArgumentException) {
            return error.getMessage();
        }
        if (error instanceof SocketException || error instanceof UnknownHostException
                || error instanceof InterruptedIOException || error instanceof SSLException) {
            return NetworkClient.describe(error);
        }
        if (error instanceof IOException) {
            return "Não foi possível receber ou salvar o catálogo. Confira a conexão e o espaço livre do aparelho.";
        }
        return "Não foi possível abrir o catálogo. Tente novamente.";
    }

    private void refreshConfig() {
        refreshConfig(false);
    }

    private void refreshConfig(boolean manual) {
        long now = SystemClock.elapsedRealtime();
        // A manual call skips the interval but never starts a second fetch while one is running.
        // For example, checked at 100000 ms and now 130000 ms gives 30000 < 60000, so it is
        // skipped.
        if (configFetching || !manual && configChecked > 0 && now - configChecked < CONFIG_REFRESH_MS) return;
        configFetching = true;
        String code = prefs.getString("access_code", "");
        noticeWorker.execute(() -> {
            try {
                JSONObject payload = RemoteConfig.fetcher.fetch(code);
                ui.post(() -> {
                    configFetching = false;
                    // configFetching is reset before this check so a later call can fetch again. A
                    // result is discarded if the access code changed while it was being fetched.
                    if (isDestroyed() || !code.equals(prefs.getString("access_code", ""))) return;
                    try {
                        String previous = prefs.getString("remote_revision", "");
                        RemoteConfig.apply(this, code, payload);
                        if (manual) Toast.makeText(this, "Configurações sincronizadas.", Toast.LENGTH_SHORT).show();
                        // Set only after a successful apply, so a failed fetch or apply leaves the
                        // timer alone and the next call tries again.
                        configChecked = SystemClock.elapsedRealtime();
                        streamOutput = prefs.getString("stream_output", streamOutput);
                        // Rebuild the visible screen only when the remote revision actually
                        // changed and a catalog is shown.
                        if (!previous.equals(prefs.getString("remote_revision", "")) && ready && !loading) {
                            if (tab == 0 && query.isEmpty() && !searching) showExplore();
                            else if (tab == 3) {
                                if (auxiliary.equals("advanced")) showAdvancedSettings();
                                else showSettings();
                            }
                        }
                        offerCatalogRefresh();
                    } catch (IOException ignored) {
                        if (manual) Toast.makeText(this, "Não foi possível sincronizar. As opções salvas foram mantidas.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException ignored) {
                ui.post(() -> {
                    configFetching = false;
                    if (manual && !isDestroyed()) {
                        Toast.makeText(this, "Não foi possível sincronizar. Confira a conexão.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void offerCatalogRefresh() {
        // configPrompted limits the refresh prompt to once per activity instance, even if the flag
        // is still pending.
        if (!ready || loading || configPrompted || !prefs.getBoolean("remote_refresh_pending", false)
                || isFinishing() || isDestroyed()) return;
        configPrompted = true;
        new AlertDialog.Builder(this)
                .setTitle("Atualização do catálogo disponível")
                .setMessage("Seu administrador solicitou uma atualização da lista. Seu histórico e favoritos serão mantidos.")
                .setPositiveButton("Atualizar agora", (dialog, id) -> {
                    prefs.edit().putBoolean("remote_refresh_pending", false).apply();
                    String code = prefs.getString("access_code", "");
                    // Without an access code, reload the stored direct source. Otherwise resolve
                    // again with the saved credentials. Both run silently.
                    if (code.isEmpty()) load(source, sourceType, true);
                    else resolveAndLoad(code, prefs.getString("access_user", ""),
                            prefs.getString("access_password", ""), true);
                })
                .setNegativeButton("Depois", null)
                .show();
    }

    private void addNotices(LinearLayout parent) {
        noticeHost = EvsanixUi.column(this);
        parent.addView(noticeHost);
        renderNotices();
    }
    private void renderNotices() {
        String code = prefs.getString("access_code", "");
        if (noticeBanner != null) {
            noticeBanner.setVisibility(View.GONE);
            noticeBanner.setText("");
            // The banner shows only the first notice not yet dismissed, and only when the loaded
            // notices belong to the current code.
            if (code.equals(noticeCode)) for (NoticeClient.Notice notice : notices) {
                if (!notice.dismissed(prefs, code)) {
                    noticeBanner.setText("● AVISO: " + notice.title + "  ›");
                    noticeBanner.setVisibility(View.VISIBLE);
                    noticeBanner.setContentDescription("Ler aviso: " + notice.title);
                    noticeBanner.setOnClickListener(v -> {
                        ScrollView scroller = new ScrollView(this);
                        TextView body = EvsanixUi.text(this, notice.message, 16, EvsanixUi.WHITE, false);
                        body.setPadding(EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 16), EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 16));
                        scroller.addView(body);
                        new AlertDialog.Builder(this).setTitle(notice.title).setView(scroller)
                                .setPositiveButton("Li e fechar", (dialog, id) -> { notice.dismiss(prefs, code); renderNotices(); })
                                .setNegativeButton("Ler depois", null).show();
                    });
                    break;
                }
            }
        }
        if (noticeHost == null) return;
        noticeHost.removeAllViews();
        // The host is emptied first, so after a code change no notices are listed until a fetch
        // for the new code completes.
        if (!code.equals(noticeCode)) return;
        for (NoticeClient.Notice notice : notices) {
            if (notice.dismissed(prefs, code)) continue;
            LinearLayout row = panel();
            row.setBackground(EvsanixUi.round(this, 0xff30154e, 20, true));
            add(row, EvsanixUi.text(this, "AVISO LUMENTV", 11, EvsanixUi.ACCENT, true), 8);
            add(row, EvsanixUi.text(this, notice.title, 18, EvsanixUi.WHITE, true), 8);
            add(row, EvsanixUi.text(this, notice.message, 14, EvsanixUi.WHITE, false), 12);
            TextView close = EvsanixUi.button(this, "Li e fechar ×", true);
            close.setContentDescription("Fechar aviso: " + notice.title);
            close.setOnClickListener(v -> { notice.dismiss(prefs, code); renderNotices(); });
            row.addView(close);
            add(noticeHost, row, 18);
        }
    }
    private void refreshNotices() {
        String code = prefs.getString("access_code", "");
        long now = SystemClock.elapsedRealtime();
        // The 30-second throttle only applies while the access code is unchanged; a new code
        // fetches right away.
        if (code.equals(noticeCode) && noticeChecked > 0 && now - noticeChecked < NOTICE_REFRESH_MS) return;
        if (noticeFetching) return;
        noticeFetching = true;
        noticeWorker.execute(() -> {
            try {
                List<NoticeClient.Notice> fresh = NoticeClient.fetcher.fetch(code);
                ui.post(() -> {
                    noticeFetching = false;
                    // Notices fetched for a code that is no longer current are discarded.
                    if (isDestroyed() || !code.equals(prefs.getString("access_code", ""))) return;
                    noticeChecked = SystemClock.elapsedRealtime();
                    notices = fresh;
                    noticeCode = code;
                    // The cache is stored together with its code so that cached notices can be
                    // matched to the code they belong to.
                    prefs.edit().putString("notice_cache_code", code).putString("notice_cache", NoticeClient.encode(fresh)).apply();
                    renderNotices();
                });
            } catch (IOException ignored) {
                // On failure noticeChecked is not updated, so the next call retries without
                // waiting for the interval.
                ui.post(() -> noticeFetching = false);
            }
        });
    }

}
