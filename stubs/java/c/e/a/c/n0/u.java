package c.e.a.c.n0;

import c.e.a.c.v0.v;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ExoPlayer 2.10's HttpMediaDrmCallback: where and how DRM license requests are sent (license URL,
 * HTTP data source factory, extra request headers). The stand-in player decrypts nothing, so it sends none.
 */
public final class u {

    private final String defaultLicenseUrl;
    private final v.b_2 dataSourceFactory;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public u(String defaultLicenseUrl, v.b_2 dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** setKeyRequestProperty */
    public void e(String name, String value) {
        synchronized (keyRequestProperties) {
            keyRequestProperties.put(name, value);
        }
    }
}
