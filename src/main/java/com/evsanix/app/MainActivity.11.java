package com.evsanix.app;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    private LinearLayout shell;
    private PlayerView previewView;
    private ExoPlayer previewPlayer;
    private NativePreview nativePreview;
    private boolean nativePreviewReady;
    private CastPlayback previewCast;
    private GridView grid;
    private SharedPreferences prefs;
    private CatalogStore catalog;
    private Set<String> favorites;
    private String collection;
    private HeroCarousel heroCarousel;

    private boolean observingImport;
    private boolean loading;
    private boolean restoringCache;
    private boolean refreshInBackground;
    private boolean ready;
    /**
     * Bumped on sign-out, managed-device changes and destroy, so work started under an older value
     * can tell it is out of date. Volatile because background executors read it.
     */
    private volatile long generation;
    private NetworkClient.RequestControl importControl;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService kidsWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService animeWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService gamesWorker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PosterLoader artwork = new PosterLoader();
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    private final ExecutorService noticeWorker = Executors.newSingleThreadExecutor();
    /**
     * Reposts itself every 30 s. onPause removes it, so it runs only while resumed.
     */
    private final Runnable noticePoll = new Runnable() {
        @Override public void run() {
            noticeChecked = 0L;
            refreshNotices();
            refreshConfig();
            ui.postDelayed(this, 30_000L);
        }
    };
    private ContentLoading contentLoading;
    private StartupSplash startupSplash;
    private AppUpdater updates;
    private CatalogStore.Overview overview;
    private EditText accessNameField;
    private int tab;
    private String auxiliary = "";
    private String auxBack = "home";
    private PlaylistParser.Entry detailEntry;
    private PlaylistParser.Entry selectedChannel;
    private boolean searching;
    private Bundle pendingNavigation;
    private int loginMethod;
    private EditText serverField, userField, passwordField;
    private String pendingCode = "";
    private String pendingUser = "";
    private String pendingPassword = "";
    private String source = "";
    private String loginMessage = "";
    private boolean loginVisible;
    private AlertDialog exitDialog;
    private final CatalogImportService.Listener importListener = this::importChanged;
    /**
     * Also a 30 s self-rescheduling loop, started in onResume and stopped in onPause.
     */
    private final Runnable activationPoll = new Runnable() {
        @Override public void run() {
            DeviceSync.poll(MainActivity.this);
            ActivationTracker.schedule(MainActivity.this);
            ui.postDelayed(this, 30_000L);
        }
    };
    private final ExecutorService brandWorker = Executors.newSingleThreadExecutor();
    private long brandChecked;
    private boolean brandFetching;

    private void settingSwitch(LinearLayout page, String label, String key, boolean defaultValue) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextColor(EvsanixUi.WHITE); toggle.setTextSize(14f);
        toggle.setMinHeight(EvsanixUi.dp(this, 54));
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        // Each change is written to preferences at once, asynchronously through apply().
        toggle.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean(key, checked).apply());
        add(page, toggle, 10);
    }

    private void showAccessCredentials() {
        final LinearLayout panel = EvsanixUi.column(this); panel.setPadding(EvsanixUi.dp(this,24),EvsanixUi.dp(this,12),EvsanixUi.dp(this,24),EvsanixUi.dp(this,12));
        add(panel,EvsanixUi.text(this,"C\u00f3digo usado: "+prefs.getString("access_code","N\u00e3o dispon\u00edvel"),16,EvsanixUi.WHITE,false),12);
        add(panel,EvsanixUi.text(this,"Usu\u00e1rio: "+prefs.getString("access_user",prefs.getString("xtream_user","N\u00e3o dispon\u00edvel")),16,EvsanixUi.WHITE,false),12);
        // Input type 129 is TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (1 + 128). A null key
        // listener makes the field read-only. The eye button only swaps the transformation method;
        // visible[0] holds the toggle state.
        LinearLayout passwordRow = EvsanixUi.row(this); final EditText password = new EditText(this); password.setSingleLine(true); password.setText(prefs.getString("access_password",prefs.getString("xtream_password",""))); password.setInputType(129); password.setKeyListener(null); password.setTransformationMethod(PasswordTransformationMethod.getInstance()); password.setContentDescription("Senha"); passwordRow.addView(password,new LinearLayout.LayoutParams(0,-2,1)); final FrameLayout eyeButton = new FrameLayout(this); eyeButton.setFocusable(true); eyeButton.setBackground(EvsanixUi.round(this,EvsanixUi.CARD,12,true)); eyeButton.addView(new EvsanixUi.Icon(this,"eye",EvsanixUi.WHITE),new FrameLayout.LayoutParams(EvsanixUi.dp(this,28),EvsanixUi.dp(this,28),Gravity.CENTER)); eyeButton.setLayoutParams(new LinearLayout.LayoutParams(EvsanixUi.dp(this,52),EvsanixUi.dp(this,52))); eyeButton.setContentDescription("Mostrar senha"); final boolean[] visible = {false}; eyeButton.setOnClickListener(view -> { visible[0]=!visible[0]; password.setTransformationMethod(visible[0]?null:PasswordTransformationMethod.getInstance()); eyeButton.setAlpha(visible[0]?0.6f:1f); eyeButton.setContentDescription(visible[0]?"Ocultar senha":"Mostrar senha"); }); passwordRow.addView(eyeButton); add(panel,passwordRow,12);
        // FLAG_SECURE is added once the dialog has a window, keeping the password out of
        // screenshots. Dismissing the dialog clears the field.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Dados do acesso").setView(panel).setPositiveButton("Fechar",null).create(); dialog.setOnDismissListener(closed -> password.setText("")); dialog.show(); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void refreshBrandViews() { refreshBrandNode(shell); if(startupSplash!=null) startupSplash.refreshBrand(); if(contentLoading!=null) contentLoading.refreshBrand(); }

    private void refreshBrandNode(View node) {
        // Walks the whole view tree and swaps the image on every ImageView tagged "brand_logo".
        // Untagged views are left alone.
        if("brand_logo".equals(node.getTag())&&node instanceof ImageView)((ImageView)node).setImageDrawable(BrandAssets.drawable(this));
        if(node instanceof ViewGroup)for(int i=0;i<((ViewGroup)node).getChildCount();i++)refreshBrandNode(((ViewGroup)node).getChildAt(i));
    }

    private void refreshBrand() {
        String code = prefs.getString("access_code", ""); long now = SystemClock.elapsedRealtime();
        if(code.isEmpty()||brandFetching||(brandChecked>0&&now-brandChecked<60_000L)) return;
        // brandChecked is stamped before the fetch starts, so a failed or empty fetch still waits
        // the full 60 s. Example: a check at 100000 ms blocks calls until 160000 ms. brandFetching
        // keeps a single request in flight. The result is dropped if the saved access code changed
        // meanwhile, an import is loading, the Activity is gone, or nothing came back.
        brandFetching=true; brandChecked=now; brandWorker.execute(() -> { BrandAssets.Result information=null; try(NetworkClient.RequestControl control=new NetworkClient.RequestControl(8000L)){information=BrandAssets.refresh(this,code,control);}catch(IOException ignored){} BrandAssets.Result remote=information; ui.post(() -> { brandFetching=false; if(isDestroyed()||loading||!code.equals(prefs.getString("access_code",""))||remote==null)return; BrandAssets.apply(this,remote); refreshBrandViews(); }); });
    }

    private void signOut() {
        // Import observation is detached and the import discarded before preferences are cleared.
        // brandChecked is reset so the next login fetches branding at once. Catalog files are
        // deleted on the worker thread, so the main thread is not blocked by file I/O.
        new AlertDialog.Builder(this).setTitle("Desconectar do MisticPlay?").setMessage("O acesso salvo, favoritos, buscas e progresso ser\u00e3o apagados deste aparelho.").setPositiveButton("Desconectar",(dialog,amount)->{ if(heroCarousel!=null)heroCarousel.paused(true); CatalogImportService.detach(importListener); observingImport=false; CatalogImportService.discard(this); CatalogImportService.state=null; dismissContentLoading(); loading=false; restoringCache=false; refreshInBackground=false; ParentalControl.clear(); releasePreview(); generation++; pendingCode=""; pendingUser=""; pendingPassword=""; prefs.edit().clear().remove("playlist_url").remove("access_code").remove("source_type").remove("xtream_host").remove("xtream_user").remove("xtream_password").remove("access_user").remove("access_password").remove("notice_cache").remove("notice_cache_code").remove("remote_revision").apply(); brandChecked=0L; favorites.clear(); selectedChannel=null; source=""; ready=false; overview=null; loginMessage=""; catalog=null; worker.execute(()->{ String[] directories={"catalog","catalog-next"}; for(String name:directories){ File[] files=new File(getFilesDir(),name).listFiles(); if(files!=null)for(File file:files)file.delete(); } }); showLogin(); }).setNegativeButton("Voltar",null).show();
    }

    /** The loading screen may disappear when Android stops the Activity. */
    @Override protected void onStart() {
        // onStop tears down the loading screen, import listener and preview, so this restores
        // whichever of them the current state still needs.
        super.onStart();
        // While the cache is being restored, the import service is not observed.
        if (!restoringCache &&(loading||CatalogImportService.state!=null)) observeImport();
        if (loading && contentLoading==null) { showContentLoading(); if(restoringCache)contentLoading.status("Abrindo cat\u00e1logo salvo no aparelho\u2026"); }
        if (prefs!=null) {
            // Favorites are reloaded from preferences so changes made elsewhere show up. Visible
            // cells are then redrawn.
            favorites=new HashSet<>(prefs.getStringSet("favorites",Collections.<String>emptySet()));
            if(ready&&!loading&&grid!=null&&grid.getAdapter() instanceof BaseAdapter)((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
        }
        if(ready) {
            refreshNotices();
            refreshBrand();
            offerCatalogRefresh();
        }
        // Re-prepares the live-channel preview that onStop released, but only when no player is
        // active.
        if(tab==1&&ready&&selectedChannel!=null&&(previewView!=null||nativePreview!=null)&&previewPlayer==null&&!nativePreviewReady) preparePreview(selectedChannel);
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration); releasePreview();
        // Typed login fields are read before showLogin rebuilds the views, then written back.
        // Otherwise the navigation state is captured before the screen is rebuilt.
        if(loginVisible&&!loading) { String server=serverField==null?"":serverField.getText().toString(),user=userField==null?"":userField.getText().toString(),password=passwordField==null?"":passwordField.getText().toString(),name=accessNameField==null?"":accessNameField.getText().toString(); showLogin(); if (serverField!=null) { serverField.setText(server); userField.setText(user); passwordField.setText(password); accessNameField.setText(name); } } else if(ready&&!loading) { pendingNavigation=navigationState(); showRestoredScreen(); }
    }

    void applyManagedDevice(JSONObject device, boolean clearRequested, int revision) {
        if (isDestroyed()) return;
        if (clearRequested) {
            generation++;
            releasePreview();
            failed("Este aparelho foi bloqueado ou a lista foi desativada pela revenda.");
            return;
        }
        try {
            // A delivery with the same revision while an import is loading is treated as a
            // duplicate and ignored. A clear request is handled above, before the null check, so
            // it works without device data.
            if (device == null || (loading && prefs.getInt("pending_device_revision", -1) == revision)) return;
            generation++;
            releasePreview();
            String xtreamUrl = ConnectionConfig.xtream(device.getString("dns"), device.getString("user"),
                    device.getString("password"), prefs.getString("stream_output", "hls"));
            // The revision is stored before the import starts, so a repeat of this revision during
            // that import is skipped.
            prefs.edit().putInt("pending_device_revision", revision).apply();
            startImport(xtreamUrl, "Servidor", device.getString("code"),
                    device.getString("user"), device.getString("password"), true);
        } catch (Exception ignored) { }
    }

    @Override protected void onResume() {
        super.onResume();
        LicenseGate.start(this, this::releasePreview);
        // Removing before posting keeps a single copy of each self-rescheduling loop running,
        // however often onResume fires.
        ui.removeCallbacks(activationPoll); ui.post(activationPoll);
        ui.removeCallbacks(dailyTick); ui.post(dailyTick);
        if(heroCarousel!=null)heroCarousel.paused(false);
        if(updates!=null)updates.onResume();
        ui.removeCallbacks(noticePoll); ui.post(noticePoll);
    }

    @Override protected void onPause() {
        ui.removeCallbacks(activationPoll); ui.removeCallbacks(dailyTick);
        if(updates!=null)updates.onPause();
        ui.removeCallbacks(noticePoll); super.onPause();
    }

    @Override protected void onStop() {
        if(heroCarousel!=null)heroCarousel.paused(true);
        CatalogImportService.detach(importListener); observingImport=false;
        dismissContentLoading(); dismissStartup(); releasePreview(); super.onStop();
    }
    @Override public void onBackPressed() {
        // Checks run in priority order: license gate, loading, login sub-method, login over an
        // existing catalog, splash, details, auxiliary screen, then another tab. The exit dialog
        // is the last resort.
        if (LicenseGate.handleBack(this)) return;
        if (loading) { Toast.makeText(this,"Carregando seus conte\u00fados\u2026",Toast.LENGTH_SHORT).show(); return; }
        if (loginVisible && loginMethod!=0) { loginMethod=0; showLogin(); return; }
        if (loginVisible&&ready) { showLists(auxBack.equals("settings")); return; }
        if (startupSplash!=null) { dismissStartup(); return; }
        if (detailEntry!=null) { closeDetails(); return; }
        if (loading&&importControl!=null) { importControl.cancel(); return; }
        if (!auxiliary.isEmpty()) {
            if(auxiliary.equals("lists")&&auxBack.equals("settings"))showSettings(); else navigate(0);
            return;
        } else if (ready&&(tab !=0||searching)) { navigate(0); return; }
        // Prevents stacking a second exit dialog.
        if (exitDialog!=null&&exitDialog.isShowing()) return;
        exitDialog=new AlertDialog.Builder(this).setTitle("Sair do MisticPlay?").setMessage("Seu acesso e sua posi\u00e7\u00e3o ser\u00e3o mantidos.").setNegativeButton("Continuar",null).setPositiveButton("Sair",(d,w)->finish()).show();
    }

    @Override protected void onDestroy() {
        LicenseGate.stop(this);
        if(exitDialog!=null)exitDialog.dismiss(); dismissContentLoading(); dismissStartup(); if(previewCast!=null)previewCast.close(); if(heroCarousel!=null)heroCarousel.paused(true); CatalogImportService.detach(importListener); observingImport=false; if(updates!=null)updates.close();
        // generation is bumped and the import cancelled before executors are shut down.
        // removeCallbacksAndMessages(null) drops every pending post, including the polling loops.
        // shutdownNow interrupts running tasks.
        generation++; if(importControl!=null)importControl.cancel(); ui.removeCallbacksAndMessages(null); releasePreview(); artwork.close(); worker.shutdownNow(); searchWorker.shutdownNow(); animeWorker.shutdownNow(); gamesWorker.shutdownNow(); kidsWorker.shutdownNow(); noticeWorker.shutdownNow(); infoWorker.shutdownNow(); brandWorker.shutdownNow();
        super.onDestroy();
    }

    private final class PosterAdapter extends BaseAdapter {
        List<PlaylistParser.Entry> entries;
        PosterAdapter(List<PlaylistParser.Entry> entries) { this.entries = entries; }
        @Override public int getCount() { return entries.size(); }
        @Override public Object getItem(int position) { return entries.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            // Falls back to screen width minus 24 dp when the parent is not yet measured. Example:
            // width 1080 px, 4 columns, 5 dp = 10 px gives 1080/4 - 10 = 260 px wide. On tab 1 the
            // height is 260 × 1.50 = 390 px; elsewhere it uses 1.45.
            int columns=parent instanceof GridView?((GridView)parent).getNumColumns():catalogColumns(tab==1&&collection==null); int available=parent.getWidth()>0?parent.getWidth():getResources().getDisplayMetrics().widthPixels-EvsanixUi.dp(MainActivity.this,24); int width=available/columns-EvsanixUi.dp(MainActivity.this,5); return poster(entries.get(position),width,Math.round(width*(tab==1?1.50f:1.45f)));
        }
    }

    private final class ChannelAdapter extends BaseAdapter {
        final List<PlaylistParser.Entry> entries;
        ChannelAdapter(List<PlaylistParser.Entry> entries){this.entries=entries;}
        @Override public int getCount(){return entries.size();}
        @Override public Object getItem(int index){return entries.get(index);}
        @Override public long getItemId(int index){return index;}
        @Override public View getView(int index,View view,ViewGroup parent){
            // Selection is matched by ChannelQuality.key, not by object identity, so the highlight
            // survives list rebuilds. Favorites are keyed by stream URL. The long-press handler
            // returns true, so a long press does not also start playback.
            PlaylistParser.Entry channel=entries.get(index); LinearLayout item=EvsanixUi.column(MainActivity.this); LinearLayout row=EvsanixUi.row(MainActivity.this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(EvsanixUi.dp(MainActivity.this,12),EvsanixUi.dp(MainActivity.this,10),EvsanixUi.dp(MainActivity.this,12),EvsanixUi.dp(MainActivity.this,10)); boolean selected=selectedChannel!=null&&ChannelQuality.key(selectedChannel).equals(ChannelQuality.key(channel)); row.setBackground(EvsanixUi.round(MainActivity.this,selected?Color.rgb(67,27,105):EvsanixUi.CARD,18,true)); row.addView(artwork(channel,EvsanixUi.dp(MainActivity.this,50)),new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this,65),EvsanixUi.dp(MainActivity.this,50))); LinearLayout details=EvsanixUi.column(MainActivity.this); details.setPadding(EvsanixUi.dp(MainActivity.this,12),0,EvsanixUi.dp(MainActivity.this,8),0); TextView name=EvsanixUi.text(MainActivity.this,ChannelQuality.name(channel.name),15,EvsanixUi.WHITE,true); name.setMaxLines(2); details.addView(name); gap(details,4); details.addView(EvsanixUi.text(MainActivity.this,(favorites.contains(channel.url)?"\u2665  ":"")+"AO VIVO",10,EvsanixUi.ACCENT,true)); row.addView(details,new LinearLayout.LayoutParams(0,-2,1)); row.addView(new EvsanixUi.Icon(MainActivity.this,"play",EvsanixUi.ACCENT),new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this,25),EvsanixUi.dp(MainActivity.this,25))); item.addView(row); gap(item,7); EvsanixUi.remoteTarget(row,18); row.setContentDescription("Reproduzir "+channel.name); row.setOnClickListener(click->selectChannel(channel)); row.setOnLongClickListener(click->{toggleFavorite(channel);return true;}); return item;
        }
    }
}
