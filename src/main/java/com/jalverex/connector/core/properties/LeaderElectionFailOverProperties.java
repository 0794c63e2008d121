package com.jalverex.connector.core.properties;

/**
 * Retry of starting or stopping the workflows when this instance gains or loses leadership.
 */
public final class LeaderElectionFailOverProperties {
    /**
     * Number of attempts, the first one included.
     */
    private int maxAttempts = 3;
    /**
     * Delay before the first retry (in milliseconds).
     */
    private long backOffInitialInterval = 1000;
    /**
     * Longest delay between retries (in milliseconds).
     */
    private long backOffMaxInterval = 10000;
    /**
     * Factor by which the delay grows after each retry.
     */
    private double backOffMultiplier = 2.0;

    /**
     * {@link #setMaxAttempts(int) See attribute field}
     */
    public int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * {@link #getMaxAttempts() See attribute field}
     */
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * {@link #setBackOffInitialInterval(long) See attribute field}
     */
    public long getBackOffInitialInterval() {
        return backOffInitialInterval;
    }

    /**
     * {@link #getBackOffInitialInterval() See attribute field}
     */
    public void setBackOffInitialInterval(long backOffInitialInterval) {
        this.backOffInitialInterval = backOffInitialInterval;
    }

    /**
     * {@link #setBackOffMaxInterval(long) See attribute field}
     */
    public long getBackOffMaxInterval() {
        return backOffMaxInterval;
    }

    /**
     * {@link #getBackOffMaxInterval() See attribute field}
     */
    public void setBackOffMaxInterval(long backOffMaxInterval) {
        this.backOffMaxInterval = backOffMaxInterval;
    }

    /**
     * {@link #setBackOffMultiplier(double) See attribute field}
     */
    public double getBackOffMultiplier() {
        return backOffMultiplier;
    }

    /**
     * {@link #getBackOffMultiplier() See attribute field}
     */
    public void setBackOffMultiplier(double backOffMultiplier) {
        this.backOffMultiplier = backOffMultiplier;
    }
}
