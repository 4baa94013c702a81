package com.evsanix.app;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    private SharedPreferences prefs;
    private CatalogStore catalog;
    /**
     * A single thread runs these requests one at a time, in the order they were submitted.
     */
    private final ExecutorService animeWorker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Future<?> resultsTask;
    /**
     * This is written on the main thread and compared inside posted callbacks, which tells a stale
     * request from the current one.
     */
    private volatile long generation;

    private LinearLayout body;

    private GridView grid;
    private LinearLayout searchPagination;
    private long pageOffset;
    private long total;
    private boolean appendingResults;
    private boolean resultsPending;

    private TextView resultsStatus;
    private ProgressBar searchProgress;

    private LinearLayout resultsBox;
    private boolean ready;
    private boolean searching;
    private String source = "";
    private String auxiliary = "";
    private String sourceType = "Playlist M3U";
    private boolean loading;
    // Mostra o carregamento apenas quando os resultados demoram a chegar.
    private final Runnable slowContent = () -> {
        // The null check keeps a second loading overlay from opening over one already shown.
        if (resultsPending && ready && !isFinishing() && !isDestroyed() && contentLoading == null) {
            showContentLoading();
        }
    };

    private void menuRow(LinearLayout box, String title, String subtitle, String key, Runnable action) {
        LinearLayout row = EvsanixUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 14));
        FrameLayout icon = new FrameLayout(this);
        icon.setBackground(EvsanixUi.round(this, 0xff242535, 12, false));
        icon.addView(new EvsanixUi.Icon(this, key, 0xffb5a2e3), new FrameLayout.LayoutParams(EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 20), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 38), EvsanixUi.dp(this, 38)));
        LinearLayout text = EvsanixUi.column(this);
        text.setPadding(EvsanixUi.dp(this, 14), 0, EvsanixUi.dp(this, 8), 0);
        TextView name = EvsanixUi.text(this, title, 14, 0xffb2bed2, true);
        add(text, name, 3);
        TextView detail = EvsanixUi.text(this, subtitle, 11, EvsanixUi.MUTED, false);
        detail.setMaxLines(2);
        text.addView(detail);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(EvsanixUi.text(this, "›", 18, EvsanixUi.MUTED, false));
        row.setContentDescription(title);
        row.setFocusable(true);
        row.setOnClickListener(value -> action.run());
        add(box, row, 0);
        View divider = new View(this);
        divider.setBackgroundColor(0xff202130);
        box.addView(divider, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, 1)));
    }

    private void showPrivacy() {
        Dialog dialog = new Dialog(this);
        LinearLayout box = paddedColumn(20);
        box.setBackground(EvsanixUi.round(this, 0xff171f2d, 22, false));
        add(box, EvsanixUi.text(this, "Privacidade", 20, EvsanixUi.WHITE, true), 14);
        TextView text = EvsanixUi.text(this, "Seus dados de acesso ficam nos dados privados deste aparelho e são enviados à fonte informada e ao painel MisticPlay para autenticação e ativação. Favoritos, perfis e progresso são armazenados pelo aplicativo. Consulte a política completa para conhecer o tratamento dos dados e diagnósticos.", 13, EvsanixUi.MUTED, false);
        text.setLineSpacing(EvsanixUi.dp(this, 3), 1f);
        add(box, text, 22);
        TextView link = EvsanixUi.text(this, "Política completa: app.vendor.example/privacidade", 13, EvsanixUi.MUTED, false);
        link.setOnClickListener(value -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/privacidade"))));
        add(box, link, 20);
        TextView ok = EvsanixUi.text(this, "Entendi", 13, EvsanixUi.ACCENT, true);
        ok.setGravity(Gravity.END);
        ok.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 16), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 10));
        ok.setOnClickListener(value -> dialog.dismiss());
        add(box, ok, 0);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        dialog.setContentView(scroll);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            // The dialog width is the screen minus 40dp, capped at 720dp. It is set after show()
            // because the window may be null before that.
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(this, 40), EvsanixUi.dp(this, 720)), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(0.7f);
        }
    }

    private void emptySearch() {
        // Before the results page exists there is nothing to reset.
        if (resultsBox == null) return;
        // Detaching the adapter keeps earlier results from showing behind the hint.
        if (grid != null) grid.setAdapter(null);
        if (searchPagination != null) searchPagination.setVisibility(View.GONE);
        resultsBox.removeAllViews();
        if (resultsStatus != null) resultsStatus.setVisibility(View.GONE);
        if (searchProgress != null) searchProgress.setVisibility(View.GONE);
        LinearLayout card = EvsanixUi.row(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 14));
        card.setBackground(MobileStyle.neutral(this, 0xff131827, 20));
        FrameLayout icon = new FrameLayout(this);
        icon.setBackground(MobileStyle.gradient(this, 12));
        icon.addView(new EvsanixUi.Icon(this, "search", EvsanixUi.WHITE), new FrameLayout.LayoutParams(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18), Gravity.CENTER));
        card.addView(icon, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 36), EvsanixUi.dp(this, 36)));
        TextView hint = EvsanixUi.text(this, "Digite para buscar e encontrar mais rápido.", 12, EvsanixUi.MUTED, false);
        hint.setPadding(EvsanixUi.dp(this, 12), 0, 0, 0);
        card.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
        // The hint card is the screen width minus 56dp, but no wider than 380dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.min(getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(this, 56), EvsanixUi.dp(this, 380)), -2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The top margin is 35% of the screen height, with a 60dp minimum. For example, an 800dp
        // screen gives 280dp.
        params.topMargin = EvsanixUi.dp(this, Math.max(60, getResources().getConfiguration().screenHeightDp * 0.35f));
        resultsBox.addView(card, params);
    }

    private void showAnime(long offset) {
        auxiliary = "";
        searching = false;
        // Any preview is released before the screen is rebuilt for the grid.
        releasePreview();
        resetScreen(true);
        LinearLayout page = paddedColumn(12);
        body.addView(page, new LinearLayout.LayoutParams(-1, -1));
        add(page, toolbar("Animes", () -> navigate(0), null), 12);
        resultsStatus = EvsanixUi.text(this, "Organizando animes…", 11, EvsanixUi.MUTED, false);
        add(page, resultsStatus, 8);
        searchProgress = new LoadingIndicator(this);
        add(page, searchProgress, 4);
        grid = new GridView(this);
        grid.setNumColumns(catalogColumns(false));
        grid.setHorizontalSpacing(EvsanixUi.dp(this, 8));
        grid.setVerticalSpacing(EvsanixUi.dp(this, 12));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        // Carrega a próxima página ao chegar perto do fim da grade.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // The `total` parameter here is the adapter's item count and shadows the field of
                // the same name. The next page loads once the last visible item is within 9 of the
                // end. For example, with total 200, first 185 and visible 6, 191 is not below 191,
                // so it loads. At the top of the grid, or while a request is pending, nothing is
                // requested.
                if (first <= 0 || visible <= 0 || first + visible < total - 9 || resultsPending) return;
                long next = pageOffset + 200;
                // This stops paging once the next offset would reach the catalog total.
                if (next < MainActivity.this.total) requestAnimeResults(next);
            }
        });
        requestAnimeResults(offset);
    }

    private void requestAnimeResults(long offset) {
        if (resultsTask != null) resultsTask.cancel(true);
        resultsPending = true;
        // Results are appended only when a grid is already filled and this offset is exactly the
        // next 200-item page. For example, pageOffset 400 and offset 600 appends, while any other
        // offset replaces the grid.
        appendingResults = (grid != null && grid.getAdapter() != null && offset == pageOffset + 200);
        // Each request bumps the generation, and a callback only touches the screen if its
        // generation is still current, so results from a superseded request are dropped. The
        // cancel above only interrupts the worker, so this check is what actually discards stale
        // results.
        long currentGeneration = ++generation;
        final long requestedOffset = offset;
        // The catalog and the kids flag are read on the main thread before submitting, so the
        // worker uses the values from the moment of the request.
        CatalogStore requestedCatalog = catalog;
        boolean kids = Profiles.kids(prefs);
        // The pending callback is removed first so only one delayed loader check is queued per
        // request.
        ui.removeCallbacks(slowContent);
        ui.postDelayed(slowContent, 650);
        resultsTask = animeWorker.submit(() -> {
            try {
                final CatalogStore.Page result = kids
                        ? requestedCatalog.kidsPage("anime", "", null, null, requestedOffset, 0)
                        : requestedCatalog.collectionPage("anime", "", null, null, requestedOffset, 0);
                ui.post(() -> { if (!isDestroyed() && generation == currentGeneration) showResults(result, 0); });
            } catch (Exception error) {
                ui.post(() -> { if (!isDestroyed() && generation == currentGeneration) {
                        resultsPending = false;
                        ui.removeCallbacks(slowContent);
                        // The overlay is dismissed only after activation and while no other
                        // loading is in progress.
                        if (ready && !loading) dismissContentLoading();
                        resultsStatus.setText("Não foi possível abrir os animes. Tente novamente.");
                        searchProgress.setVisibility(View.GONE);
                        } });
            }
        });
    }

    private void animeSection(LinearLayout page, String title, List<PlaylistParser.Entry> entries) {
        add(page, EvsanixUi.text(this, title, 17, EvsanixUi.WHITE, true), 12);
        if (entries.isEmpty()) { add(page, EvsanixUi.text(this, "Nenhum conteúdo de anime desta categoria na sua lista.", 12, EvsanixUi.MUTED, false), 20); return; }
        // Column count follows screen width: 600dp or more gives 4, under 360dp gives 2, and
        // anything else gives 3.
        int columns = getResources().getConfiguration().screenWidthDp >= 600 ? 4 : getResources().getConfiguration().screenWidthDp < 360 ? 2 : 3;
        // Card width is the screen width minus 24dp of padding and 8dp per gap, split evenly. With
        // 3 columns that removes 40dp. Posters are 1.5 times as tall as they are wide.
        int card = (getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(this, 24 + (columns - 1) * 8)) / columns;
        for (int start = 0; start < entries.size(); start += columns) {
            LinearLayout row = EvsanixUi.row(this);
            for (int column = 0; column < columns; column++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                // The last column has no right margin, so the row ends flush with the padding.
                params.rightMargin = column == columns - 1 ? 0 : EvsanixUi.dp(this, 8);
                View cell;
                if (start + column < entries.size()) {
                    cell = poster(entries.get(start + column), card, Math.round(card * 1.5f));
                } else {
                    // Célula vazia só ocupa a largura para alinhar a última linha.
                    params.height = 0;
                    cell = new View(this);
                }
                row.addView(cell, params);
            }
            add(page, row, 12);
        }
    }

    private void showActivation() {
        LinearLayout page = paddedColumn(20);
        add(page, EvsanixUi.text(this, "Vínculo com o provedor", 19, EvsanixUi.WHITE, true), 14);
        add(page, EvsanixUi.text(this, ready ? "Status: Vinculado" : "Status: Aguardando ativação", 12, ready ? 0xff27c58b : EvsanixUi.MUTED, true), 12);
        add(page, EvsanixUi.text(this, "MAC deste aparelho", 12, EvsanixUi.MUTED, false), 6);
        TextView mac = EvsanixUi.text(this, DeviceIdentity.id(this), 21, EvsanixUi.WHITE, true);
        mac.setLetterSpacing(0.08f);
        mac.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 14));
        mac.setBackground(MobileStyle.neutral(this, EvsanixUi.INPUT, 12));
        add(page, mac, 14);
        add(page, EvsanixUi.text(this, "Mostre este MAC ao seu provedor. Ele pode vincular sua lista na página Usuários do site, e o aplicativo recebe o acesso automaticamente.", 13, EvsanixUi.MUTED, false), 16);
        TextView copy = EvsanixUi.button(this, "Copiar MAC", false);
        copy.setOnClickListener(value -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("MisticPlay", DeviceIdentity.id(this)));
            Toast.makeText(this, "MAC copiado", Toast.LENGTH_SHORT).show();
        });
        add(page, copy, 10);
        TextView open = EvsanixUi.button(this, "Ativar pelo site", true);
        // The id is encoded so it travels safely as a query value.
        open.setOnClickListener(value -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/usuarios?mac=" + Uri.encode(DeviceIdentity.id(this))))));
        add(page, open, 10);
        TextView refresh = EvsanixUi.button(this, "↻ Atualizar vínculo", false);
        refresh.setOnClickListener(value -> { DeviceSync.poll(this); Toast.makeText(this, "Consultando vínculo do aparelho…", Toast.LENGTH_SHORT).show(); });
        add(page, refresh, 0);
        MobileStyle.referenceSheet(this, page);
        // The link status is checked whenever the sheet opens, not only when the refresh button is
        // tapped.
        DeviceSync.poll(this);
    }

    private void showTransmissionMode() {
        TransmissionModeSheet.show(this, prefs, null);
    }

    // Guarda a nota no aparelho e compartilha o texto da avaliação.
    private void showRating() {
        LinearLayout page = paddedColumn(18);
        add(page, EvsanixUi.text(this, "Curtindo o MisticPlay?", 20, EvsanixUi.WHITE, true), 12);
        add(page, EvsanixUi.text(this, "Sua avaliação ajuda o app a crescer. Leva só um minutinho.", 12, EvsanixUi.MUTED, false), 16);
        RatingBar rating = new RatingBar(this, null, android.R.attr.ratingBarStyleSmall);
        // The first open shows 5 stars. A step of 1 keeps the value to whole stars, so the int
        // cast below loses nothing.
        rating.setIsIndicator(false); rating.setNumStars(5); rating.setStepSize(1); rating.setRating(prefs.getFloat("app_rating", 5));
        add(page, rating, 16);
        TextView submit = EvsanixUi.button(this, "★ Avaliar MisticPlay", true);
        submit.setOnClickListener(value -> { prefs.edit().putFloat("app_rating", rating.getRating()).apply();
            prefs.getString("remote_support_url", "");
            Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, "Minha avaliação do MisticPlay: " + (int)rating.getRating() + "/5 estrelas.");
            startActivity(Intent.createChooser(send, "Enviar avaliação")); });
        add(page, submit, 0);
        MobileStyle.sheet(this, page, 0.45f);
    }

    /**
     * A missing or malformed stored list reads as empty, so the next save keeps only the current
     * source.
     */
    private JSONArray sources() { try { return new JSONArray(prefs.getString("mobile_sources", "[]")); } catch (Exception ignored) { return new JSONArray(); } }
    // Atualiza a fonte informada sem substituir outras fontes já preservadas no aparelho.
    private void rememberSource() {
        // With no source entered, nothing is stored.
        if (source == null || source.isEmpty()) return;
        try { JSONArray values = sources(); JSONObject selected = null;
            // Sources are matched by URL. If duplicates exist, the last match is the one updated.
            for (int index = 0; index < values.length(); index++) { JSONObject item = values.optJSONObject(index); if (item != null && source.equals(item.optString("url"))) selected = item; }
            // A new source gets a random id, plus the pending label if one was set, or else the
            // URL's host.
            if (selected == null) { selected = new JSONObject().put("id", UUID.randomUUID().toString()).put("label", prefs.getString("pending_source_label", "").isEmpty() ? sourceName(source) : prefs.getString("pending_source_label", "")); values.put(selected); }
            // Type and access fields are overwritten on every call with the values currently
            // stored.
            selected.put("url", source).put("type", sourceType).put("code", prefs.getString("access_code", "")).put("user", prefs.getString("access_user", "")).put("password", prefs.getString("access_password", ""));
            // The pending label is consumed here so it is not applied to a later source.
            prefs.edit().putString("mobile_sources", values.toString()).remove("pending_source_label").apply();
        } catch (JSONException ignored) {}
    }
    /**
     * URLs that have no host, or that fail to parse, fall back to a generic name.
     */
    private String sourceName(String url) { try { String host = new URI(url).getHost(); return host == null ? "Minha fonte" : host; } catch (Exception ignored) { return "Minha fonte"; } }
}
