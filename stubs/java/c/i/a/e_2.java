package c.i.a;

import android.content.Context;

/** Stand-in for Fetch2's com.tonyodev.fetch2.FetchConfiguration. */
public class e_2 {

    final Context context;
    final int concurrentLimit;
    final boolean retryOnNetworkGain;
    final int autoRetryMaxAttempts;

    private e_2(a_2 builder) {
        this.context = builder.context;
        this.concurrentLimit = builder.concurrentLimit;
        this.retryOnNetworkGain = builder.retryOnNetworkGain;
        this.autoRetryMaxAttempts = builder.autoRetryMaxAttempts;
    }

    /** Stand-in for FetchConfiguration.Builder. */
    public static class a_2 {

        private final Context context;
        private int concurrentLimit = 1;
        private boolean retryOnNetworkGain;
        private int autoRetryMaxAttempts;

        public a_2(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** setDownloadConcurrentLimit: how many downloads run at once. */
        public a_2 d(int limit) {
            this.concurrentLimit = Math.max(1, limit);
            return this;
        }

        /**
         * enableRetryOnNetworkGain. The stand-in does not watch the network; a download that fails on the network
         * is retried up to the auto-retry limit.
         */
        public a_2 b(boolean enabled) {
            this.retryOnNetworkGain = enabled;
            return this;
        }

        /** setAutoRetryMaxAttempts: how often a download that failed on the network is tried again. */
        public a_2 c(int attempts) {
            this.autoRetryMaxAttempts = Math.max(0, attempts);
            return this;
        }

        /** build */
        public e_2 a() {
            return new e_2(this);
        }
    }
}
