/*
 * Full-screen loading overlay that shows the brand and a progress bar, plus, on the first sync, a
 * checklist of stages with counts and a cancel link. The caller updates it through totals,
 * progress and status while loading, then calls complete when done. These methods only rewrite
 * text, colors and the bar, so like any view change they must run on the UI thread. Stage 0 turns
 * green with a check once any count or progress value is positive, and complete checks the other
 * stages.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class ContentLoading extends LinearLayout {
    static final long LETTER_MS = 0L;
    private final TextView[] stages = new TextView[5];
    private final TextView status;
    private final TextView progress;
    private final TextView counts;
    private final ProgressBar bar;
    private final boolean initial;
    private boolean connected;

    /**
     * Defaults to the first-sync layout.
     */
    ContentLoading(Context context, Runnable cancel) { this(context, cancel, true); }

    ContentLoading(Context context, Runnable cancel, boolean initial) {
        super(context);
        // When initial is false, only the logo, title and bar stay visible. The subtitle, stage
        // list, texts and cancel link are still created but set to GONE, so the update methods
        // still have targets.
        this.initial = initial;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(EvsanixUi.BG);
        // Being clickable lets the overlay consume touches so they do not reach the views
        // underneath.
        setClickable(true);
        setPadding(EvsanixUi.dp(context, 24), EvsanixUi.dp(context, 20),
                EvsanixUi.dp(context, 24), EvsanixUi.dp(context, 20));
        LinearLayout card = EvsanixUi.column(context);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // Card width is 290dp unless the screen is narrower than 290dp plus the 48dp of side
        // padding. On a screen 320dp wide it becomes 272dp.
        addView(card, new LayoutParams(Math.min(EvsanixUi.dp(context, 290),
                getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(context, 48)),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView logo = new ImageView(context);
        logo.setImageDrawable(new BrandDrawable(context, true));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("MisticPlay");
        card.addView(logo, new LayoutParams(EvsanixUi.dp(context, 170), EvsanixUi.dp(context, 60)));

        TextView title = EvsanixUi.text(context, initial ? "Sincronizando seus conteúdos" : "Carregando…", 14, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title);
        TextView subtitle = EvsanixUi.text(context, "Preparando tudo para a sua melhor experiência",
                10, EvsanixUi.MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        LayoutParams subtitleParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = EvsanixUi.dp(context, 6);
        subtitleParams.bottomMargin = EvsanixUi.dp(context, 18);
        card.addView(subtitle, subtitleParams);
        subtitle.setVisibility(initial ? VISIBLE : GONE);

        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // Stays indeterminate until progress produces a known percentage.
        bar.setIndeterminate(true);
        bar.setProgressTintList(ColorStateList.valueOf(EvsanixUi.PRIMARY));
        bar.setIndeterminateTintList(ColorStateList.valueOf(EvsanixUi.PRIMARY));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(EvsanixUi.BORDER));
        card.addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, EvsanixUi.dp(context, 3)));

        String[] labels = {"Conectando ao seu provedor", "Canais ao vivo", "Filmes", "Séries",
                "Preparando seu catálogo"};
        for (int i = 0; i < stages.length; i++) {
            stages[i] = EvsanixUi.text(context, "○  " + labels[i], 11, EvsanixUi.MUTED, false);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The first stage gets a larger gap to separate the list from the bar.
            params.topMargin = EvsanixUi.dp(context, i == 0 ? 20 : 12);
            card.addView(stages[i], params);
            stages[i].setVisibility(initial ? VISIBLE : GONE);
        }

        status = EvsanixUi.text(context, "", 10, EvsanixUi.MUTED, false);
        status.setGravity(Gravity.CENTER);
        LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = EvsanixUi.dp(context, 18);
        card.addView(status, statusParams);
        status.setVisibility(initial ? VISIBLE : GONE);
        progress = EvsanixUi.text(context, "", 10, EvsanixUi.MUTED, false);
        progress.setGravity(Gravity.CENTER);
        card.addView(progress);
        progress.setVisibility(initial ? VISIBLE : GONE);
        counts = EvsanixUi.text(context, "", 10, EvsanixUi.MUTED, false);
        counts.setGravity(Gravity.CENTER);
        card.addView(counts);
        counts.setVisibility(initial ? VISIBLE : GONE);

        TextView leave = EvsanixUi.text(context, "Cancelar", 11, EvsanixUi.MUTED, false);
        leave.setGravity(Gravity.CENTER);
        leave.setPadding(EvsanixUi.dp(context, 16), EvsanixUi.dp(context, 12),
                EvsanixUi.dp(context, 16), EvsanixUi.dp(context, 12));
        leave.setOnClickListener(v -> cancel.run());
        card.addView(leave);
        leave.setVisibility(initial ? VISIBLE : GONE);
    }

    /**
     * Rewrites stages 1 to 3 from scratch with an open circle on each call, so a count of zero
     * shows just the label. Calling this after complete restores the open circles.
     */
    void totals(long movies, long series, long live) {
        counts.setText(live + " ao vivo • " + movies + " filmes • " + series + " séries");
        if (movies + series + live > 0) connected();
        stages[1].setText("○  Canais ao vivo" + (live > 0 ? " · " + live : ""));
        stages[2].setText("○  Filmes" + (movies > 0 ? " · " + movies : ""));
        stages[3].setText("○  Séries" + (series > 0 ? " · " + series : ""));
    }

    private void connected() {
        connected = true;
        stages[0].setText("✓  Conectado ao seu provedor");
        stages[0].setTextColor(0xFF2BCE93);
    }

    long remaining() {
        // Sem atraso artificial.
        return 0L;
    }

    void refreshBrand() {
    }

    void progress(long processed, long catalog) { progress(processed, catalog, 0, 0); }

    void progress(long processed, long catalog, long downloaded, long downloadTotal) {
        // Uses parsed records against catalog size first. When that percentage is negative it
        // tries downloaded bytes instead, and if both are negative the bar spins and the text
        // reports only the record count.
        int percent = ContentProgress.percent(processed, catalog, false);
        if (percent < 0) percent = ContentProgress.percent(downloaded, downloadTotal, false);
        bar.setIndeterminate(percent < 0);
        if (percent >= 0) bar.setProgress(percent);
        // Any received record or byte shows that the provider answered.
        if (processed > 0 || downloaded > 0) connected();
        progress.setText(percent < 0 ? processed + " registros recebidos"
                : percent + "% • " + processed + " registros organizados");
    }

    void complete() {
        connected();
        bar.setIndeterminate(false);
        bar.setProgress(100);
        progress.setText("100% • Catálogo pronto");
        // Starts at 1 because stage 0 is marked by connected above. The circle swap keeps any
        // count suffix, so "○  Filmes · 12" becomes "✓  Filmes · 12".
        for (int index = 1; index < stages.length; index++) {
            stages[index].setText(stages[index].getText().toString().replace("○", "✓"));
            stages[index].setTextColor(EvsanixUi.WHITE);
        }
    }

    void status(String message) {
        status.setText(message);
        // Mirrors the message into the content description so accessibility services read the
        // current status.
        setContentDescription(message);
    }
}
