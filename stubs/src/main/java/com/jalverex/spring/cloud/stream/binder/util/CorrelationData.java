// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.util;

import java.util.concurrent.CompletableFuture;

/**
 * Sent in header {@code solace_scst_confirmCorrelation}; the producer completes its future once the
 * broker took the message, or exceptionally if it did not.
 */
public class CorrelationData {
    private final CompletableFuture<Void> future = new CompletableFuture<>();

    public CompletableFuture<Void> getFuture() {
        return future;
    }
}
