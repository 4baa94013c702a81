package com.evsanix.app;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    private SharedPreferences prefs;
    private final Map<Integer, Boolean> favoriteModes = new HashMap<>();
    private AppUpdater updates;
    private Set<String> favorites;
    private LinearLayout body;
    private CatalogStore.Overview overview;
    private int tab;
    private int loginMethod;
    private String auxiliary = "";
    private String auxBack = "home";
    private String streamOutput = "mpegts";
    private String source = "";
    private String sourceType = "Playlist M3U";
    private String loginMessage = "";
    private PlaylistParser.Entry selectedChannel;
    private PlaylistParser.Entry detailEntry;
    private boolean ready;
    private long noticeChecked;

    /**
     * Builds the saved-lists screen. fromSettings picks the toolbar's back target and is kept in
     * auxBack, so editSource can reopen this screen with the same back target after a save or
     * removal.
     */
    private void showLists(boolean fromSettings) {
        auxiliary = "lists";
        auxBack = fromSettings ? "settings" : "home";
        tab = 3;
        rememberSource();
        releasePreview();
        resetScreen(false);
        LinearLayout page = paddedColumn(22);
        body.addView(page, new LinearLayout.LayoutParams(-1, -1));
        LinearLayout heading = toolbar("Minhas listas", () -> {
            if (fromSettings) {
                showSettings();
            } else {
                navigate(0);
            }
        }, this::addSource);
        // The cast needs the toolbar's third child to be a TextView. Any other view type there
        // throws ClassCastException.
        TextView add = (TextView) heading.getChildAt(2);
        add.setText("+");
        heading.getChildAt(2).setContentDescription("Adicionar lista");
        add(page, heading, 22);

        ScrollView scroll = new ScrollView(this);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout column = EvsanixUi.column(this);
        scroll.addView(column);

        LinearLayout introCard = paddedColumn(22);
        GradientDrawable introBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF241B3D, 0xFF15334A, 0xFF211735});
        introBackground.setCornerRadius(EvsanixUi.dp(this, 30));
        introBackground.setStroke(EvsanixUi.dp(this, 1), EvsanixUi.BORDER);
        introCard.setBackground(introBackground);

        addBadge(introCard, "✦  Gerenciamento de listas", 10);
        addBadge(introCard, "ϟ  MisticPlay", 16);
        add(introCard,
                EvsanixUi.text(this, "Gerencie suas fontes com praticidade e clareza.", 26,
                        EvsanixUi.MUTED, true), 14);
        TextView info = EvsanixUi.text(this,
                "Veja qual lista está ativa, sincronize quando quiser e mantenha tudo organizado com mais facilidade.",
                14, EvsanixUi.MUTED, false);
        info.setLineSpacing(EvsanixUi.dp(this, 3), 1f);
        add(introCard, info, 22);
        // This counts every stored entry, including non-object entries that the loop below skips.
        // The badge can therefore show more lists than there are cards.
        addBadge(introCard, sources().length() + " listas conectadas", 0);
        add(column, introCard, 30);

        LinearLayout active = EvsanixUi.row(this);
        active.setGravity(Gravity.CENTER_VERTICAL);
        active.setPadding(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 20),
                EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 20));
        active.setBackground(MobileStyle.gradient(this, 28));
        FrameLayout emblem = new FrameLayout(this);
        emblem.setBackground(EvsanixUi.round(this, 0xFF8172FF, 18, false));
        emblem.addView(new EvsanixUi.Icon(this, "shield", EvsanixUi.WHITE),
                new FrameLayout.LayoutParams(EvsanixUi.dp(this, 25), EvsanixUi.dp(this, 25),
                        Gravity.CENTER));
        active.addView(emblem, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 52),
                EvsanixUi.dp(this, 52)));
        LinearLayout activeText = EvsanixUi.column(this);
        activeText.setPadding(EvsanixUi.dp(this, 14), 0, EvsanixUi.dp(this, 8), 0);
        add(activeText, EvsanixUi.text(this, "Fonte ativa", 17, EvsanixUi.MUTED, true), 5);
        TextView activeName = EvsanixUi.text(this, sourceName(source), 13, EvsanixUi.MUTED, true);
        activeName.setMaxLines(2);
        activeName.setEllipsize(TextUtils.TruncateAt.END);
        add(activeText, activeName, 5);
        add(activeText,
                EvsanixUi.text(this, "Tipo: " + (AccessValidator.apiAddress(source) != null ? "Xtream" : "M3U"), 12,
                        EvsanixUi.MUTED, false), 0);
        active.addView(activeText, new LinearLayout.LayoutParams(0, -2, 1));
        TextView syncButton = EvsanixUi.button(this, "↻ Sincronizar", false);
        syncButton.setTextSize(12f);
        // Re-syncs the active source with its current type. The true flag is the same one
        // "Atualizar catálogo" passes.
        syncButton.setOnClickListener(button -> load(source, sourceType, true));
        active.addView(syncButton);
        add(column, active, 14);

        JSONArray saved = sources();
        // Non-object entries are skipped, not rendered or removed.
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // The active list is matched on its stored url, not its id. Two entries with the same
            // url would both show as active.
            boolean current = source.equals(item.optString("url"));
            LinearLayout card = paddedColumn(20);
            card.setBackground(MobileStyle.gradient(this, 28));
            TextView name = EvsanixUi.text(this, item.optString("label", "Minha lista"), 18,
                    EvsanixUi.MUTED, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            add(card, name, 10);
            // The label is Xtream when the url resolves to an API address. Otherwise it is the
            // stored type, and "Minha lista" when no type is stored.
            add(card, EvsanixUi.text(this, AccessValidator.apiAddress(item.optString("url")) != null ? "Xtream"
                    : item.optString("type", "Minha lista"), 14, EvsanixUi.MUTED, false), 14);
            addBadge(card, current ? "✓  Fonte ativa" : "◈  Base estável", 14);
            LinearLayout buttons = EvsanixUi.row(this);
            TextView use = EvsanixUi.button(this, current ? "✓  Ativa" : "✓  Ativar", !current);
            // The active list's button is disabled, so activating it again cannot trigger a
            // reload.
            use.setEnabled(!current);
            use.setOnClickListener(button -> {
                rememberSource();
                String code = item.optString("code");
                // Entries saved without a code are loaded straight from their url. Coded entries
                // go through resolveAndLoad with their stored user and password.
                if (code.isEmpty()) {
                    load(item.optString("url"), item.optString("type"), false);
                } else {
                    resolveAndLoad(code, item.optString("user"), item.optString("password"));
                }
            });
            buttons.addView(use, new LinearLayout.LayoutParams(0, -2, 1));
            TextView manage = EvsanixUi.button(this, "Gerenciar", false);
            manage.setOnClickListener(button -> editSource(item));
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1);
            left.leftMargin = EvsanixUi.dp(this, 10);
            buttons.addView(manage, left);
            add(card, buttons, 0);
            add(column, card, 14);
        }

        LinearLayout foot = EvsanixUi.row(this);
        foot.setGravity(Gravity.END);
        TextView primary = EvsanixUi.button(this, "+  Adicionar lista", true);
        primary.setOnClickListener(view -> addSource());
        foot.addView(primary);
        add(page, foot, 0);
    }

    /**
     * Opens a sheet to rename or remove one saved list. Entries are matched by their "id" field,
     * so item must carry the same id as its stored copy.
     */
    private void editSource(JSONObject item) {
        LinearLayout content = paddedColumn(16);
        EditText field = EvsanixUi.input(this, "Nome da lista", InputType.TYPE_CLASS_TEXT);
        field.setText(item.optString("label"));
        add(content, field, 12);
        TextView save = EvsanixUi.button(this, "Salvar", true);
        // Holder so the listeners can dismiss the sheet created at the end
        Dialog[] dialog = {null};
        save.setOnClickListener(view -> {
            try {
                JSONArray api = sources();
                for (int i = 0; i < api.length(); i++) {
                    JSONObject source = api.optJSONObject(i);
                    if (source != null && item.optString("id").equals(source.optString("id"))) {
                        // Only the freshly read array is changed, not item. The screen is rebuilt
                        // from storage below, so the new label shows from there.
                        source.put("label", field.getText().toString().trim());
                    }
                }
                prefs.edit().putString("mobile_sources", api.toString()).apply();
                // dialog[0] is assigned at the end of this method, before any button in the sheet
                // can be tapped.
                dialog[0].dismiss();
                showLists(auxBack.equals("settings"));
            } catch (Exception ignored) {
            }
        });
        add(content, save, 8);
        TextView remove = EvsanixUi.button(this, "Remover lista salva", false);
        remove.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Remover esta lista?")
                .setMessage("Seus favoritos e o progresso dos perfis serão mantidos.")
                .setPositiveButton("Remover", (confirm, which) -> {
                    // The stored array is rebuilt without the matching id. Non-object entries are
                    // dropped too.
                    JSONArray next = new JSONArray();
                    JSONArray old = sources();
                    for (int i = 0; i < old.length(); i++) {
                        JSONObject stored = old.optJSONObject(i);
                        if (stored != null && !item.optString("id").equals(stored.optString("id"))) {
                            next.put(stored);
                        }
                    }
                    prefs.edit().putString("mobile_sources", next.toString()).apply();
                    // Removing the active list also clears its stored url and access fields and
                    // drops to the login screen, because nothing is loaded any more.
                    if (source.equals(item.optString("url"))) {
                        prefs.edit().remove("playlist_url").remove("access_code")
                                .remove("access_user").remove("access_password").apply();
                        source = "";
                        ready = false;
                        // The sheet is dismissed before the screen changes, so it does not stay
                        // over the login view.
                        dialog[0].dismiss();
                        auxiliary = "";
                        showLogin();
                    } else {
                        dialog[0].dismiss();
                        showLists(auxBack.equals("settings"));
                    }
                }).setNegativeButton("Voltar", null).show());
        add(content, remove, 0);
        dialog[0] = MobileStyle.sheet(this, content, 0.5f);
    }

    /**
     * rememberSource runs first so the current source is kept before the login screen starts a new
     * one. Login is reset to its first method with no message.
     */
    private void addSource() {
        rememberSource();
        loginMethod = 0;
        loginMessage = "";
        showLogin();
    }

    /**
     * The whole screen is rebuilt on each call. Handlers below call this method again after
     * changing a preference, so the labels show the new value.
     */
    private void showAdvancedSettings() {
        auxiliary = "advanced";
        resetScreen(false);
        ScrollView scroll = scroll(body);
        LinearLayout content = paddedColumn(16);
        scroll.addView(content);
        add(content, toolbar("Reprodução e histórico", this::showSettings, null), 14);

        section(content, "Controle parental");
        TextView parental = EvsanixUi.button(this, "Alterar senha parental • conteúdos 18+", false);
        add(content, parental, 12);
        parental.setOnClickListener(view -> ParentalControl.settings(this));

        LinearLayout profile = EvsanixUi.row(this);
        profile.setGravity(Gravity.CENTER_VERTICAL);
        profile.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12),
                EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 12));
        profile.setBackground(EvsanixUi.round(this, 0xFF211330, 16, true));
        JSONObject activeProfile = Profiles.current(prefs);
        RoundAvatar avatar = new RoundAvatar(this);
        avatar.setImageBitmap(ProfileActivity.imageFor(this, activeProfile));
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable avatarShape = new GradientDrawable();
        avatarShape.setShape(GradientDrawable.OVAL);
        avatarShape.setColor(EvsanixUi.ACCENT);
        avatar.setBackground(avatarShape);
        avatar.setClipToOutline(true);
        profile.addView(avatar, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 64),
                EvsanixUi.dp(this, 64)));
        LinearLayout profileLabels = EvsanixUi.column(this);
        profileLabels.setPadding(EvsanixUi.dp(this, 14), 0, 0, 0);
        add(profileLabels, EvsanixUi.text(this, activeProfile.optString("name", "Principal"), 20,
                EvsanixUi.WHITE, true), 4);
        add(profileLabels, EvsanixUi.text(this, "Trocar perfil", 14, EvsanixUi.MUTED, false), 0);
        profile.addView(profileLabels, new LinearLayout.LayoutParams(0, -2, 1));
        profile.setFocusable(true);
        profile.setContentDescription("Trocar perfil. Perfil atual: "
                + activeProfile.optString("name"));
        add(content, profile, 12);
        profile.setOnClickListener(view -> Profiles.choose(this, () -> {
            releasePreview();
            selectedChannel = null;
            detailEntry = null;
            // Each profile has its own preferences. prefs is swapped first so favorites and later
            // reads come from the chosen profile.
            prefs = Profiles.preferences(this);
            // The set is copied because Android forbids changing the set returned by getStringSet.
            favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
            // Cached favorite modes belong to the previous profile.
            favoriteModes.clear();
            tab = 0;
            showExplore();
        }));

        TextView stream = EvsanixUi.button(this, "Transmissão • " +
                prefs.getString("stream_mode", "Estabilidade"), false);
        add(content, stream, 12);
        stream.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Modo de transmissão")
                .setItems(new String[]{"Estabilidade", "Antispoiler", "Econômico"},
                        (dialog, which) -> {
                            // which indexes the list at setItems. Both arrays must hold the same
                            // labels in the same order.
                            prefs.edit().putString("stream_mode",
                                    new String[]{"Estabilidade", "Antispoiler", "Econômico"}[which]).apply();
                            showAdvancedSettings();
                        }).show());
        settingSwitch(content, "Ajuste inteligente de imagem", "smart_image", true);
        settingSwitch(content, "Enviar diagnóstico de reprodução", "telemetry", true);

        addNotices(content);

        LinearLayout identity = panel();
        brand(identity, false);
        add(identity, EvsanixUi.text(this, "MAC / ID do app: " + DeviceIdentity.id(this), 16,
                EvsanixUi.WHITE, true), 12);
        gap(identity, 14);
        TextView credentials = EvsanixUi.button(this, "Mostrar dados do acesso", false);
        // The access data are shown only through the Profiles.gate callback, using the current
        // profile from the raw preferences.
        credentials.setOnClickListener(button -> Profiles.gate(this, Profiles.current(Profiles.raw(this)),
                this::showAccessCredentials));
        identity.addView(credentials);
        add(content, identity, 22);

        section(content, "Reprodução");
        LinearLayout playback = panel();
        TextView engine = EvsanixUi.button(this, "Motor padrão  •  "
                + (PlaybackOptions.index(prefs) == 0 ? "MisticPlay"
                : PlaybackOptions.LABELS[PlaybackOptions.index(prefs)]), false);
        add(playback, engine, 12);
        engine.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Motor de reprodução")
                .setSingleChoiceItems(PlaybackOptions.LABELS, PlaybackOptions.index(prefs), (dialog, which) -> {
                    // LABELS and IDS are parallel arrays. The index picked in LABELS selects the
                    // stored id.
                    prefs.edit().putString("player_engine", PlaybackOptions.IDS[which]).apply();
                    dialog.dismiss();
                    showAdvancedSettings();
                }).setNegativeButton("Voltar", null).show());
        TextView format = EvsanixUi.button(this, "Formato do conteúdo  •  "
                + (streamOutput.equals("hls") ? "HLS" : "MPEG-TS"), false);
        add(playback, format, 12);
        format.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Formato do conteúdo")
                .setSingleChoiceItems(new String[]{"MPEG-TS", "HLS"},
                        streamOutput.equals("hls") ? 1 : 0, (dialog, which) -> {
                    // The field is updated together with the preference because the format label
                    // and checked item read streamOutput, not prefs. For example, picking item 1
                    // stores "hls".
                    streamOutput = which == 1 ? "hls" : "mpegts";
                    prefs.edit().putString("stream_output", streamOutput).apply();
                    dialog.dismiss();
                    showAdvancedSettings();
                }).setNegativeButton("Voltar", null).show());
        settingSwitch(playback, "Iniciar reprodução automaticamente", "autoplay", true);
        settingSwitch(playback, "Retomar filmes e episódios", "resume", true);
        add(playback, EvsanixUi.text(this,
                "MisticPlay e Android reproduzem no app. VLC e outros players abrem o aplicativo instalado. " +
                        "O formato se aplica a canais compatíveis na próxima reprodução, sem baixar o catálogo novamente.",
                12, EvsanixUi.MUTED, false), 0);
        add(content, playback, 22);

        TextView config = EvsanixUi.button(this, "Sincronizar configurações do painel", false);
        config.setOnClickListener(button -> refreshConfig(true));
        add(content, config, 12);
        TextView checkNotices = EvsanixUi.button(this, "Verificar avisos do painel", false);
        add(content, checkNotices, 22);
        checkNotices.setOnClickListener(button -> {
            // noticeChecked is zeroed before refreshNotices runs, so the check starts with no
            // recorded time.
            noticeChecked = 0L;
            refreshNotices();
        });

        section(content, "Fonte");
        LinearLayout sourcePanel = panel();
        // A stored access code takes precedence: the type then reads "Código MisticPlay" instead
        // of sourceType.
        settingsRow(sourcePanel, "Tipo", prefs.getString("access_code", "").isEmpty()
                ? sourceType : "Código MisticPlay");
        if (!prefs.getString("access_code", "").isEmpty()) {
            settingsRow(sourcePanel, "Código", prefs.getString("access_code", ""));
        }
        // Only a url starting with "https:" is reported as HTTPS. Anything else, including an
        // empty source, shows HTTP.
        settingsRow(sourcePanel, "Transporte", source.startsWith("https:") ? "HTTPS" : "HTTP");
        // Needs overview to be non-null. Only the first count is shown.
        settingsRow(sourcePanel, "Conteúdos únicos", number(overview.counts[0]));
        TextView refresh = EvsanixUi.button(this, "Atualizar catálogo", false);
        add(sourcePanel, refresh, 10);
        refresh.setOnClickListener(button -> {
            // A coded source is resolved again with its stored credentials and the extra true
            // flag. Otherwise the current url is reloaded with the same flag the sync button uses.
            String code = prefs.getString("access_code", "");
            if (!code.isEmpty()) {
                resolveAndLoad(code, prefs.getString("access_user", ""),
                        prefs.getString("access_password", ""), true);
            } else {
                load(source, sourceType, true);
            }
        });
        TextView changeSource = EvsanixUi.button(this, "Alterar conexão", true);
        add(sourcePanel, changeSource, 0);
        changeSource.setOnClickListener(button -> {
            loginMessage = "";
            showLogin();
        });
        add(content, sourcePanel, 22);

        section(content, "Busca e histórico");
        LinearLayout history = panel();
        settingsRow(history, "Buscas recentes", Integer.toString(
                prefs.getStringSet("searches", Collections.emptySet()).size()));
        TextView clearSearches = EvsanixUi.button(this, "Limpar buscas recentes", false);
        add(history, clearSearches, 10);
        clearSearches.setOnClickListener(button -> {
            prefs.edit().remove("searches").apply();
            showAdvancedSettings();
        });
        settingsRow(history, "Em andamento", Integer.toString(PlaybackHistory.count(prefs)));
        TextView clearPlayback = EvsanixUi.button(this, "Limpar progresso de reprodução", false);
        add(history, clearPlayback, 10);
        clearPlayback.setOnClickListener(button -> {
            PlaybackHistory.clear(prefs);
            showAdvancedSettings();
        });
        // Reads the in-memory set, so favorites must already be loaded when this screen opens.
        settingsRow(history, "Favoritos", Integer.toString(favorites.size()));
        TextView clearFavorites = EvsanixUi.button(this, "Limpar favoritos", false);
        add(history, clearFavorites, 0);
        clearFavorites.setOnClickListener(button -> new AlertDialog.Builder(this)
                .setTitle("Limpar favoritos?")
                .setMessage("Remover todos os favoritos salvos neste aparelho.")
                .setPositiveButton("Limpar", (dialog, which) -> {
                    // The memory set and the stored key are cleared together, so the count and the
                    // stored favorites stay in step.
                    favorites.clear();
                    prefs.edit().remove("favorites").apply();
                    showAdvancedSettings();
                }).setNegativeButton("Voltar", null).show());
        add(content, history, 22);

        section(content, "Acessibilidade");
        LinearLayout accessibility = panel();
        settingsRow(accessibility, "Tamanho do texto", "Segue o sistema");
        add(accessibility, EvsanixUi.text(this,
                "Controles com área de toque ampla e descrições para o TalkBack. A navegação não usa animações.",
                13, EvsanixUi.MUTED, false), 0);
        add(content, accessibility, 22);

        section(content, "Atualização do app");
        TextView update = EvsanixUi.button(this, "Verificar atualização", false);
        add(content, update, 20);
        update.setOnClickListener(button -> updates.check(true));

        section(content, "Dados e sessão");
        LinearLayout data = panel();
        add(data,
                EvsanixUi.text(this,
                        "O acesso, os favoritos e o progresso ficam nos dados privados do MisticPlay neste aparelho.",
                        13, EvsanixUi.MUTED, false), 14);
        TextView logout = EvsanixUi.button(this, "Desconectar e apagar dados", false);
        logout.setTextColor(0xFFFF8585);
        add(data, logout, 0);
        logout.setOnClickListener(button -> signOut());
        add(content, data, 22);

        String support = prefs.getString("remote_support_url", "");
        // The support button appears only when a support url is stored. Its label falls back to
        // "Suporte".
        if (!support.isEmpty()) {
            TextView button = EvsanixUi.button(this, prefs.getString("remote_support_label",
                    "Suporte"), true);
            button.setOnClickListener(view -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(support)));
                } catch (ActivityNotFoundException missing) {
                    new AlertDialog.Builder(this)
                            .setTitle("Suporte")
                            .setMessage(support)
                            .setPositiveButton("Fechar", null)
                            .show();
                }
            });
            add(content, button, 12);
        }
        TextView note = EvsanixUi.text(this, "MisticPlay • v" + appVersion(), 12,
                EvsanixUi.MUTED, false);
        note.setGravity(Gravity.CENTER);
        add(content, note, 12);
    }

    /**
     * Section heading: a bold muted title with a 12dp gap below.
     */
    private void section(LinearLayout parent, String title) {
        add(parent, EvsanixUi.text(this, title, 16, EvsanixUi.MUTED, true), 12);
    }

    /**
     * The label takes the free width through weight 1, so the value sits at the right edge.
     */
    private void settingsRow(LinearLayout panel, String label, String value) {
        LinearLayout row = EvsanixUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, EvsanixUi.dp(this, 12), 0, EvsanixUi.dp(this, 12));
        row.addView(EvsanixUi.text(this, label, 15, EvsanixUi.WHITE, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(EvsanixUi.text(this, value, 13, EvsanixUi.MUTED, false));
        add(panel, row, 8);
    }
}
