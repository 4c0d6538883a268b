package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for ExoPlayer 2.10's HttpDataSource: a data source over HTTP(S). */
public interface HttpDataSource extends DataSource {

    /** Stand-in for HttpDataSource.Factory. */
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }

    /** Stand-in for HttpDataSource.BaseFactory: sends its default request properties with every request. */
    abstract class BaseFactory implements Factory {

        private final RequestProperties defaultRequestProperties = new RequestProperties();

        public final RequestProperties getDefaultRequestProperties() {
            return defaultRequestProperties;
        }

        @Override
        public final HttpDataSource createDataSource() {
            return createDataSourceInternal(defaultRequestProperties);
        }

        protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);
    }

    /** Stand-in for HttpDataSource.RequestProperties: request headers. */
    final class RequestProperties {

        private final Map<String, String> properties = new HashMap<>();

        public synchronized void set(String name, String value) {
            properties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            return new HashMap<>(properties);
        }
    }
}
