package com.jalverex.connector.core.properties;

import com.jalverex.connector.core.constraint.NotZero;

import jakarta.validation.constraints.Min;

import java.util.concurrent.TimeUnit;

public final class AcknowledgmentProperties {
    /**
     * Toggle for asynchronous publishing of messages.
     * <p>
     * When {@code true} (default), message publishing operates asynchronously.
     * When {@code false}, message publishing operates synchronously.
     */
    private boolean publishAsync = true;

    /**
     * Maximum amount of time to wait for asynchronous message publish acknowledgment (in milliseconds).
     * <p>
     * Accepted values: {@code [-1, Long.MAX_VALUE]}.
     * <ul>
     *   <li>{@code -1}: wait indefinitely</li>
     *   <li>Zero or positive: wait up to this value for acknowledgment</li>
     * </ul>
     * <p>
     * Default: {@code TimeUnit.MINUTES.toMillis(10)} milliseconds.
     */
    @Min(-1)
    private long publishTimeout = TimeUnit.MINUTES.toMillis(10);

    /**
     * Number of consecutive pending publish acknowledgments to permit before triggering back pressure.
     * <p>
     * When this threshold is exceeded. subsequent publishing will be delayed until enough acknowledgments
     * are received to bring the system below this limit.
     * <p>
     * If there is an established {@link #setPublishTimeout(long) publish timeout}, then that threshold will
     * be lowered until the oldest unacknowledged publish attempt exceeds the timeout.
     * <p>
     * Accepted values: {@code [1, Long.MAX_VALUE]}, {@code -1}.
     * <ul>
     *     <li>Positive: allow up to this many pending acknowledgments before back pressure</li>
     *     <li>{@code -1}: unlimited pending acknowledgments</li>
     * </ul>
     * <p>
     * Default: {@code -1} (unlimited).
     */
    @Min(value = -1, message = "must be greater than or equal to -1, but not zero")
    @NotZero(message = "must be greater than or equal to -1, but not zero")
    private long backPressureThreshold = -1;

    /**
     * {@link #isPublishAsync() See attribute field}
     */
    public boolean isPublishAsync() {
        return publishAsync;
    }

    /**
     * {@link #isPublishAsync() See attribute field}
     */
    public void setPublishAsync(boolean publishAsync) {
        this.publishAsync = publishAsync;
    }

    /**
     * {@link #getPublishTimeout() See attribute field}
     */
    public long getPublishTimeout() {
        // Value is in milliseconds. The default of 10 minutes is 600,000 ms.
        return publishTimeout;
    }

    /**
     * {@link #getPublishTimeout() See attribute field}
     */
    public void setPublishTimeout(long publishTimeout) {
        // The stored value is whatever is passed here. The @Min(-1) bound applies only when the
        // bound properties are validated.
        this.publishTimeout = publishTimeout;
    }

    /**
     * {@link #getBackPressureThreshold() See attribute field}
     */
    public long getBackPressureThreshold() {
        // Zero is rejected by @Min(-1) together with @NotZero, so a validated value is -1 or at
        // least 1. Callers must treat -1 as "no limit" and never use it as a count.
        return backPressureThreshold;
    }

    /**
     * {@link #getBackPressureThreshold() See attribute field}
     */
    public void setBackPressureThreshold(long backPressureThreshold) {
        // This stores any value, including zero. The "not zero" rule holds only after bean
        // validation.
        this.backPressureThreshold = backPressureThreshold;
    }
}
