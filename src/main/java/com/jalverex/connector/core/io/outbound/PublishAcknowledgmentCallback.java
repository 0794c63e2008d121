package com.jalverex.connector.core.io.outbound;

/**
 * Receives the outcome of one publish. A binder finds it in the message header
 * {@code solace_connector_scst_publishAcknowledgmentCallback} and calls one of its methods once the
 * message is published or has failed to be.
 */
public interface PublishAcknowledgmentCallback {
    /**
     * Called when the message was published.
     */
    void onPublishSuccess();

    /**
     * Called when the message could not be published.
     *
     * @param cause why the publish failed
     */
    void onPublishFailure(Throwable cause);
}
