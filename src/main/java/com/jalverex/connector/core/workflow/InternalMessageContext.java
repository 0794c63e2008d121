/*
 * Carries mutable per-message state in a message header under HEADER_NAME. It holds the
 * acknowledgment callback of the received message, which the DMQ handler reads to accept or
 * requeue that message. It also keeps publish-retry bookkeeping: an attempt counter starting at 0,
 * a delay in milliseconds, and a cause that defaults to "unknown".
 */
package com.jalverex.connector.core.workflow;

import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.lang.Nullable;

public final class InternalMessageContext {
    public static final String HEADER_NAME = "solace_connector_internalContext";
    @Nullable
    private final AcknowledgmentCallback acknowledgmentCallback;
    private int currentPublishAttempt = 0;
    /**
     * Stays 0 until it is set.
     */
    private long retryDelayMillis;
    private String retryCause = "unknown";

    public InternalMessageContext(@Nullable AcknowledgmentCallback acknowledgmentCallback) {
        this.acknowledgmentCallback = acknowledgmentCallback;
    }

    @Nullable
    public AcknowledgmentCallback getAcknowledgmentCallback() {
        return acknowledgmentCallback;
    }

    public int getCurrentPublishAttempt() {
        return currentPublishAttempt;
    }

    public void setCurrentPublishAttempt(int currentPublishAttempt) {
        this.currentPublishAttempt = currentPublishAttempt;
    }

    public long getRetryDelayMillis() {
        return retryDelayMillis;
    }

    public void setRetryDelayMillis(long retryDelayMillis) {
        this.retryDelayMillis = retryDelayMillis;
    }

    public String getRetryCause() {
        return retryCause;
    }

    public void setRetryCause(String retryCause) {
        this.retryCause = retryCause;
    }
}
