// Stand-in for the androidx.media3 library: an HttpDataSource over an OkHttp client.
package androidx.media3.datasource.okhttp;

import androidx.media3.datasource.HttpDataSource;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** Sends GET with the default request properties, then the user agent when one is set. */
public final class OkHttpDataSource implements HttpDataSource {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final Map<String, String> requestProperties;
    private Response response;

    private OkHttpDataSource(Call.Factory callFactory, String userAgent, Map<String, String> requestProperties) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.requestProperties = requestProperties;
    }

    /**
     * The library's open takes a DataSpec, returns a byte count and is read through read(). This
     * stub returns the body stream instead. It also sends no Range header and no Accept-Encoding:
     * identity, so OkHttp may ask for gzip itself.
     */
    @Override public InputStream open(String uri) throws IOException {
        close();
        Request.Builder request = new Request.Builder().url(uri);
        for (Map.Entry<String, String> header : requestProperties.entrySet()) request.header(header.getKey(), header.getValue());
        if (userAgent != null) request.header("User-Agent", userAgent);
        response = callFactory.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = response.message();
            close();
            throw new InvalidResponseCodeException(code, message);
        }
        return response.body().byteStream();
    }

    @Override public long getLength() { return response == null ? -1 : response.body().contentLength(); }

    @Override public String getUri() { return response == null ? null : response.request().url().toString(); }

    @Override public void close() {
        if (response != null) response.close();
        response = null;
    }

    public static final class Factory implements HttpDataSource.Factory {
        private final Call.Factory callFactory;
        private final Map<String, String> defaultRequestProperties = new HashMap<>();
        private String userAgent;

        public Factory(Call.Factory callFactory) { this.callFactory = callFactory; }

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        /** Replaces the headers sent with every request. */
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties.clear();
            defaultRequestProperties.putAll(properties);
            return this;
        }

        @Override public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent, new HashMap<>(defaultRequestProperties));
        }
    }
}
