package com.jalverex.connector.core.properties;

import com.jalverex.connector.core.constraint.RetryBackOffIntervalGreaterThanInitialInterval;

/**
 * Retry of a workflow's failed publishes.
 */
@RetryBackOffIntervalGreaterThanInitialInterval
public final class WorkflowRetryProperties {
    /**
     * Whether failed publishes are retried.
     */
    private boolean enabled = false;
    /**
     * Maximum number of publish attempts, the first one included.
     */
    private int maxAttempts = 3;
    /**
     * Delay before the first retry (in milliseconds).
     */
    private long backOffInitialInterval = 1000;
    /**
     * Longest delay between retries (in milliseconds). Must be greater than the initial interval
     * unless the multiplier is 1.0.
     */
    private long backOffMaxInterval = 10000;
    /**
     * Factor by which the delay grows after each retry.
     */
    private double backOffMultiplier = 2.0;

    /**
     * {@link #setEnabled(boolean) See attribute field}
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * {@link #isEnabled() See attribute field}
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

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
