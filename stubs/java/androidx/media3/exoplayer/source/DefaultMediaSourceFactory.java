// Stand-in for the androidx.media3 library: makes a MediaSource for a MediaItem.
package androidx.media3.exoplayer.source;

import android.content.Context;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import okhttp3.OkHttpClient;

/** Without setDataSourceFactory, media is read with a plain OkHttpClient. */
public final class DefaultMediaSourceFactory {
    private HttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(Context context) {
        dataSourceFactory = new OkHttpDataSource.Factory(new OkHttpClient());
    }

    public DefaultMediaSourceFactory setDataSourceFactory(HttpDataSource.Factory factory) {
        dataSourceFactory = factory;
        return this;
    }

    public MediaSource createMediaSource(MediaItem mediaItem) { return new MediaSource(mediaItem, dataSourceFactory); }
}
