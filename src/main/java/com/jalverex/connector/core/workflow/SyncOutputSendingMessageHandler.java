/*
 * Sends each message to the output channel on the caller's thread and, when a publish
 * acknowledgment provider is present, blocks until the producer reports the outcome or the timeout
 * passes. send runs sendInternal once, or runs it under a RetryTemplate built from the retry
 * properties. Each attempt rebuilds the outgoing message from sanitized headers and asks the
 * provider for a new future. Each attempt that reaches the channel send is counted, whether it
 * succeeds or fails. An interrupt or an ack timeout ends retrying at once through a private
 * exception that the retry policy refuses to retry, and any final failure reaches the caller
 * wrapped as a MessagingException.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.io.provider.AsyncPublishAcknowledgmentProvider;
import com.jalverex.connector.core.meter.PublishAckCounter;
import com.jalverex.connector.core.properties.AcknowledgmentProperties;
import com.jalverex.connector.core.properties.WorkflowRetryProperties;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

final class SyncOutputSendingMessageHandler extends OutputSendingMessageHandler {

    private final MessageChannel outputChannel;
    /**
     * Any value above -1 bounds the wait, so 0 requires the ack to be complete already; a negative
     * value waits without limit.
     */
    private final long publishWaitTimeoutMillis;
    private final @Nullable AsyncPublishAcknowledgmentProvider publishAckProvider;
    /**
     * Null when retries are disabled, in which case send makes exactly one attempt.
     */
    private final @Nullable RetryTemplate retryTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncOutputSendingMessageHandler.class);

    SyncOutputSendingMessageHandler(
            String bindingName,
            MessageChannel outputChannel,
            PublishAckCounter publishAckCounter,
            AcknowledgmentProperties acknowledgmentProperties,
            WorkflowRetryProperties retryProperties,
            @Nullable BatchMessageFormat batchMessageFormat,
            @Nullable AsyncPublishAcknowledgmentProvider publishAckProvider) {
        super(bindingName, publishAckCounter, batchMessageFormat);
        Assert.notNull(outputChannel, "outputChannel must not be null");
        Assert.notNull(acknowledgmentProperties, "acknowledgmentProperties must not be null");
        Assert.notNull(retryProperties, "retryProperties must not be null");
        this.outputChannel = outputChannel;
        this.publishAckProvider = publishAckProvider;

        this.publishWaitTimeoutMillis = acknowledgmentProperties.getPublishTimeout();

        if (retryProperties.isEnabled()) {
            LOGGER.debug("Initializing retry mechanism for sync publish to binding {} with maxAttempts={}, backOffInitialInterval={}ms, backOffMaxInterval={}ms, backOffMultiplier={}",
                    bindingName, retryProperties.getMaxAttempts(),
                    retryProperties.getBackOffInitialInterval(),
                    retryProperties.getBackOffMaxInterval(),
                    retryProperties.getBackOffMultiplier());

            // Checked only when retries are enabled, so invalid backoff values fail at
            // construction instead of at the first retry.
            Assert.isTrue(retryProperties.getBackOffInitialInterval() > 0,
                    () -> "Invalid delay (%sms): must be greater than zero."
                            .formatted(retryProperties.getBackOffInitialInterval()));
            Assert.isTrue(retryProperties.getBackOffMultiplier() != Double.POSITIVE_INFINITY,
                    () -> "Invalid multiplier '%s': must be less than Infinity"
                    .formatted(retryProperties.getBackOffMultiplier()));

            // A RetryAbortedException is never retried. Every other failure is retried until the
            // policy gives up. Its retries come after the first attempt, so max-attempts counts both.
            RetryPolicy.Builder retryPolicyBuilder = RetryPolicy.builder()
                    .maxRetries(retryProperties.getMaxAttempts() - 1)
                    .delay(Duration.ofMillis(retryProperties.getBackOffInitialInterval()))
                    .multiplier(retryProperties.getBackOffMultiplier())
                    .predicate(t -> !(t instanceof RetryAbortedException));

            // A multiplier of 1 keeps the delay constant, so no cap is set or checked. Otherwise,
            // for example, an initial 1000ms, multiplier 2 and max 5000ms give delays of 1000,
            // 2000, 4000 and then 5000.
            if (retryProperties.getBackOffMultiplier() != 1) {
                Assert.isTrue(
                        retryProperties.getBackOffMaxInterval() > retryProperties.getBackOffInitialInterval(),
                        "Max interval should be > than initial interval");
                retryPolicyBuilder.maxDelay(Duration.ofMillis(retryProperties.getBackOffMaxInterval()));
            }

            this.retryTemplate = new RetryTemplate(retryPolicyBuilder.build());
        } else {
            this.retryTemplate = null;
        }
    }

    @Override
    void send(Message<?> message) {
        try {
            if (retryTemplate != null) {
                // When attempts run out or a retry is refused, the template throws its own
                // exception, and the catch below wraps it like any other failure.
                retryTemplate.execute(() -> {
                    sendInternal(message);
                    return null;
                });
            } else {
                sendInternal(message);
            }
        } catch (Exception e) {
            // Catching Exception leaves Errors out, so without retries an Error from sendInternal
            // escapes unwrapped.
            rethrowSendException(e);
        }
    }

    private void sendInternal(Message<?> message) throws Exception {
        int numActualMessages = getNumActualMessages(message);

        MessageHeaderAccessor headerAccessor = createSanitizedMessageHeaderAccessor(message);
        // Runs after sanitizing so the provider's callback header lands on the copy that will be
        // sent, never on the source message.
        CompletableFuture<?> publishAckFuture = (publishAckProvider != null) ?
                publishAckProvider.createFuture(headerAccessor, message.getPayload()) :
                null;

        // Built again on each attempt, so a retry carries the callback from this attempt's
        // provider call rather than one that may already be completed.
        Message<?> messageToSend = new GenericMessage<>(message.getPayload(), headerAccessor.getMessageHeaders());

        LOGGER.trace("msg {} : Doing synchronous publish to binding {}",
                message.getHeaders().get(MessageHeaders.ID),
                bindingName);

        try {
            // Block until message is sent to output binding
            outputChannel.send(messageToSend);
            // Block until publish ack is received (if configured)
            if (publishAckFuture != null) {
                waitForPublishAck(publishAckFuture, messageToSend);
            }
            // Reached only after both the channel send and any ack wait succeed; for example, a
            // 10-payload batch is counted as 10 sent.
            incrementPublishAckCounter(numActualMessages, null);
        } catch (Throwable t) {
            // Counted before any retry decision, so 3 attempts that all fail report 3 failures.
            incrementPublishAckCounter(numActualMessages, t);

            // Without retries, the flag is still restored and the InterruptedException itself is
            // rethrown below.
            if (t instanceof InterruptedException) {
                LOGGER.debug("Restoring interrupted status after InterruptedException caught");
                Thread.currentThread().interrupt();
                if (retryTemplate != null) {
                    throw new RetryAbortedException("Aborting retries due to interrupt", t);
                }
            }

            // If we're here and retries are enabled, if publish ack timed out then it is non-retryable (otherwise this publish attempt
            // can be retried).
            if (retryTemplate != null && t instanceof TimeoutException) {
                LOGGER.debug("Not retrying sync publish to {} due to non-retryable publish ack timeout", bindingName);
                throw new RetryAbortedException("Aborting retries due to non-retryable publish ack timeout", t);
            }

            // Other failures, such as an ExecutionException from an ack that failed or an error
            // from the channel send, go back to the template to be retried, or straight to send
            // when retries are off.
            throw t;
        }

        LOGGER.trace("msg {} : Resolved publish synchronously from binding {}",
                message.getHeaders().get(MessageHeaders.ID),
                bindingName);
    }

    private void waitForPublishAck(CompletableFuture<?> publishAckFuture, Message<?> message)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (publishWaitTimeoutMillis > -1) {
            LOGGER.trace("msg {} : Waiting for publish ack from binding {}, timeout={}ms",
                    message.getHeaders().get(MessageHeaders.ID),
                    bindingName,
                    publishWaitTimeoutMillis);

            // A timeout surfaces as TimeoutException, which the caller treats as non-retryable; a
            // failure reported through the callback arrives as ExecutionException instead.
            publishAckFuture.get(publishWaitTimeoutMillis, TimeUnit.MILLISECONDS);
        } else {
            LOGGER.trace("msg {} : Waiting for publish ack from binding {}",
                    message.getHeaders().get(MessageHeaders.ID),
                    bindingName);
            // No bound: if the producer never invokes the callback, this thread waits
            // indefinitely.
            publishAckFuture.get();
        }
    }

    /**
     * Only the retry predicate looks for this type; it keeps the real failure as its cause so the
     * cause survives into the final wrapped exception.
     */
    private static final class RetryAbortedException extends RuntimeException {
        private RetryAbortedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
