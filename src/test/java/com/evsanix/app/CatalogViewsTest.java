/*
 * Checks the views a CatalogStore builds from an imported playlist of three entries, one each in
 * an anime group, an action-movie group and a live-channel group. Every test starts from
 * imported(), which parses the in-memory M3U into a store under the app's files directory. It then
 * queries that store and repeats the query on a new CatalogStore over the same directory, so the
 * second answer can only come from files the first store wrote.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogViewsTest {
    private static final String SOURCE = "http://127.0.0.1/lista.m3u";
    private static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Animes\",Naruto S01E01\nhttp://127.0.0.1/series/u/p/1.mp4\n"
            + "#EXTINF:-1 group-title=\"Filmes | Ação\",Duro de Matar\nhttp://127.0.0.1/movie/u/p/2.mp4\n"
            + "#EXTINF:-1 group-title=\"Canais\",ESPN\nhttp://127.0.0.1/live/u/p/3.ts\n";

    private static CatalogStore imported() throws Exception {
        CatalogStore store = new CatalogStore(directory());
        // The lambda is the producer that importCatalog runs: it parses the M3U text and hands
        // each parsed entry to the consumer the store passes in.
        store.importCatalog(SOURCE, consumer -> PlaylistParser.parseEach(new StringReader(M3U), SOURCE, consumer));
        return store;
    }

    private static File directory() {
        // The first store and every reopened store must point at this same directory, or the
        // restart checks would see an empty catalog.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "catalog");
    }

    @Test public void importBuildsAnimeAndSearchFacetViews() throws Exception {
        CatalogStore store = imported();
        // The playlist puts one entry in each group, so exactly one title is expected in each
        // view.
        assertEquals(1, store.collectionPage("anime", "", null, null, 0, 0).total);
        assertEquals(1, store.collectionPage("search-action", "", null, null, 0, 0).total);
        assertEquals(1, store.collectionPage("search-sports", "", null, null, 0, 0).total);
        // After a restart the saved index still answers, through its facet pass.
        assertEquals(1, new CatalogStore(directory()).collectionPage("search-sports", "", null, null, 0, 0).total);
    }

    @Test public void gameSheetFindsChannelsRightAfterImport() throws Exception {
        CatalogStore store = imported();
        GameChannelCache.warm(store, RuntimeEnvironment.getApplication()
                .getSharedPreferences("evsanix", Context.MODE_PRIVATE));
        assertEquals(1, store.broadcastChannels("ESPN").size());
        // Without a saved index, the full scan indexes them as well.
        new File(directory(), "catalog-v31.lookup").delete();
        assertEquals(1, new CatalogStore(directory()).broadcastChannels("ESPN").size());
    }
}
