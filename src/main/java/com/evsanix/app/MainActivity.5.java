package com.evsanix.app;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    /**
     * Separate single-thread executors keep general work, kids loading and games from waiting on
     * each other; each runs its own tasks in order.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private final ExecutorService kidsWorker=Executors.newSingleThreadExecutor();
    private Future<?> kidsTask;

    private final ExecutorService gamesWorker=Executors.newSingleThreadExecutor();
    private final Handler ui=new Handler(Looper.getMainLooper());
    private final PosterLoader artwork=new PosterLoader();
    private final Map<Integer,Boolean> favoriteModes=new HashMap<>();
    private final Map<String,Integer> categoryScroll=new HashMap<>();

    private SharedPreferences prefs;
    private CatalogStore catalog;
    private boolean ready;
    private int tab;
    private int libraryKind=1;
    private String query="";
    private String category;
    private String collection;
    private boolean onlyFavorites;
    private PlaylistParser.Entry selectedChannel;
    private PlaylistParser.Entry detailEntry;
    private boolean searching;
    private int searchKind=0;
    private String auxiliary="";
    private long pageOffset;
    private String source="";
    private String sourceType="Playlist M3U";
    private LinearLayout body;
    private ProgressBar searchProgress;
    private TextView resultsStatus;
    private GridView grid;
    private LinearLayout resultsBox;
    private ProviderInfo providerInfo;
    private CatalogStore.Overview overview;



    private void addFeatured(LinearLayout content,int kind,String label){
        List<PlaylistParser.Entry> sample=featured(kind);
        // Without sample entries the whole section, including its title, is skipped.
        if(sample.isEmpty())return;
        LinearLayout title=EvsanixUi.row(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(EvsanixUi.text(this,label,14,EvsanixUi.WHITE,true),
                new LinearLayout.LayoutParams(0,-2,1));
        TextView more=EvsanixUi.text(this,"Ver tudo",10,EvsanixUi.MUTED,false);
        more.setPadding(EvsanixUi.dp(this,8),EvsanixUi.dp(this,12),0,EvsanixUi.dp(this,12));
        more.setOnClickListener(view->openKind(kind,null));
        title.addView(more);
        add(content,title,8);
        HorizontalScrollView cards=new HorizontalScrollView(this);
        cards.setHorizontalScrollBarEnabled(false);
        LinearLayout row=EvsanixUi.row(this);
        for(PlaylistParser.Entry entry:sample){
            int width=EvsanixUi.railWidth(this);
            // Kind 3 cards are landscape (0.64). The library tab outside a collection uses 1.05,
            // and everything else uses 1.45. At a width of 200 these give heights of 128, 210 and
            // 290.
            int height=Math.round(width*(
                    kind==3?.64f:(tab==2&&collection==null?1.05f:1.45f)));
            LinearLayout card=poster(entry,width,height);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width,-2);
            params.rightMargin=EvsanixUi.dp(this,8);
            row.addView(card,params);
        }
        cards.addView(row);
        add(content,cards,18);
    }
    private void openGame(JSONObject game){
        GameSheet.open(this,prefs,catalog,gamesWorker,ui,artwork,game,
                this::play,()->navigate(1));
    }
    private void addKidsHome(){
        // Cancelling with interruption stops the previous kids load between categories. Any of its
        // posts that still arrive are dropped by currentKidsHost, because the old box is no longer
        // attached.
        if(kidsTask!=null)kidsTask.cancel(true);
        LinearLayout box=EvsanixUi.column(this);
        add(resultsBox,box,0);
        String user=Profiles.id(prefs);
        // The catalog is captured here so that results from a catalog replaced during loading can
        // be recognised and discarded.
        CatalogStore currentCatalog=catalog;
        TextView status=EvsanixUi.text(this,"Carregando catálogo infantil…",14,EvsanixUi.MUTED,false);
        add(box,status,8);
        ProgressBar progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        progress.setMax(3);
        add(box,progress,8);
        kidsTask=kidsWorker.submit(()->{
            try{
                // There are three kinds, so their number must match progress.setMax(3) and the "de
                // 3" text. Live (3) loads first, then 1, then 2.
                int[]kinds={3,1,2};
                long total=0;
                for(int i=0;i<kinds.length;i++){
                    int kind=kinds[i];
                    // This is only checked before each page; a kidsPage call already running is
                    // not stopped by it.
                    if(Thread.currentThread().isInterrupted())return;
                    CatalogStore.Page page=currentCatalog.kidsPage(
                            null,"",null,null,0L,kind);
                    total+=page.total;
                    int finished=i+1;
                    ui.post(()->{
                        // A result is shown only while the activity is alive, this box is still in
                        // resultsBox, the catalog is unchanged, and the same kids profile is
                        // active.
                        if(!currentKidsHost(box,user,currentCatalog))return;
                        progress.setProgress(finished);
                        status.setText("Catálogo infantil: "+finished+" de 3 categorias prontas");
                        // Progress still advances for an empty category; only its rail is skipped.
                        if(page.total==0)return;
                        add(box,EvsanixUi.text(this,ContentKind.title(kind)+" infantis",20,
                                EvsanixUi.WHITE,true),12);
                        HorizontalScrollView rail=new HorizontalScrollView(this);
                        LinearLayout row=EvsanixUi.row(this);
                        // Each rail shows at most 10 entries.
                        for(PlaylistParser.Entry entry:page.entries.subList(0,Math.min(10,
                                page.entries.size()))) {
                            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                                    EvsanixUi.railWidth(this),-2);
                            params.rightMargin=EvsanixUi.dp(this,12);
                            row.addView(poster(entry,EvsanixUi.railWidth(this),
                                    Math.round(EvsanixUi.railWidth(this)*
                                            (kind==3?.64f:1.45f))),params);
                        }
                        rail.addView(row);
                        add(box,rail,20);
                    });
                }
                long finalTotal=total;
                ui.post(()->{
                    if(!currentKidsHost(box,user,currentCatalog))return;
                    progress.setVisibility(View.GONE);
                    status.setText(finalTotal==0
                            ?"Nenhum conteúdo identificado como infantil nesta fonte."
                            :"Catálogo infantil pronto");
                });
            }catch(Exception error){
                // An interrupted task stays silent, because a cancelled load reports nothing.
                if(!Thread.currentThread().isInterrupted())ui.post(()->{
                    if(!currentKidsHost(box,user,currentCatalog))return;
                    progress.setVisibility(View.GONE);
                    status.setText("Não foi possível abrir o catálogo infantil. "+
                            localError(error));
                    TextView retry=EvsanixUi.button(this,"Tentar novamente",false);
                    // Retry rebuilds the whole shelf screen, not just this box.
                    retry.setOnClickListener(view->renderShelves());
                    add(box,retry,12);
                });
            }
        });
    }
    /**
     * All checks run on the UI thread against the current fields, so a profile or source switch
     * invalidates pending posts.
     */
    private boolean currentKidsHost(LinearLayout box,String user,CatalogStore expectedCatalog){
        return !isDestroyed()&&box.getParent()==resultsBox&&catalog==expectedCatalog&&
                Profiles.kids(prefs)&&user.equals(Profiles.id(prefs));
    }
    private void addRecommendationShelf(){
        Set<String>finished=new HashSet<>();
        WatchHistory.Item source=null;
        for(WatchHistory.Item item:WatchHistory.all(prefs)){
            if(item.live)continue;
            if(item.completed)finished.add(Recommendations.identity(item.entry));
            // The seed is the first non-live item, in WatchHistory.all order, that the profile
            // allows and that was either completed or watched for at least 60_000 ms (one minute).
            // The finished set still collects every completed non-live item, including ones the
            // profile would hide.
            if(source==null&&(item.completed||item.position>=60_000)&&
                    Profiles.allowed(prefs,item.entry))source=item;
        }
        if(source==null)return;
        PlaylistParser.Entry seed=source.entry;
        LinearLayout box=EvsanixUi.column(this);
        add(resultsBox,box,0);
        // The source is captured so recommendations computed for a previous source are dropped.
        String expectedSource=this.source;
        worker.execute(()->{
            try{
                List<PlaylistParser.Entry> picks=Recommendations.select(seed,
                        catalog.recommendationCandidates(seed),finished,
                        providerInfo.recommendationMetadata(expectedSource),8);
                    ui.post(()->{
                        // An empty pick list leaves the box in place but empty.
                        if(isDestroyed()||!expectedSource.equals(this.source)||
                                box.getParent()!=resultsBox||picks.isEmpty())return;
                    add(box,EvsanixUi.text(this,"Porque você assistiu "+
                            SeriesEpisode.of(seed.name).title,19,EvsanixUi.WHITE,true),12);
                    HorizontalScrollView rail=new HorizontalScrollView(this);
                    rail.setHorizontalScrollBarEnabled(false);
                    LinearLayout row=EvsanixUi.row(this);
                    for(PlaylistParser.Entry pick:picks){
                        // Picks are filtered by profile again here, so the rail may hold fewer
                        // than 8 cards.
                        if(!Profiles.allowed(prefs,pick))continue;
                        LinearLayout card=poster(pick,EvsanixUi.railWidth(this),
                                Math.round(EvsanixUi.railWidth(this)*1.45f));
                        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                                EvsanixUi.railWidth(this),-2);
                        params.rightMargin=EvsanixUi.dp(this,12);
                        row.addView(card,params);
                    }
                    rail.addView(row);
                    add(box,rail,24);
                });
            }catch(IOException ignored){}
        });
    }
    private void addCollectionShortcuts(){
        add(resultsBox,EvsanixUi.text(this,"Escolha o que assistir",19,EvsanixUi.WHITE,true),12);
        HorizontalScrollView rail=new HorizontalScrollView(this);
        rail.setHorizontalScrollBarEnabled(false);
        LinearLayout row=EvsanixUi.row(this);
        for(String id:ContentCollection.KEYS){
            LinearLayout tile=paddedColumn(12);tile.setMinimumHeight(EvsanixUi.dp(this,150));
            tile.setGravity(Gravity.CENTER);
            boolean football=id.equals("football");
            tile.setBackground(EvsanixUi.round(this,football?Color.rgb(63,24,112):EvsanixUi.CARD,
                    20,true));
            FrameLayout logoFrame=new FrameLayout(this);
            logoFrame.setBackground(EvsanixUi.round(this,id.equals("disney")||
                    id.equals("hbo")?Color.rgb(245,243,250):EvsanixUi.INPUT,14,false));
            // Football and novelas are drawn by CollectionArt; every other key uses a bundled
            // logo.
            if(football||id.equals("novelas")){
                logoFrame.addView(new CollectionArt(this,football),new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                ImageView logo=new ImageView(this);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setPadding(EvsanixUi.dp(this,8),EvsanixUi.dp(this,12),
                        EvsanixUi.dp(this,8),EvsanixUi.dp(this,12));
                // Any key other than netflix, globoplay or disney falls through to the hbo logo.
                int image=id.equals("netflix")?R.drawable.collection_netflix:
                        id.equals("globoplay")?R.drawable.collection_globoplay:
                        id.equals("disney")?R.drawable.collection_disney:
                        R.drawable.collection_hbo;
                logo.setImageResource(image);
                logoFrame.addView(logo,new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            }
            tile.addView(logoFrame,new LinearLayout.LayoutParams(-1,EvsanixUi.dp(this,76)));
            gap(tile,10);TextView title=EvsanixUi.text(this,ContentCollection.title(id),16,
                    EvsanixUi.WHITE,true);title.setGravity(Gravity.CENTER);tile.addView(title);
            if(id.equals("football")){
                TextView live=EvsanixUi.text(this,"CANAIS E JOGOS AO VIVO",9,
                        EvsanixUi.ACCENT,true);
                live.setGravity(Gravity.CENTER);add(tile,live,0);
            }
            EvsanixUi.remoteTarget(tile,20);tile.setContentDescription("Abrir "+
                    ContentCollection.title(id));
            tile.setOnClickListener(view->openCollection(id));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                    EvsanixUi.dp(this,football?178:150),-2);
            params.rightMargin=EvsanixUi.dp(this,12);row.addView(tile,params);
        }
        rail.addView(row);add(resultsBox,rail,24);
    }
    private void openCollection(String id){
        // Opening a collection clears search, query, category, paging, favorites and detail, so
        // the catalog starts from its first page.
        searching=false;auxiliary="";releasePreview();collection=id;query="";category=null;
        pageOffset=0;onlyFavorites=false;detailEntry=null;
        if(id.equals("football")){
            // A selected channel outside the football collection is dropped so it is not shown as
            // current.
            if(selectedChannel!=null&&!ContentCollection.matches(id,selectedChannel))
                selectedChannel=null;
            // Football lives in the live tab; the other collections use the library tab with
            // libraryKind 0.
            tab=1;showCatalog(true);
        } else {tab=2;libraryKind=0;showCatalog(false);}
    }
    private void addWatchShelf(boolean completed){
        List<WatchHistory.Item> items=new ArrayList<>();
        for(WatchHistory.Item item:WatchHistory.all(prefs)){
            // Only finished or unfinished on-demand items are listed; live channels and kind 3
            // entries are excluded.
            if(!item.live&&ContentKind.of(item.entry)!=3&&
                    item.completed==completed&&Profiles.allowed(prefs,item.entry))items.add(item);
        }
        if(items.isEmpty())return;
        add(resultsBox,EvsanixUi.text(this,completed?"Já assistidos":"Continuar assistindo",
                19,EvsanixUi.WHITE,true),12);
        HorizontalScrollView rail=new HorizontalScrollView(this);
        rail.setHorizontalScrollBarEnabled(false);
        LinearLayout row=EvsanixUi.row(this);
        for(WatchHistory.Item item:items){
            int height=Math.round(EvsanixUi.railWidth(this)*(item.live?.64f:1.45f));
            LinearLayout card=poster(item.entry,EvsanixUi.railWidth(this),height);
            String status=item.live?"Retomar canal ao vivo":item.completed?
                    "Assistido • ver novamente"
                    :"Parou em "+watchTime(item.position);
            // The total is appended only when the duration is known, e.g. "Parou em 12:05 de
            // 1:42:30".
            if(!item.live&&!item.completed&&item.duration>0)
                status+=" de "+watchTime(item.duration);
            add(card,EvsanixUi.text(this,status,11,EvsanixUi.MUTED,false),6);
            card.setOnClickListener(view->{
                if(item.live){openKind(3,item.entry.group);
                    selectChannel(item.entry);}
                else play(item.entry);
            });
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                    EvsanixUi.railWidth(this),-2);params.rightMargin=EvsanixUi.dp(this,12);
            row.addView(card,params);
        }
        rail.addView(row);add(resultsBox,rail,24);
    }
    /**
     * Times are truncated to whole seconds. For example, 3,725,000 ms gives "1:02:05" and 125,000
     * ms gives "2:05". Locale.ROOT keeps ASCII digits.
     */
    private String watchTime(long milliseconds){
        long seconds=milliseconds/1000;
        if(seconds>=3600)return String.format(Locale.ROOT,"%d:%02d:%02d",
                seconds/3600,(seconds/60)%60,seconds%60);
        return String.format(Locale.ROOT,"%d:%02d",seconds/60,seconds%60);
    }
    private void openKind(int kind,String group){
        searching=false;auxiliary="";releasePreview();collection=null;query="";category=group;
        pageOffset=0;onlyFavorites=false;
        if(kind==3){tab=1;showCatalog(true);}
        else {tab=2;libraryKind=kind;showCatalog(false);}
    }
    /**
     * Tab 1 is always kind 3 (live), tab 2 uses libraryKind, and any other tab uses searchKind
     * while searching, otherwise 0.
     */
    private int filterKind(){return tab==1?3:tab==2?libraryKind:
            (searching?searchKind:0);}
    private void showCatalog(boolean live){
        // The favorites toggle is remembered per kind before rendering, keyed by the same value
        // filterKind returns.
        favoriteModes.put(filterKind(),onlyFavorites);
        // An "anime" query outside a collection goes to the anime screen before the ready check.
        if(query.equals("anime")&&collection==null){showAnime(restoredOffset());return;}
        auxiliary="";
        if(!ready){showLogin();return;}
        resetScreen(true);
        LinearLayout column=paddedColumn(12);
        body.addView(column,new LinearLayout.LayoutParams(-1,-1));
        add(column,toolbar(collection!=null?"Esportes":live?"Ao Vivo":query.equals("anime")?
                "Animes":(libraryKind==2?"Séries":"Filmes"),()->navigate(0),
                ()->load(source,sourceType,true)),6);
        addNotices(column);
        if(collection!=null)Discovery.section(this,prefs,column,artwork,
                new Discovery.Search() {
                    @Override
                    public void open(String text,boolean global){searchDiscovery(text,global);}
                    @Override
                    public void game(JSONObject game){openGame(game);}
                },"games","Jogos de hoje","");
        // A collection only offers categories that ContentCollection.category accepts, and shows
        // no chips when none match. The anime view never shows chips.
        if(collection==null&&!query.equals("anime"))addCategoryChips(column,filterKind());
        else if(collection!=null){
            List<String> available=new ArrayList<>();
            for(String item:overview.categories(filterKind()))if(ContentCollection.category(
                    collection,item))available.add(item);
            if(!available.isEmpty())addCategoryChips(column,available);
        }
        searchProgress=new LoadingIndicator(this);searchProgress.setIndeterminate(true);
        searchProgress.setVisibility(View.GONE);add(column,searchProgress,2);
        resultsStatus=EvsanixUi.text(this,"Organizando catálogo…",10,EvsanixUi.MUTED,false);
        add(column,resultsStatus,4);
        grid=new GridView(this);
        // The live column layout applies only to plain live browsing, not to the football
        // collection.
        grid.setNumColumns(catalogColumns(live&&collection==null));
        grid.setHorizontalSpacing(EvsanixUi.dp(this,7));grid.setVerticalSpacing(EvsanixUi.dp(this,8));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);grid.setClipToPadding(false);
        grid.setPadding(0,0,0,EvsanixUi.dp(this,4));
        // A height of 0 with weight 1 lets the grid take the remaining space below the chips and
        // status.
        column.addView(grid,new LinearLayout.LayoutParams(-1,0,1));
        enableContinuousCatalog();
        // Results resume from the remembered offset rather than always starting at 0.
        requestResults(restoredOffset());
    }
    private void addCategoryChips(LinearLayout column,int kind){
        addCategoryChips(column,overview.categories(kind));
    }
    private void addCategoryChips(LinearLayout column,List<String> categories){
        HorizontalScrollView rail=new HorizontalScrollView(this);
        rail.setHorizontalScrollBarEnabled(false);
        LinearLayout row=EvsanixUi.row(this);
        TextView menu=EvsanixUi.button(this,"☷ Categorias",false);
        menu.setTextSize(10);menu.setMinHeight(EvsanixUi.dp(this,30));
        menu.setContentDescription("Categorias");
        menu.setOnClickListener(view->chooseCategory(categories));
        LinearLayout.LayoutParams menuParams=new LinearLayout.LayoutParams(-2,-2);
        menuParams.rightMargin=EvsanixUi.dp(this,7);row.addView(menu,menuParams);
        addChip(row,"Todos",category==null&&!onlyFavorites,()->{
            category=null;onlyFavorites=false;showCatalog(tab==1);
        });
        addChip(row,"★ Favoritos",onlyFavorites,()->{
            onlyFavorites=true;category=null;showCatalog(tab==1);
        });
        for(String item:categories){
            // A kids profile hides categories that are not child-safe; chooseCategory applies the
            // same filter.
            if(Profiles.kids(prefs)&&!Profiles.childSafe(item))continue;
            addChip(row,item,Objects.equals(category,item),()->{
                category=item;onlyFavorites=false;showCatalog(tab==1);
            });
        }
        rail.addView(row);add(column,rail,10);
        // Scroll is remembered per kind and collection, e.g. "2:null" or "1:football".
        String key=filterKind()+":"+collection;
        rail.setOnScrollChangeListener((view,x,y,oldX,oldY)->categoryScroll.put(key,x));
        // Restore the saved scroll unless the selected chip would be out of view.
        rail.post(()->{
            int saved=categoryScroll.getOrDefault(key,0);
            View selected=null;
            for(int i=0;i<row.getChildCount();i++)if(row.getChildAt(i).isSelected())
                selected=row.getChildAt(i);
            // With saved 400, a rail width of 1000 and a selected chip at 1500–1600, the chip lies
            // past 1400. The rail then scrolls to 1500 minus 12 dp instead of 400.
            int desired=selected!=null&&(selected.getLeft()<saved||selected.getRight()>
                    rail.getWidth()+saved)?Math.max(0,selected.getLeft()-
                    EvsanixUi.dp(this,12)):saved;
            rail.scrollTo(desired,0);
        });
    }
    private void addChip(LinearLayout row,String text,boolean checked,Runnable action){
        // setSelected marks the chip that the scroll restore searches for.
        TextView chip=EvsanixUi.button(this,text,checked);chip.setSelected(checked);chip.setTextSize(10);
        chip.setPadding(EvsanixUi.dp(this,10),EvsanixUi.dp(this,6),EvsanixUi.dp(this,10),
                EvsanixUi.dp(this,6));
        chip.setMinHeight(EvsanixUi.dp(this,30));
        chip.setBackground(MobileStyle.neutral(this,checked?EvsanixUi.WHITE:0xFF151923,18));
        chip.setTextColor(checked?EvsanixUi.BG:EvsanixUi.MUTED);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,-2);
        params.rightMargin=EvsanixUi.dp(this,7);row.addView(chip,params);
        chip.setOnClickListener(view->action.run());
    }
    private void chooseCategory(List<String> categories){
        List<String> visible=new ArrayList<>();
        for(String item:categories) {
            if(!Profiles.kids(prefs)||Profiles.childSafe(item)) visible.add(item);
        }
        // The category sheet reuses the same scroll key; tab!=1 tells it the catalog is not live.
        CategorySheet.show(this,visible,category,tab!=1,filterKind()+":"+collection,
                item -> {onlyFavorites=false;category=item;showCatalog(tab==1);});
    }

}
