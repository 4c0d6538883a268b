package com.tonyodev.fetch2;

import android.content.Context;

/** Stand-in for Fetch2's com.tonyodev.fetch2.FetchConfiguration. */
public class FetchConfiguration {

    final Context context;
    final int concurrentLimit;
    final boolean retryOnNetworkGain;
    final int autoRetryMaxAttempts;

    private FetchConfiguration(Builder builder) {
        this.context = builder.context;
        this.concurrentLimit = builder.concurrentLimit;
        this.retryOnNetworkGain = builder.retryOnNetworkGain;
        this.autoRetryMaxAttempts = builder.autoRetryMaxAttempts;
    }

    /** Stand-in for FetchConfiguration.Builder. */
    public static class Builder {

        private final Context context;
        private int concurrentLimit = 1;
        private boolean retryOnNetworkGain;
        private int autoRetryMaxAttempts;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** How many downloads run at once. */
        public Builder setDownloadConcurrentLimit(int limit) {
            this.concurrentLimit = Math.max(1, limit);
            return this;
        }

        /**
         * The stand-in does not watch the network; a download that fails on the network
         * is retried up to the auto-retry limit.
         */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            this.retryOnNetworkGain = enabled;
            return this;
        }

        /** How often a download that failed on the network is tried again. */
        public Builder setAutoRetryMaxAttempts(int attempts) {
            this.autoRetryMaxAttempts = Math.max(0, attempts);
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
