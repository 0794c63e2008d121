// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.util;

/** How a batch-mode consumer fills a batch. */
public enum BatchWaitStrategy {
    /** Wait for a full batch or a timeout. */
    TIMEOUT,
    /** Take what is there now. */
    IMMEDIATE
}
