package com.evsanix.app;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.ui.PlayerView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public final class MainActivity extends FragmentActivity {
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final PosterLoader artwork = new PosterLoader();
  private SharedPreferences prefs;
  private EditText userField, passwordField, accessNameField;
  private String loginAddressDraft = "";
  private String loginUserDraft = "";
  private String loginNameDraft = "";
  private final Map<Integer, Boolean> favoriteModes = new HashMap<>();
  private boolean loading;
  private boolean ready;
  private volatile long generation;
  private boolean searching;
  private int searchKind = 0;
  private String searchFacet;
  private String auxiliary = "";
  private Future<?> resultsTask, detailsTask, epgTask;
  private Future<?> kidsTask;
  private TextView noticeBanner;
  private Bundle detailsOrigin;
  private int tab;
  private LinearLayout body, nav;
  private LinearLayout shell, searchPagination;
  private int libraryKind = 1;
  private boolean resultsPending, appendingResults, onlyFavorites, loginVisible;
  private LinearLayout resultsBox;
  private LinearLayout noticeHost;
  private String pendingCode = "", pendingUser = "";
  private ProgressBar searchProgress;
  private TextView resultsStatus;
  private TextView enter, cancel;
  private TextView loginStatus;
  private long pageOffset;
  private String collection;
  private String category, query = "";
  private Runnable searchWork;
  private String loginMessage = "";
  // Shows the content loading overlay while results are still pending.
  private final Runnable slowContent = () -> {
    if (resultsPending && ready && !isFinishing() && !isDestroyed() && contentLoading == null) {
      showContentLoading();
    }
  };
  private PlayerView previewView;
  private NativePreview nativePreview;
  private LinearLayout qualityOptions;
  private TextView pageLabel;
  private LinearLayout epgHost;
  private ListView channels;
  private PlaylistParser.Entry detailEntry;
  private HeroCarousel heroCarousel;
  private GridView grid;
  private int loginMethod;
  private EditText serverField;
  private int restoreGridPosition = -1;
  private CastPlayback previewCast;
  private final Map<String, List<WeakReference<TextView>>> cardPlotViews = new HashMap<>();
  /**
   * Tears down the current screen and rebuilds the empty frame: a notice banner on top, a body
   * that takes the remaining height and, when withNav is set, the bottom dock. Every screen
   * builder calls this first, so any view field it nulls must be looked up again after the call.
   */
  private void resetScreen(boolean withNav) {
    loginVisible = false;
    dismissReadyNotice();
    if (heroCarousel != null) {
      heroCarousel.paused(true);
      heroCarousel = null;
    }
    // The delayed overlay callback is removed before the overlay is dismissed, so it cannot
    // reappear over the new screen.
    ui.removeCallbacks(slowContent);
    dismissContentLoading();
    artwork.abandon();
    if (kidsTask != null) {
      kidsTask.cancel(true);
      kidsTask = null;
    }
    if (previewCast != null) {
      previewCast.close();
      previewCast = null;
    }
    cardPlotViews.clear();
    // Bumping the generation marks work started for the previous screen as stale. The field is
    // volatile, so a background task comparing against its saved value sees the new count.
    generation++;
    if (resultsTask != null) {
      resultsTask.cancel(true);
    }
    if (searchWork != null) {
      ui.removeCallbacks(searchWork);
    }
    if (body != null) {
      body.animate().cancel();
    }
    resultsPending = false;
    appendingResults = false;
    // Clearing the shell drops the old dock too, so nav is nulled and rebuilt only when withNav is
    // true.
    shell.removeAllViews();
    nav = null;
    noticeBanner = EvsanixUi.button(this, "", true);
    noticeBanner.setTextSize(13);
    noticeBanner.setMaxLines(2);
    noticeBanner.setEllipsize(TextUtils.TruncateAt.END);
    noticeBanner.setVisibility(View.GONE);
    LinearLayout.LayoutParams noticeParams =
        new LinearLayout.LayoutParams(-1, -2);
    noticeParams.setMargins(
        EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8),
        EvsanixUi.dp(this, 12), 0);
    shell.addView(noticeBanner, noticeParams);
    body = EvsanixUi.column(this);
    // A height of 0 with weight 1 makes the body fill whatever the banner and dock leave.
    shell.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    if (epgTask != null) {
      epgTask.cancel(true);
    }
    if (detailsTask != null) {
      detailsTask.cancel(true);
    }
    epgHost = null;
    noticeHost = null;
    grid = null;
    searchPagination = null;
    channels = null;
    resultsBox = null;
    resultsStatus = null;
    searchProgress = null;
    pageLabel = null;
    previewView = null;
    nativePreview = null;
    qualityOptions = null;
    // The dock is added after the body, so it always sits at the bottom of the shell.
    if (withNav) buildNav();
    renderNotices();

    ScreenMotion.enter(body);
  }
  private void buildNav() {
    nav = EvsanixUi.row(this);
    nav.setGravity(Gravity.CENTER_VERTICAL);
    nav.setPadding(EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 4));
    nav.setBackground(EvsanixUi.round(this, 0xEF181A22, 30, true));
    String[] labels = new String[] {"Início", "Ao Vivo", "Filmes", "Séries", "Esportes", "Animes"};
    String[] icons = new String[] {"home", "live", "movie", "series", "court", "anime"};
    // The highlighted item checks state in this order: searching highlights nothing (-1), then the
    // football collection (4), then the anime query (5), then tab 1 (1). Tab 2 gives 3 when
    // libraryKind is 2 and 2 otherwise, and anything else gives 0. For example, tab 2 with
    // libraryKind 1 highlights "Filmes".
    int active = searching ? -1 : collection != null && collection.equals("football") ? 4
        : query.equals("anime") ? 5 : tab == 1 ? 1 : tab == 2 ? libraryKind == 2 ? 3 : 2 : 0;
    // labels and icons are read by the same index, and the click handler maps those indices to
    // destinations, so all three must keep the same order.
    for (int index = 0; index < labels.length; index++) {
      LinearLayout item = EvsanixUi.column(this);
      item.setGravity(Gravity.CENTER);
      FrameLayout iconWell = new FrameLayout(this);
      if (index == active) {
        item.setBackground(MobileStyle.neutral(this, 0xff34353d, 30));
      }
      iconWell.addView(
          new EvsanixUi.Icon(this, icons[index], index == active ? EvsanixUi.WHITE : EvsanixUi.MUTED),
          new FrameLayout.LayoutParams(EvsanixUi.dp(this, 22), EvsanixUi.dp(this, 22), Gravity.CENTER));
      item.addView(iconWell, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 34), EvsanixUi.dp(this, 28)));
      TextView label = EvsanixUi.text(
          this, labels[index], 10, index == active ? EvsanixUi.WHITE : EvsanixUi.MUTED, index == active);
      label.setGravity(Gravity.CENTER);
      label.setSingleLine(true);
      label.setEllipsize(TextUtils.TruncateAt.END);
      item.addView(label);
      item.setContentDescription(labels[index]);
      item.setFocusable(true);
      final int nextIndex = index;
      item.setOnClickListener(view -> {
        // Leaving search or an auxiliary view is cleared before routing, so the rebuilt nav does
        // not keep the search state.
        auxiliary = "";
        searching = false;
        if (nextIndex == 0) navigate(0);
        else if (nextIndex == 1) navigate(1);
        else if (nextIndex == 2 || nextIndex == 3) {
          libraryKind = nextIndex == 2 ? 1 : 2;
          navigate(2);
        } else if (nextIndex == 4) {
          openCollection("football");
        } else {
          releasePreview();
          detailEntry = null;
          collection = category = null;
          onlyFavorites = false;
          // The anime view is shown as tab 2 with libraryKind 0 and query "anime"; that query is
          // what makes the nav highlight item 5.
          libraryKind = 0;
          tab = 2;
          query = "anime";
          showAnime(0);
        }
      });
      // Only the six items go into nav, so a child index in nav equals its label index. The search
      // button sits in the dock instead.
      nav.addView(item, new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 52), 1));
    }
    FrameLayout searchButton = new FrameLayout(this);
    searchButton.setContentDescription("Busca");
    searchButton.setFocusable(true);
    searchButton.setBackground(MobileStyle.neutral(this, 0xff171921, 28));
    searchButton.addView(
        new EvsanixUi.Icon(this, "search", EvsanixUi.WHITE),
        new FrameLayout.LayoutParams(EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 20), Gravity.CENTER));
    searchButton.setOnClickListener(view -> openSearch());
    LinearLayout.LayoutParams searchParams =
        new LinearLayout.LayoutParams(EvsanixUi.dp(this, 56), EvsanixUi.dp(this, 56));
    searchParams.leftMargin = EvsanixUi.dp(this, 8);
    LinearLayout dock = EvsanixUi.row(this);
    dock.setGravity(Gravity.CENTER_VERTICAL);
    dock.addView(nav, new LinearLayout.LayoutParams(0, EvsanixUi.dp(this, 60), 1));
    dock.addView(searchButton, searchParams);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(EvsanixUi.dp(this, 10), EvsanixUi.dp(this, 6), EvsanixUi.dp(this, 10), EvsanixUi.dp(this, 8));
    shell.addView(dock, params);
  }
  private void openSearch() {
    releasePreview();
    detailEntry = null;
    collection = category = null;
    onlyFavorites = false;
    tab = 0;
    query = "";
    // Facet and kind are reset so every search opens unfiltered. searching = true leaves no nav
    // item highlighted.
    searchFacet = null;
    searchKind = 0;
    searching = true;
    showSearch();
  }
  private LinearLayout toolbar(String title, Runnable back, Runnable refresh) {
    LinearLayout row = EvsanixUi.row(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 2), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 2));
    row.addView(backButton(back, false),
        new LinearLayout.LayoutParams(EvsanixUi.dp(this, 48), EvsanixUi.dp(this, 48)));
    row.addView(EvsanixUi.text(this, title, 17, EvsanixUi.WHITE, true),
        new LinearLayout.LayoutParams(0, -2, 1));
    // Without a refresh action, the toolbar has no sync button.
    if (refresh != null) {
      TextView sync = EvsanixUi.text(this, "↻", 24, EvsanixUi.WHITE, false);
      sync.setGravity(Gravity.CENTER);
      sync.setContentDescription("Sincronizar lista");
      sync.setOnClickListener(view -> refresh.run());
      row.addView(sync, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 44), EvsanixUi.dp(this, 44)));
    }
    return row;
  }
  private FrameLayout backButton(Runnable back, boolean overlay) {
    FrameLayout button = new FrameLayout(this);
    button.setContentDescription("Voltar");
    button.setFocusable(true);
    if (overlay) {
      button.setBackground(EvsanixUi.round(this, 0x550e111b, 24, true));
    }
    button.addView(
        new EvsanixUi.Icon(this, overlay ? "chevronBack" : "back", EvsanixUi.WHITE),
        new FrameLayout.LayoutParams(EvsanixUi.dp(this, 26), EvsanixUi.dp(this, 26), Gravity.CENTER));
    button.setOnClickListener(view -> back.run());
    return button;
  }
  /**
   * Any destination other than 0, 1 or 2 opens settings. All browsing state is cleared first, so a
   * tab always opens at its start.
   */
  private void navigate(int destination) {
    detailsOrigin = null;
    restoreGridPosition = -1;
    auxiliary = "";
    searching = false;
    detailEntry = null;
    collection = null;
    releasePreview();
    tab = destination;
    query = "";
    category = null;
    pageOffset = 0;
    onlyFavorites = false;
    if (destination == 0) showExplore();
    else if (destination == 1) showCatalog(true);
    else if (destination == 2) {
      // The favorites filter is remembered per library kind. When nothing is stored, kind 0 starts
      // with favorites only and the other kinds start with everything.
      onlyFavorites = favoriteModes.getOrDefault(
          libraryKind, libraryKind == 0);
      showCatalog(false);
    } else showSettings();
    // Focus is moved only in non-touch mode, such as remote or D-pad input. The series library
    // lives under nav item 3, not 2.
    if (!shell.isInTouchMode() && nav != null) {
      nav.getChildAt(destination == 2 && libraryKind == 2 ? 3 : destination).requestFocus();
    }
  }
  private LinearLayout paddedColumn(int dp) {
    LinearLayout layout = EvsanixUi.column(this);
    layout.setPadding(
        EvsanixUi.dp(this, dp), EvsanixUi.dp(this, dp), EvsanixUi.dp(this, dp), EvsanixUi.dp(this, dp));
    return layout;
  }
  private void gap(LinearLayout parent, int height) {
    // The spacer is 1 px wide and only adds vertical space.
    parent.addView(new View(this), new LinearLayout.LayoutParams(1, EvsanixUi.dp(this, height)));
  }
  private void add(LinearLayout parent, View child, int bottom) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.bottomMargin = EvsanixUi.dp(this, bottom);
    parent.addView(child, params);
  }
  private ScrollView scroll(LinearLayout parent) {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    parent.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
    return scroll;
  }
  private LinearLayout panel() {
    LinearLayout panel = paddedColumn(18);
    panel.setBackground(EvsanixUi.round(this, EvsanixUi.CARD, 24, true));
    return panel;
  }
  private void brand(LinearLayout parent, boolean centered) {
    LinearLayout row = EvsanixUi.row(this);
    row.setGravity(centered ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(this);
    logo.setImageDrawable(BrandAssets.drawable(this));
    logo.setTag("brand_logo");
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("MisticPlay");
    row.addView(logo,
        new LinearLayout.LayoutParams(
            EvsanixUi.dp(this, centered ? 180 : 88), EvsanixUi.dp(this, centered ? 66 : 32)));
    parent.addView(row);
  }
  /**
   * Clearing ready stops the delayed overlay from showing. Clearing loading re-enables the connect
   * button and hides the cancel button on the login form.
   */
  void showLicenseLogin() {
    LicenseGate.allowSetup(this);
    ready = loading = false;
    releasePreview();
    showLogin();
  }
  private void showLogin() {
    showPhoneLogin();
  }
  private TextView badge(String label) {
    TextView view = EvsanixUi.text(this, label, 11, EvsanixUi.WHITE, true);
    view.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8));
    view.setBackground(EvsanixUi.round(this, 0xff181a24, 22, true));
    return view;
  }
  private void addBadge(LinearLayout parent, String label, int bottom) {
    TextView entry = badge(label);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.bottomMargin = EvsanixUi.dp(this, bottom);
    parent.addView(entry, params);
  }
  private void showPhoneLogin() {
    releasePreview();
    resetScreen(false);
    loginVisible = true;
    // The old field references are dropped so a later read cannot reach views from a previous
    // screen. On the method menu they stay null.
    serverField = userField = passwordField = accessNameField = null;
    ScrollView scroller = scroll(body);
    LinearLayout review = paddedColumn(22);
    review.setGravity(Gravity.CENTER_HORIZONTAL);
    scroller.addView(review);
    // The form is the screen width minus 22 dp on each side, capped at 520 dp. At 1080 px and
    // density 3 this is min(1080 − 132, 1560) = 948 px.
    int formWidth = Math.min(
        getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(this, 44),
        EvsanixUi.dp(this, 520));
    LinearLayout form = EvsanixUi.column(this);
    review.addView(form, new LinearLayout.LayoutParams(formWidth, -2));
    // loginMethod 0 shows the method menu and returns early. 2 is the manual portal form, and any
    // other value is the access code form.
    if (loginMethod == 0) {
      LinearLayout menuBrand = EvsanixUi.row(this);
      menuBrand.setGravity(Gravity.CENTER_VERTICAL);
      ImageView menuLogo = new ImageView(this);
      menuLogo.setImageDrawable(new BrandDrawable(this, true));
      menuLogo.setScaleType(ImageView.ScaleType.FIT_START);
      menuLogo.setContentDescription("MisticPlay");
      menuBrand.addView(menuLogo,
          new LinearLayout.LayoutParams(EvsanixUi.dp(this, 145), EvsanixUi.dp(this, 45)));
      add(form, menuBrand, 60);
      addBadge(form, "✦  Ativação MisticPlay", 14);
      add(form, EvsanixUi.text(this, "Como você quer entrar?", 23, EvsanixUi.MUTED, true), 8);
      add(form,
          EvsanixUi.text(this,
              "Você está a um passo da melhor experiência — com o capricho que só o MisticPlay tem.",
              14, EvsanixUi.MUTED, false),
          18);
      loginOption(form, "shield", "MEU PROVEDOR VINCULA",
          "Ver código deste aparelho",
          "Mostre o código ao seu provedor. Ele vincula este aparelho e a sua lista chega sozinha.",
          this::showActivation);
      loginOption(form, "profile", "TENHO MEU PROVEDOR",
          "Entrar com login e senha",
          "Servidor, usuário e senha do seu provedor. Seu conteúdo aparece organizado em segundos.", () -> {
            loginMethod = 2;
            showLogin();
          });
      addBadge(form, "ϟ  Rápido     ◈  Seguro     ✦  Organizado", 12);
      TextView disclaimer =
          EvsanixUi.text(this,
              "Seus dados servem só para conectar seu acesso.", 12,
              EvsanixUi.MUTED, false);
      disclaimer.setGravity(Gravity.CENTER);
      add(form, disclaimer, 0);
      return;
    }
    boolean manualPortal = loginMethod == 2;
    add(form, toolbar("Entrar com login", () -> { loginMethod = 0; showLogin(); }, null), 26);
    addBadge(form, manualPortal ? "⇥  Compatível com Xtream" : "⇥  Código de acesso Evsanix", 14);
    add(form, EvsanixUi.text(this, "Entrar com login", 24, EvsanixUi.WHITE, true), 8);
    add(form, EvsanixUi.text(this, "Preencha os dados do seu acesso.", 14, EvsanixUi.MUTED, false), 18);
    LinearLayout card = paddedColumn(19);
    card.setBackground(MobileStyle.gradient(this, 26));
    add(form, card, 16);
    add(card, EvsanixUi.text(this, "Dados do acesso", 18, EvsanixUi.MUTED, true), 7);
    add(card, EvsanixUi.text(this, manualPortal
        ? "Informe portal, login e senha para conectar."
        : "Informe código, login e senha para conectar.", 14, EvsanixUi.MUTED, false), 16);
    if (manualPortal) {
      TextView pasteAccess = EvsanixUi.button(this, "▣  Colar link de acesso", false);
      pasteAccess.setMinHeight(EvsanixUi.dp(this, 48));
      pasteAccess.setOnClickListener(view -> pasteAccess());
      add(card, pasteAccess, 16);
    }
    accessNameField = EvsanixUi.input(this, "Nome do acesso (opcional)", InputType.TYPE_CLASS_TEXT);
    accessNameField.setText(loginNameDraft);
    add(card, accessNameField, 18);
    serverField = EvsanixUi.input(this,
        manualPortal ? "URL ou código de ativação" : "Código de acesso",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    serverField.setContentDescription(manualPortal ? "Portal do acesso" : "CÓDIGO DE ACESSO");
    // In portal mode the field shows the typed draft. Otherwise it shows the pending code, falling
    // back to the saved access_code.
    serverField.setText(manualPortal
        ? loginAddressDraft
        : pendingCode.isEmpty() ? prefs.getString("access_code", "") : pendingCode);
    add(card, serverField, 18);
    LinearLayout credentials = EvsanixUi.row(this);
    userField = EvsanixUi.input(this, "Login",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    userField.setContentDescription("USUÁRIO");
    // The user field prefers the draft, then the pending user, then the saved access_user. The
    // password is never prefilled.
    userField.setText(!loginUserDraft.isEmpty() ? loginUserDraft
        : pendingUser.isEmpty() ? prefs.getString("access_user", "") : pendingUser);
    passwordField = EvsanixUi.input(this, "Senha",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    passwordField.setContentDescription("SENHA");
    LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(0, -2, 1);
    userParams.rightMargin = EvsanixUi.dp(this, 12);
    credentials.addView(userField, userParams);
    credentials.addView(passwordField, new LinearLayout.LayoutParams(0, -2, 1));
    add(card, credentials, 18);
    if (manualPortal) {
      LinearLayout note = paddedColumn(14);
      note.setBackground(EvsanixUi.round(this, EvsanixUi.INPUT, 18, true));
      add(note,
          EvsanixUi.text(this,
              "ⓘ  Informe a URL do servidor ou o código de ativação da sua revenda. URLs sem http ou https são completadas automaticamente.",
              13, EvsanixUi.MUTED, false),
          0);
      add(card, note, 16);
    }
    loginStatus = EvsanixUi.text(this, loginMessage, 13, EvsanixUi.MUTED, false);
    loginStatus.setVisibility(loginMessage.isEmpty() ? View.GONE : View.VISIBLE);
    add(card, loginStatus, 10);
    enter = EvsanixUi.button(this, "⇥  Conectar e carregar conteúdos", true);
    enter.setMinHeight(EvsanixUi.dp(this, 50));
    // Connecting is blocked while loading, and the cancel button is shown only then.
    enter.setEnabled(!loading);
    enter.setOnClickListener(view -> connect());
    add(card, enter, 0);
    cancel = EvsanixUi.button(this, "Cancelar carregamento", false);
    cancel.setVisibility(loading ? View.VISIBLE : View.GONE);
    cancel.setOnClickListener(view -> cancelContentLoading());
    add(card, cancel, 0);
  }
}
