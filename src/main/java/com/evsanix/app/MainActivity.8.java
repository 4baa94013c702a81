package com.evsanix.app;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends FragmentActivity {
    /**
     * A single thread runs quality lookups one at a time, in submit order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private CatalogStore catalog;
    private PlaylistParser.Entry selectedChannel;
    /**
     * streamOutput is passed to every PlaybackOptions.address call.
     */
    private int tab; private String auxiliary = ""; private String streamOutput = "mpegts";
    private ListView channels;
    private LinearLayout body;
    private PlayerView previewView;
    private ExoPlayer previewPlayer;
    private NativePreview nativePreview;
    /**
     * nativePreviewReady becomes true only after prepare and is cleared on release. It guards
     * pause and history on the native view.
     */
    private boolean nativePreviewReady; private TextView previewTitle, previewMessage; private LinearLayout qualityOptions, epgHost; private CastPlayback previewCast;
    /**
     * This is the entry whose preview is current. releasePreview records history against it.
     */
    private PlaylistParser.Entry previewHistoryEntry;
    /**
     * After the PIN, the gate calls play again, so every check reruns from the top. Series go to
     * details before the profile checks. VLC is launched directly and other engines through a
     * chooser. A missing app only shows a toast. Live means ContentKind 3.
     */
    private void play(PlaylistParser.Entry e) { if (!LicenseGate.canUse(this)) { LicenseGate.show(this); return; } if (prefs.getBoolean("device_banned", false)) { failed("Este aparelho foi bloqueado pela revenda."); return; } if (FastCatalog.series(e)) { details(e); return; } if (Profiles.allowed(prefs, e)) { if (!ParentalControl.allowed(this, e)) { ParentalControl.gate(this, e, () -> play(e)); return; } if (!Profiles.allowed(prefs, e)) { Toast.makeText(this, "Conteúdo indisponível no perfil Kids", Toast.LENGTH_SHORT).show(); return; } if (PlaybackOptions.external(prefs)) { Intent externalIntent = PlaybackOptions.externalIntent(PlaybackOptions.address(e.url, ContentKind.of(e)==3, streamOutput), PlaybackOptions.engine(prefs)); try { startActivity(PlaybackOptions.engine(prefs).equals("vlc") ? externalIntent : Intent.createChooser(externalIntent, "Reproduzir com")); } catch (ActivityNotFoundException ignored) { Toast.makeText(this, "O player selecionado não está instalado. Instale o VLC ou escolha MisticPlay nos Ajustes.", Toast.LENGTH_LONG).show(); } return; } Intent i = new Intent(this, PlayerActivity.class); i.putExtra("name", e.name); i.putExtra("group", e.group); i.putExtra("logo", e.logo); i.putExtra("url", e.url); i.putExtra("live", ContentKind.of(e)==3); i.putExtra("playback_url", PlaybackOptions.address(e.url, ContentKind.of(e)==3, streamOutput)); startActivity(i); if (ScreenMotion.enabled(this)) overridePendingTransition(R.anim.screen_enter, R.anim.screen_hold); } }
    private void addPreview(LinearLayout parent) {
        LinearLayout preview = EvsanixUi.column(this); preview.setBackground(EvsanixUi.round(this, EvsanixUi.INPUT, 20, true)); preview.setClipToOutline(true); preview.setPadding(EvsanixUi.dp(this,4),EvsanixUi.dp(this,4),EvsanixUi.dp(this,4),EvsanixUi.dp(this,4));
        int height = getResources().getConfiguration().screenHeightDp;
        FrameLayout player = new PreviewFrame(this); player.setTag("live_preview_frame"); player.setBackground(EvsanixUi.round(this, Color.BLACK, 18, false)); player.setClipToOutline(true); player.setClipChildren(true); player.setPadding(EvsanixUi.dp(this,3), EvsanixUi.dp(this,3), EvsanixUi.dp(this,3), EvsanixUi.dp(this,3));
        // The preview engine is chosen once, when the panel is built. Only one of nativePreview
        // and previewView is set, and the other stays null.
        if (TransmissionPolicy.nativeEngine(prefs,true)) { nativePreview = new NativePreview(this); player.addView(nativePreview, new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER)); MediaController controls=new MediaController(this); controls.setAnchorView(player); nativePreview.setMediaController(controls); }
        else { previewView = (PlayerView) getLayoutInflater().inflate(R.layout.evsanix_preview, player, false); previewView.setClipChildren(true); previewView.setClipToOutline(true); previewView.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View view, Outline outline) { outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),EvsanixUi.dp(MainActivity.this,16)); } }); previewView.setBackground(EvsanixUi.round(this, Color.BLACK, 16, false)); player.addView(previewView, new FrameLayout.LayoutParams(-1,-1)); }
        preview.addView(player, new LinearLayout.LayoutParams(-1,-2));
        // The title starts as a hint when no channel is selected yet.
        LinearLayout info = paddedColumn(10); add(info, previewTitle = EvsanixUi.text(this, selectedChannel==null ? "Escolha um canal abaixo" : selectedChannel.name, 16, EvsanixUi.WHITE, true), 4); add(info, previewMessage = EvsanixUi.text(this, "", 11, EvsanixUi.MUTED, false), 5);
        TextView favorite = EvsanixUi.button(this, "♡", false); favorite.setContentDescription("Favoritar canal selecionado"); info.addView(favorite, new LinearLayout.LayoutParams(EvsanixUi.dp(this,48),EvsanixUi.dp(this,48)));
        ImageButton full=new ImageButton(this); full.setImageResource(R.drawable.ic_fullscreen); full.setContentDescription("Tela cheia"); full.setTag("preview_fullscreen_action"); full.setFocusable(true); full.setPadding(EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12)); full.setBackground(EvsanixUi.round(this,0x99000000,12,false)); FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(EvsanixUi.dp(this,48),EvsanixUi.dp(this,48),Gravity.BOTTOM|Gravity.RIGHT); fp.setMargins(0,0,EvsanixUi.dp(this,5),EvsanixUi.dp(this,5)); player.addView(full, fp);
        // Cast gets a null url when nothing is selected or parental control blocks it. Starting a
        // cast pauses the local preview, and pauses the native one only after it is prepared.
        LinearLayout castSlot = EvsanixUi.row(this); FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(EvsanixUi.dp(this,48),EvsanixUi.dp(this,48),Gravity.TOP|Gravity.RIGHT); cp.setMargins(0,EvsanixUi.dp(this,5),EvsanixUi.dp(this,5),0); player.addView(castSlot, cp); previewCast = new CastPlayback(this, castSlot, ()->selectedChannel!=null&&ParentalControl.allowed(this,selectedChannel)?selectedChannel.url:null, ()->selectedChannel==null?"MisticPlay":selectedChannel.name, ()->true, ()->0L, ()->{ if(previewPlayer!=null) previewPlayer.pause(); if(nativePreview!=null&&nativePreviewReady) nativePreview.pause(); }, true);
        qualityOptions = EvsanixUi.column(this); add(info, qualityOptions, 8);
        epgHost = EvsanixUi.column(this); add(info, epgHost, 8);
        // Inside a horizontal parent the preview takes 0.62 of the weight, with a right margin.
        // Otherwise it is stacked with the usual spacing.
        preview.addView(info); if (parent instanceof LinearLayout && ((LinearLayout)parent).getOrientation()==LinearLayout.HORIZONTAL) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,.62f); p.rightMargin=EvsanixUi.dp(this,12); parent.addView(preview,p); } else add(parent,preview,12);
        // Fullscreen goes through play, so all of play's checks still apply.
        full.setOnClickListener(v->{ if(selectedChannel!=null) play(selectedChannel); else Toast.makeText(this,"Selecione um canal primeiro.",Toast.LENGTH_SHORT).show(); });
        favorite.setOnClickListener(v->{ if(selectedChannel!=null) toggleFavorite(selectedChannel); });
        // A restored selection is previewed only when playback is internal. Quality and guide
        // still load in both cases.
        if(selectedChannel!=null) { if (!PlaybackOptions.external(prefs)) preparePreview(selectedChannel); loadQualityOptions(selectedChannel); loadEpg(selectedChannel); }
    }
    /**
     * When playback is external, selecting a channel starts it right away instead of previewing.
     * The adapter is notified so rows can redraw against the new selection.
     */
    private void selectChannel(PlaylistParser.Entry e) { if (!Profiles.allowed(prefs,e)) return; if (!ParentalControl.allowed(this,e)) { ParentalControl.gate(this,e,()->selectChannel(e)); return; } if (!Profiles.allowed(prefs,e)) return; selectedChannel=e; loadQualityOptions(e); loadEpg(e); if(previewTitle!=null) previewTitle.setText(e.name); if (PlaybackOptions.external(prefs)) play(e); else preparePreview(e); if(channels!=null && channels.getAdapter() instanceof BaseAdapter) ((BaseAdapter)channels.getAdapter()).notifyDataSetChanged(); }
    /**
     * The worker result is dropped if the activity is gone, the panel was rebuilt, or another
     * channel was selected meanwhile. This keeps a slow load from drawing chips for a stale
     * channel. Repeated quality labels are numbered by order: labels HD, HD, SD become "HD 1", "HD
     * 2", "SD". With fewer than two versions no chips are shown. The current chip is the one whose
     * url equals the selected url. Only IOException shows the retry text.
     */
    private void loadQualityOptions(PlaylistParser.Entry selected) { LinearLayout target=qualityOptions; if(target==null) return; target.removeAllViews(); add(target,EvsanixUi.text(this,"Carregando qualidades…",11,EvsanixUi.MUTED,false),5); worker.execute(()->{ try { List<PlaylistParser.Entry> versions=catalog.channelVariants(selected); ui.post(()->{ if(isDestroyed()||qualityOptions!=target||selectedChannel!=selected) return; target.removeAllViews(); if(versions.size()<2) return; add(target,EvsanixUi.text(this,"Qualidade do canal",11,EvsanixUi.MUTED,false),5); HorizontalScrollView scroller=new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false); LinearLayout row=EvsanixUi.row(this); Map<String,Integer> counts=new HashMap<>(); Map<String,Integer> seen=new HashMap<>(); for(PlaylistParser.Entry version:versions){ String label=ChannelQuality.label(version.name); counts.put(label,(counts.containsKey(label)?counts.get(label):0)+1); } for(PlaylistParser.Entry version:versions){ String label=ChannelQuality.label(version.name); int number=(seen.containsKey(label)?seen.get(label):0)+1; seen.put(label,number); String chipLabel=counts.get(label)>1?label+" "+number:label; addChip(row,chipLabel,version.url.equals(selected.url),()->selectChannel(version)); } scroller.addView(row); target.addView(scroller); }); } catch (IOException ignored) { ui.post(()->{if(qualityOptions==target&&selectedChannel==selected){target.removeAllViews(); add(target,EvsanixUi.text(this,"Não foi possível carregar as qualidades. Selecione o canal para tentar novamente.",11,EvsanixUi.MUTED,false),5);}}); } }); }
    /**
     * Release runs before previewHistoryEntry is reassigned, so any history it saves goes to the
     * previous channel. Profile and parental checks come first, and the gate re-enters this method
     * after the PIN. Both engines request the live address form, whatever the entry's kind.
     */
    private void preparePreview(PlaylistParser.Entry e) { if(!LicenseGate.canUse(this)) { LicenseGate.show(this); return; } if (!Profiles.allowed(prefs, e)) return; if (!ParentalControl.allowed(this,e)) { ParentalControl.gate(this,e,()->preparePreview(e)); return; } releasePreview(); previewHistoryEntry=e; if(nativePreview!=null){ String source=PlaybackOptions.address(e.url,true,streamOutput); Map<String,String> preview=new HashMap<>(NetworkClient.headers(source)); preview.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"); nativePreview.setOnPreparedListener(player->{nativePreviewReady=true; if(previewMessage!=null) previewMessage.setText(""); if(prefs.getBoolean("autoplay",true)){ nativePreview.start(); WatchHistory.save(prefs,e,0,0,true,false);}}); nativePreview.setOnErrorListener((player,what,extra)->{if(previewMessage!=null) previewMessage.setText("O player Android não reproduziu este canal. Tente MisticPlay ou VLC nos Ajustes."); return true;}); nativePreview.setVideoURI(Uri.parse(source),preview); return; } if(previewView==null) return; NetworkClient.initialize(); OkHttpDataSource.Factory factory=new OkHttpDataSource.Factory(SecureDns.CLIENT).setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36").setDefaultRequestProperties(NetworkClient.headers(e.url)); previewPlayer=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(factory)).setLoadControl(new TransmissionLoadControl(TransmissionModeSheet.current(prefs))).build(); previewView.setPlayer(previewPlayer); TransmissionPolicy.applyTracks(previewPlayer, TransmissionModeSheet.current(prefs)); previewPlayer.addListener(new Player.Listener(){@Override public void onIsPlayingChanged(boolean playing){ if(playing) WatchHistory.save(prefs,e,0,0,true,false); } @Override public void onPlayerError(PlaybackException error){ if(previewMessage!=null) previewMessage.setText("Não foi possível reproduzir este canal. Toque nele para tentar novamente.");} @Override public void onPlaybackStateChanged(int state){ if(previewMessage!=null && state==Player.STATE_READY){previewMessage.setText(""); if(selectedChannel!=null && previewPlayer!=null && previewPlayer.getPlayWhenReady()) WatchHistory.save(prefs,e,0,0,true,false);} }}); previewPlayer.setMediaItem(TransmissionPolicy.mediaItem(PlaybackOptions.address(e.url,true,streamOutput),true,TransmissionModeSheet.current(prefs))); previewPlayer.prepare(); previewPlayer.setPlayWhenReady(prefs.getBoolean("autoplay",true)); }
    /**
     * History is saved only when the old preview is actually playing. The view is detached before
     * release, and the player is set to null so later calls skip it.
     */
    private void releasePreview() { if(nativePreview!=null) { if(nativePreviewReady&&nativePreview.isPlaying()&&previewHistoryEntry!=null)WatchHistory.save(prefs,previewHistoryEntry,0,0,true,false); nativePreview.stopPlayback(); nativePreviewReady=false; } if(previewPlayer!=null){ if(previewHistoryEntry!=null&&previewPlayer.getPlaybackState()==Player.STATE_READY&&previewPlayer.getPlayWhenReady())WatchHistory.save(prefs,previewHistoryEntry,0,0,true,false); if(previewView!=null) previewView.setPlayer(null); previewPlayer.release(); previewPlayer=null; } }
    /**
     * The preview is released before the screen is rebuilt, so no player keeps running once its
     * view is removed.
     */
    private void showSettings() { auxiliary="settings"; tab=3; releasePreview(); resetScreen(false); ScrollView scroll=scroll(body); LinearLayout content=paddedColumn(24); scroll.addView(content); LinearLayout header=toolbar("Ajustes", ()->navigate(0), null); add(content, header, 16); LinearLayout account=paddedColumn(14); account.setBackground(EvsanixUi.round(this,EvsanixUi.CARD,22,true)); menuRow(account,"Minhas listas","Fontes, sincronização e perfil esportivo","listcheck",()->showLists(true)); menuRow(account,"Vínculo com o provedor","Código do aparelho e status","shield",this::showActivation); menuRow(account, "Modo de transmissão ao vivo", "Estabilidade, antispoiler ou econômico", "sliders", this::showTransmissionMode); menuRow(account, "Avaliar o MisticPlay", "Sua nota ajuda o app a crescer", "rating", this::showRating); menuRow(account, "Indicar para um amigo", "Compartilhe MisticPlay em segundos", "share", () -> { Intent share=new Intent(Intent.ACTION_SEND); share.setType("text/plain"); share.putExtra(Intent.EXTRA_TEXT,"Conheça o MisticPlay: https://download.example/android"); startActivity(Intent.createChooser(share,"Indicar MisticPlay")); }); menuRow(account,"Perfis","Espaços separados para cada pessoa da casa","home",()->Profiles.choose(this,()->navigate(0))); menuRow(account,"Controle parental","PIN para bloquear conteúdo adulto/sensível","eye",()->ParentalControl.settings(this)); menuRow(account,"Limpar histórico","Remover o continuar assistindo deste perfil","library",this::confirmClearHistory); menuRow(account,"Privacidade","Como o MisticPlay trata seus dados","settings",this::showPrivacy); add(content,account,16); ImageView logo=new ImageView(this); logo.setImageDrawable(new BrandDrawable(this,true)); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(EvsanixUi.dp(this,100),EvsanixUi.dp(this,40)); lp.gravity=Gravity.CENTER_HORIZONTAL; content.addView(logo,lp); TextView version=EvsanixUi.text(this,"Reprodução, histórico e atualização  ›",10,EvsanixUi.MUTED,false); version.setGravity(Gravity.CENTER); version.setPadding(0,EvsanixUi.dp(this,14),0,EvsanixUi.dp(this,14)); version.setOnClickListener(v->showAdvancedSettings()); add(content,version,0); }
    /**
     * History is cleared only from the positive button. Cancel leaves it untouched.
     */
    private void confirmClearHistory() { new AlertDialog.Builder(this).setTitle("Limpar histórico?").setMessage("Remover o continuar assistindo e o progresso deste perfil nesta fonte.") .setPositiveButton("Limpar",(d,w)->{PlaybackHistory.clear(prefs);Toast.makeText(this,"Histórico limpo",Toast.LENGTH_SHORT).show();}) .setNegativeButton("Cancelar",null).show(); }
}
