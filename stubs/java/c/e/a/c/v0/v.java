package c.e.a.c.v0;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for ExoPlayer 2.10's HttpDataSource: a data source over HTTP(S). */
public interface v extends k {

    /** Stand-in for HttpDataSource.Factory. */
    interface b_2 extends k.a_2 {
        @Override
        v createDataSource();
    }

    /** Stand-in for HttpDataSource.BaseFactory: sends its default request properties with every request. */
    abstract class a_2 implements b_2 {

        private final RequestProperties defaultRequestProperties = new RequestProperties();

        /** getDefaultRequestProperties */
        public final RequestProperties c() {
            return defaultRequestProperties;
        }

        @Override
        public final v createDataSource() {
            return createDataSourceInternal(defaultRequestProperties);
        }

        protected abstract v createDataSourceInternal(RequestProperties defaultRequestProperties);
    }

    /** Stand-in for HttpDataSource.RequestProperties: request headers. */
    final class RequestProperties {

        private final Map<String, String> properties = new HashMap<>();

        /** set */
        public synchronized void b(String name, String value) {
            properties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            return new HashMap<>(properties);
        }
    }
}
