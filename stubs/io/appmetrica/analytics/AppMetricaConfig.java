// Stand-in for the analytics SDK's configuration, which no Maven registry serves.
package io.appmetrica.analytics;

/**
 * Holds only the API key and session timeout, unlike the SDK's builder, which offers many more
 * options.
 */
public final class AppMetricaConfig {
    public final String apiKey;
    public final int sessionTimeout;

    private AppMetricaConfig(String apiKey, int sessionTimeout) {
        this.apiKey = apiKey;
        this.sessionTimeout = sessionTimeout;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;
        private int sessionTimeout = 10;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withSessionTimeout(int seconds) {
            sessionTimeout = seconds;
            return this;
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig(apiKey, sessionTimeout);
        }
    }
}
