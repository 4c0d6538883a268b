/*
 * Builds player data sources that GET a URI over HttpURLConnection with the user agent, the
 * factory's default request properties and a Range header for a nonzero start, skipping the
 * leading bytes when a server answers 200 with the whole body instead.
 */
package c.g.b.f;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the HTTP data source factory the app makes for the video player (the shape of ExoPlayer 2.10's
 * DefaultHttpDataSourceFactory): its data sources GET the URI over HttpURLConnection with the user agent and the
 * default request properties, from a byte position with a Range request.
 */
public class j_2 extends HttpDataSource.BaseFactory {

    private final String userAgent;
    private final TransferListener listener;

    public j_2(String userAgent) {
        this(userAgent, null);
    }

    public j_2(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new HttpSource(userAgent, defaultRequestProperties.getSnapshot(), listener);
    }

    private static final class HttpSource implements HttpDataSource {

        private final String userAgent;
        private final Map<String, String> requestProperties;
        private final TransferListener listener;
        private HttpURLConnection connection;
        private InputStream stream;

        HttpSource(String userAgent, Map<String, String> requestProperties, TransferListener listener) {
            this.userAgent = userAgent;
            this.requestProperties = requestProperties;
            this.listener = listener;
        }

        @Override
        public long open(Uri uri, long position) throws IOException {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            if (position > 0) {
                connection.setRequestProperty("Range", "bytes=" + position + "-");
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                close();
                // A non-2xx answer throws a plain IOException here, where ExoPlayer's
                // DefaultHttpDataSource throws InvalidResponseCodeException.
                throw new IOException("Response code: " + code + " for " + uri);
            }
            stream = connection.getInputStream();
            long length = connection.getContentLengthLong();
            // A server that ignores the range sends the whole body; the bytes before the position are skipped.
            if (position > 0 && code == 200) {
                long skipped = 0;
                while (skipped < position) {
                    long step = stream.skip(position - skipped);
                    if (step <= 0) {
                        break;
                    }
                    skipped += step;
                }
                length = length < 0 ? -1 : length - skipped;
            }
            return length;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = stream.read(buffer, offset, length);
            // Only onBytesTransferred reaches the listener, whereas ExoPlayer's source also
            // reports transfer start and end.
            if (read > 0 && listener != null) {
                listener.onBytesTransferred(this, true, read);
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            try {
                if (stream != null) {
                    stream.close();
                }
            } finally {
                stream = null;
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    }
}
