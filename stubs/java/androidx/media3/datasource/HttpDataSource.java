// Stand-in for the androidx.media3 library: reads one address over HTTP.
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;

public interface HttpDataSource {
    /** Sends the request and returns the body; a status outside 2xx throws InvalidResponseCodeException. */
    InputStream open(String uri) throws IOException;

    /** The body's Content-Length, or -1 when the server sent none. */
    long getLength();

    /** The address the body came from, after redirects. */
    String getUri();

    void close();

    interface Factory {
        HttpDataSource createDataSource();
    }

    /** The server answered with a status outside 2xx. */
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String message) {
            super("HTTP " + responseCode + (message == null || message.isEmpty() ? "" : " " + message));
            this.responseCode = responseCode;
        }
    }
}
