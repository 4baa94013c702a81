/*
 * Builds the Discover content: today's games and trending titles, fetched as JSON from the
 * discovery service at /api/discover/<kind>. The inline path, mount then section, reads each feed
 * through readFeed. readFeed prefers a fresh copy in SharedPreferences, otherwise fetches through
 * the swappable fetcher and stores the result, and on failure falls back to a recent stored copy.
 * Each section loads on its own background thread and posts back to the main thread, where a
 * generation counter and lifecycle checks drop stale results before cards are built. The dialog
 * path, show then load, fetches directly without the cache, and both paths pass the user's pick to
 * a Search callback.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Discovery {
    public static final String ORIGIN = "https://discovery.example";
    /**
     * Receives the user's pick: open takes a query and whether it must match a channel exactly,
     * and game by default runs an exact search on the game's whole "channels" string, unsplit.
     */
    interface Search { void open(String query, boolean exactChannel); default void game(JSONObject g) { open(g.optString("channels"), true); } }
    interface Fetcher { JSONObject fetch(String kind) throws Exception; }
    /**
     * Sends a GET to ORIGIN/api/discover/<kind> on the SecureDns.DISCOVERY client. The body is
     * parsed before the status is checked, so a non-JSON error body fails with a parse exception.
     * Once a response is obtained, the finally closes it.
     */
    static final Fetcher DEFAULT_FETCHER = kind -> { Response r = SecureDns.DISCOVERY.newCall(new Request.Builder().url(ORIGIN + "/api/discover/" + kind).build()).execute(); try { JSONObject j = new JSONObject(r.body().string()); if (!r.isSuccessful()) throw new Exception("Fonte indisponível"); return j; } finally { r.close(); } };
    /**
     * Volatile so that a fetcher swapped in on one thread is seen by the worker threads that
     * readFeed runs on.
     */
    static volatile Fetcher fetcher = DEFAULT_FETCHER;
    /**
     * A games feed is valid only with a "games" array and a "date" equal to GameChannels.day(), so
     * an earlier day's schedule is rejected even inside the cache window. Any other kind needs
     * only a "results" array.
     */
    static boolean validFeed(JSONObject json, String kind) { JSONArray a = json.optJSONArray(kind.equals("games") ? "games" : "results"); return a != null && (!kind.equals("games") || GameChannels.day().equals(json.optString("date"))); }
    // Games are cached for 5 minutes, other feeds for an hour.
    static JSONObject cachedFeed(SharedPreferences p, String kind, long now) {
        // The feed and its store time share this prefix, e.g. discover_visual_games and
        // discover_visual_games_time, and readFeed uses the same keys.
        String key = "discover_visual_" + kind;
        long t = p.getLong(key + "_time", 0), max = kind.equals("games") ? 300000L : 3600000L;
        // Rejects a missing time (0), a time later than now, and an age at or past the limit. For
        // example, a games entry stored at 1,000,000 is reused at now 1,299,999 but not at
        // 1,300,000.
        if (t <= 0 || t > now || now - t >= max) return null;
        // Unreadable or invalid stored JSON counts as a miss, not an error.
        try { JSONObject cached = new JSONObject(p.getString(key, "")); return validFeed(cached, kind) ? cached : null; } catch (Exception ignored) { return null; }
    }
    // On fetch failure, falls back to a stored copy up to 20 minutes old, marked with "cachedAt".
    static JSONObject readFeed(SharedPreferences p, String kind, boolean retry) throws Exception {
        String key = "discover_visual_" + kind;
        // A retry skips the fresh-cache check, so the network is always tried.
        if (!retry) { JSONObject reusable = cachedFeed(p, kind, System.currentTimeMillis()); if (reusable != null) return reusable; }
        // Only feeds that pass validFeed are stored. The stored time is what both cachedFeed and
        // the fallback measure age from. If nothing was ever stored, the age is the whole current
        // time, far past 20 minutes, so the original failure is rethrown. The fallback returns a
        // copy, so adding cachedAt leaves the stored string untouched.
        try { JSONObject json = fetcher.fetch(kind); if (!validFeed(json, kind)) throw new Exception("Programação recebida inválida."); p.edit().putString(key, json.toString()).putLong(key + "_time", System.currentTimeMillis()).apply(); return json; }
        catch (Exception failure) { long t = System.currentTimeMillis() - p.getLong(key + "_time", 0); if (t >= 0L && t <= 1200000L) try { JSONObject cached = new JSONObject(p.getString(key, "")); if (validFeed(cached,kind)) { JSONObject stale = new JSONObject(cached.toString()); stale.put("cachedAt", p.getLong(key+"_time",0)); return stale; } } catch (Exception ignored) {} throw failure; }
    }
    /**
     * Appends v to p at full width and wrapped height, with the bottom margin given in dp.
     */
    static void space(LinearLayout p, View v, int bottom) { LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=EvsanixUi.dp(p.getContext(),bottom); p.addView(v,lp); }
    /**
     * Adds the games section above the trending one, and each starts loading at once.
     */
    static void mount(Activity a, SharedPreferences p, LinearLayout root, PosterLoader loader, Search search) {
        section(a,p,root,loader,search,"games","Jogos de hoje","");
        section(a,p,root,loader,search,"trending","Em Alta","");
    }
    /**
     * Builds one titled section under root and owns its reload cycle. gen orders the runs,
     * refreshRequested marks a user refresh, and load sits in a one-slot array so its own retry
     * button can call it again.
     */
    static void section(Activity a, SharedPreferences p, LinearLayout root, PosterLoader loader, Search search, String kind, String title, String caption) {
        LinearLayout shell = EvsanixUi.column(a);
        space(root, shell, 24);
        space(shell, EvsanixUi.text(a, title, 14, EvsanixUi.WHITE, true), 5);
        if (!caption.isEmpty()) space(shell, EvsanixUi.text(a, caption, 10, EvsanixUi.MUTED, false), 8);
        LinearLayout body = EvsanixUi.column(a);
        shell.addView(body);
        // The kids setting is captured when the section is built, and results that arrive after it
        // changes are dropped, because the filter below used this value.
        boolean kids = Profiles.kids(p);
        AtomicInteger gen=new AtomicInteger();
        // Set only by the refresh button and consumed by the next run, so the retry button after
        // an error still allows a cached read.
        AtomicBoolean refreshRequested=new AtomicBoolean();
        final Runnable[] load=new Runnable[1];
        // Each run bumps the generation so results from older runs are dropped.
        load[0]=()->{ int my=gen.incrementAndGet(); boolean retry=refreshRequested.getAndSet(false); body.removeAllViews(); body.addView(EvsanixUi.text(a,"Carregando destaques…",13,EvsanixUi.MUTED,false));
        // Each run gets its own single-thread executor. A failed read leaves loaded null, which
        // the UI step shows as an error with a retry button. A stale fallback carries its cachedAt
        // time into stamp.
        ExecutorService ex=Executors.newSingleThreadExecutor(); ex.execute(()->{ JSONArray loaded=null; long cached=0; try { JSONObject json=readFeed(p,kind,retry); cached=json.optLong("cachedAt",0); loaded=json.optJSONArray(kind.equals("games")?"games":"results"); } catch(Exception ignored){}
        final long stamp=cached; final JSONArray result=loaded;
        // Results show only if this is still the newest run, the activity is alive, the shell is
        // still in root and attached, and the kids setting matches. For example, two refresh taps
        // start runs 2 and 3, and a late result from run 2 is discarded.
        new Handler(Looper.getMainLooper()).post(()->{ if(my!=gen.get()||a.isFinishing()||a.isDestroyed()||shell.getParent()!=root||!shell.isAttachedToWindow()||Profiles.kids(p)!=kids) return;
            body.removeAllViews(); if(result==null){ space(body,EvsanixUi.text(a,"Não foi possível consultar "+(kind.equals("games")?"os jogos agora.":"os destaques agora.")+" Confira sua conexão e tente novamente.",13,EvsanixUi.MUTED,false),8); TextView retryButton=EvsanixUi.button(a,"Tentar novamente",false); body.addView(retryButton); retryButton.setOnClickListener(v->load[0].run()); return; }
            // A nonzero stamp means the data came from the stale fallback, and its store time is
            // shown as HH:mm in Brasília time.
            if(stamp>0){ SimpleDateFormat f=new SimpleDateFormat("HH:mm",Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo")); space(body, EvsanixUi.text(a,"Última consulta às "+f.format(new Date(stamp))+" • tentando atualizar",11,EvsanixUi.MUTED,false),8); }
            HorizontalScrollView scroll=new HorizontalScrollView(a); scroll.setHorizontalScrollBarEnabled(false); LinearLayout row=EvsanixUi.row(a); int visible=0;
            // The kids filter hides only non-game items that lack a true "kids" flag. visible
            // counts the cards actually built, so a fully filtered list shows the empty message.
            // Game cards are 190dp wide with padding and a gradient; poster cards are 132dp with
            // no side padding.
            for(int i=0;i<result.length();i++){ JSONObject item=result.optJSONObject(i); if(item==null||(!kind.equals("games")&&kids&&!item.optBoolean("kids"))) continue; visible++; boolean game=kind.equals("games"); LinearLayout card=EvsanixUi.column(a); int width=EvsanixUi.dp(a,game?190:132); card.setPadding(EvsanixUi.dp(a,game?9:0),EvsanixUi.dp(a,game?9:0),EvsanixUi.dp(a,game?9:0),EvsanixUi.dp(a,8)); card.setBackground(game?MobileStyle.gradient(a,12):null); String label=game?(item.optString("home")+" × "+item.optString("away")):item.optString("title");
                // A status containing any listed word, ignoring case (e.g. "In Progress" or
                // "Intervalo"), adds the live badge. Each side row holds a 22dp logo, a name
                // taking the remaining width, and a score only when one is present.
                if(game){ TextView competition=EvsanixUi.text(a,item.optString("competition").toUpperCase(Locale.ROOT),11,EvsanixUi.MUTED,true); competition.setMaxLines(1); competition.setEllipsize(TextUtils.TruncateAt.END); card.addView(competition); if(item.optString("status").toLowerCase(Locale.ROOT).matches(".*(progress|live|half|tempo|intervalo).*")) card.addView(EvsanixUi.text(a,"AO VIVO",8,0xffff9f87,true)); for(String side:new String[]{"home","away"}){ LinearLayout team=EvsanixUi.row(a); team.setGravity(Gravity.CENTER_VERTICAL); ImageView logo=new ImageView(a); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); loader.load(logo,item.optString(side+"Logo")); team.addView(logo,new LinearLayout.LayoutParams(EvsanixUi.dp(a,22),EvsanixUi.dp(a,22))); TextView teamName=EvsanixUi.text(a,item.optString(side),13,EvsanixUi.WHITE,true); teamName.setMaxLines(1); teamName.setEllipsize(TextUtils.TruncateAt.END); teamName.setPadding(EvsanixUi.dp(a,5),EvsanixUi.dp(a,4),0,EvsanixUi.dp(a,4)); team.addView(teamName,new LinearLayout.LayoutParams(0,-2,1)); String score=item.optString(side+"Score"); if(!score.isEmpty()) team.addView(EvsanixUi.text(a,score,13,EvsanixUi.WHITE,true)); card.addView(team); } TextView time=EvsanixUi.text(a,item.optString("time"),12,EvsanixUi.MUTED,false); time.setPadding(0,EvsanixUi.dp(a,10),0,EvsanixUi.dp(a,5)); card.addView(time); TextView action=EvsanixUi.text(a,"Onde assistir ›",12,EvsanixUi.WHITE,true); card.addView(action);
                } else { ImageView poster=new ImageView(a); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(EvsanixUi.round(a,EvsanixUi.CARD,10,false)); poster.setClipToOutline(true); loader.load(poster,item.optString("poster")); card.addView(poster,new LinearLayout.LayoutParams(-1,EvsanixUi.dp(a,190))); TextView title2=EvsanixUi.text(a,label,12,EvsanixUi.WHITE,false); title2.setMaxLines(2); title2.setEllipsize(TextUtils.TruncateAt.END); card.addView(title2); }
                // A game card runs an exact channel search through Search.game, while a title card
                // runs a loose search on its title.
                card.setFocusable(true); card.setClickable(true); card.setContentDescription(label+(game?", Onde assistir":"")); String lookup=label; card.setOnClickListener(v->{ if(game) search.game(item); else search.open(lookup,false); }); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(width,-2); lp.rightMargin=EvsanixUi.dp(a,8); row.addView(card,lp); }
            // The horizontal scroll is attached only when at least one card was built.
            if(visible==0) body.addView(EvsanixUi.text(a,kind.equals("games")?"Nenhum jogo encontrado hoje.":"Nenhum destaque disponível para este perfil.",14,EvsanixUi.MUTED,false)); else { scroll.addView(row); body.addView(scroll); }
            // The executor is shut down right after the task is queued; the queued task still
            // runs, and the thread ends afterwards.
            space(body,EvsanixUi.text(a,kind.equals("games")?"Horário de Brasília":"Fonte: TMDB • não endossado ou certificado pelo TMDB",8,EvsanixUi.MUTED,false),4); }); }); ex.shutdown(); };
        // Only the games section gets a refresh button, placed below body. It forces a network
        // read by setting refreshRequested before reloading.
        load[0].run(); if(kind.equals("games")){ TextView refresh=EvsanixUi.button(a,"↻ Atualizar jogos",false); refresh.setTextSize(12); space(shell,refresh,4); refresh.setOnClickListener(v->{refreshRequested.set(true); load[0].run();}); }
    }

    /**
     * Lists the two feeds; choice 0 loads games and any other choice loads trending.
     */
    static void show(Activity a, SharedPreferences p, Search search) {
        new AlertDialog.Builder(a).setTitle("Descobrir")
            .setItems(new String[]{"Jogos do dia • canais e horários","Em alta • TMDB"}, (dialog, option) ->
                load(a,p,option==0?"games":"trending",search)).show();
    }

    /**
     * Fetches one feed straight from the network, bypassing fetcher, the cache and validFeed,
     * behind a cancelable progress dialog. It then lists the items in a scrollable AlertDialog.
     */
    static void load(Activity a, SharedPreferences p, String kind, Search search) {
        ProgressDialog progress = ProgressDialog.show(a, "Descobrir", "Consultando programação…", true, true);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            JSONArray results = new JSONArray(); String message = "";
            try {
                Response response = SecureDns.DISCOVERY.newCall(new Request.Builder()
                    .url(ORIGIN + "/api/discover/" + kind).build()).execute();
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // On an error status, the server's "error" field becomes the message shown,
                    // with a default when it is absent.
                    if (!response.isSuccessful()) throw new Exception(json.optString("error", "Serviço indisponível"));
                    // A body without the expected array leaves results null, so the dialog shows
                    // neither items nor the source line.
                    results = json.optJSONArray(kind.equals("games") ? "games" : "results");
                } finally { response.close(); }
            } catch (Exception error) { message = error.getMessage() == null ? "Serviço indisponível" : error.getMessage(); }
            final String finalMessage = message; final JSONArray finalResults = results;
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the activity is gone, nothing is shown and the progress dialog is left as it
                // is.
                if (a.isFinishing() || a.isDestroyed()) return;
                progress.dismiss();
                ScrollView scroll = new ScrollView(a); LinearLayout box = new LinearLayout(a);
                // This padding is in raw pixels, not dp.
                box.setOrientation(LinearLayout.VERTICAL); box.setPadding(24, 16, 24, 16); scroll.addView(box);
                // Holds the dialog that is built last, so buttons made earlier can dismiss it. It
                // is set before show, so no click finds it empty.
                AlertDialog[] holder = new AlertDialog[1];
                if (!finalMessage.isEmpty()) { TextView error = new TextView(a); error.setText(finalMessage); box.addView(error); }
                else if (finalResults != null) {
                    for (int i = 0; i < finalResults.length(); i++) {
                        JSONObject item = finalResults.optJSONObject(i); if (item == null) continue;
                        // The kids setting is read at display time here, unlike section, which
                        // captures it when built.
                        boolean game = kind.equals("games"); if (!game && Profiles.kids(p) && !item.optBoolean("kids")) continue;
                        String title = game ? (item.optString("time") + " • " + item.optString("home") + " × " + item.optString("away")) : item.optString("title");
                        // A game row shows time, teams, competition and channels, or a
                        // broadcast-pending note when channels is empty.
                        TextView row=new TextView(a); row.setText(title+(game ? ("\n"+item.optString("competition")+"\n"+(item.optString("channels").isEmpty()?"Transmissão a confirmar":item.optString("channels"))) : "")); row.setTextSize(18); row.setPadding(0,18,0,8); box.addView(row);
                        if (!game) { Button btn=new Button(a); btn.setText("Buscar no meu catálogo"); box.addView(btn);
                            btn.setOnClickListener(v -> { holder[0].dismiss(); search.open(title, false); }); }
                        else if (!item.optString("channels").isEmpty()) for (String ch : item.optString("channels").split(",")) {
                            // Channels are split on commas and trimmed, so "ESPN, SporTV" gives
                            // buttons for "ESPN" and "SporTV", each running an exact channel
                            // search.
                            Button btn=new Button(a); final String channel=ch.trim(); btn.setText("Buscar "+channel); box.addView(btn);
                            btn.setOnClickListener(v -> { holder[0].dismiss(); search.open(channel, true); });
                        }
                    }
                    TextView source = new TextView(a);
                    source.setText(kind.equals("games") ? "Horário de Brasília • ESPN / FUTNATV. Transmissões sujeitas a alterações." : "TMDB. Este produto usa a API TMDB, mas não é endossado ou certificado pelo TMDB. A disponibilidade depende do catálogo do seu acesso.");
                    box.addView(source);
                    // An empty array replaces the attribution with a no-results note. Items all
                    // hidden by the kids filter still leave the attribution shown.
                    if (finalResults.length()==0) source.setText("Nenhum resultado disponível.");
                }
                AlertDialog d=new AlertDialog.Builder(a).setTitle(kind.equals("games")?"Jogos do dia":"Em alta • TMDB").setView(scroll).setPositiveButton("Fechar", null).create();
                holder[0]=d; d.show();
            });
            // Shutdown runs inside the task after the UI work is posted, so the thread ends once
            // the task returns.
            ex.shutdown();
        });
    }
}
