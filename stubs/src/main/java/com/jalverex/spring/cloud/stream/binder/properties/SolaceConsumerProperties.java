// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.properties;

import com.jalverex.spring.cloud.stream.binder.util.BatchWaitStrategy;

/** Binder-specific consumer settings ({@code spring.cloud.stream.solace.bindings.<name>.consumer.*}). */
public class SolaceConsumerProperties {
    private boolean transacted;
    private BatchWaitStrategy batchWaitStrategy = BatchWaitStrategy.TIMEOUT;

    public boolean isTransacted() {
        return transacted;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    public BatchWaitStrategy getBatchWaitStrategy() {
        return batchWaitStrategy;
    }

    public void setBatchWaitStrategy(BatchWaitStrategy batchWaitStrategy) {
        this.batchWaitStrategy = batchWaitStrategy;
    }
}
