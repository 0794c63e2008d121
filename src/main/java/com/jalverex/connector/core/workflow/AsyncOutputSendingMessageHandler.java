package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.io.provider.AsyncConsumerAcknowledgmentCustomizer;
import com.jalverex.connector.core.io.provider.AsyncPublishAcknowledgmentProvider;
import com.jalverex.connector.core.meter.PublishAckCounter;
import com.jalverex.connector.core.properties.AcknowledgmentProperties;
import com.jalverex.connector.core.properties.WorkflowRetryProperties;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

/**
 * The message handler for the output-producing side when publishing asynchronously.
 * Only when the produced message is acknowledged is the consumed message declared
 * processed.
 * <p>
 * The outcome of each asynchronous publish is propagated upstream to the consumer
 * through its {@link org.springframework.integration.acks.AcknowledgmentCallback}.
 * <p>
 * The {@link com.jalverex.connector.core.io.provider.AsyncPublishAcknowledgmentProvider}
 * creates the future that is resolved once the published message is acknowledged.
 * <p>
 * Each publish acknowledgment future is correlated to the original consumed message,
 * creating an asynchronous one-to-one mapping of receive-to-send.
 */
final class AsyncOutputSendingMessageHandler extends OutputSendingMessageHandler {
	private final MessageChannel outputChannel;
	private final long publishTimeout;
	private final AsyncPublishAcknowledgmentProvider publishAckProvider;
	private final AsyncConsumerAcknowledgmentCustomizer consumerAckCustomizer;

	/**
	 * Simple counter for how many publish acknowledgments timed out.
	 */
	private final AtomicInteger numCancelled = new AtomicInteger();

	// /!\ this handler may be null
	private final @Nullable BlockingBackpressureHandler blockingBackpressureHandler;
	// /!\ this handler may be null
	private final @Nullable AsyncPublishRecoveryHandler publishRecoveryHandler;

	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncOutputSendingMessageHandler.class);

	/**
	 * Create a new asynchronous output-sending message handler.
	 * <p>
	 * The output channel is the channel to which messages are published.
	 * Asynchronous publishing must be enabled through
	 * {@link AcknowledgmentProperties#isPublishAsync()}.
	 * <p>
	 * The provided {@link AsyncPublishAcknowledgmentProvider} is responsible for
	 * creating the future which is resolved once the published message has been
	 * acknowledged.
	 *
	 * @param bindingName              the binding name, used for logging
	 * @param outputChannel            the output channel, where we publish
	 * @param publishAckCounter        the counter for publish acknowledgments
	 * @param batchMessageFormat       See {@link BatchMessageFormat} for batch
	 *                                 message handling/processing, or null if no
	 *                                 post-processing should be done.
	 * @param failurePipeRoutingChannel the failure routing channel for rerouting
	 *                                 failed messages into. May be null
	 *                                 if no failure pipe is configured.
	 * @param acknowledgmentProperties The properties for publish acknowledgment
	 * @param publishAckProvider       The {@link AsyncPublishAcknowledgmentProvider}
	 *                                 to use for publish acknowledgments.
	 * @param consumerAckCustomizer    The customizer that will be used to
	 *                                 resolve upstream consumer's acknowledgements
	 * @param retryProperties          The properties relevant to retrying an upstream incoming message
	 */
	AsyncOutputSendingMessageHandler(
			String bindingName, MessageChannel outputChannel,
			PublishAckCounter publishAckCounter, @Nullable BatchMessageFormat batchMessageFormat,
			@Nullable MessageChannel failurePipeRoutingChannel,
			AcknowledgmentProperties acknowledgmentProperties,
			WorkflowRetryProperties retryProperties,
			AsyncPublishAcknowledgmentProvider publishAckProvider,
			AsyncConsumerAcknowledgmentCustomizer consumerAckCustomizer) {
		super(bindingName, publishAckCounter, batchMessageFormat);
		Assert.notNull(outputChannel, "outputChannel must not be null");
		Assert.notNull(acknowledgmentProperties, "acknowledgmentProperties must not be null");
		Assert.notNull(retryProperties, "retryProperties must not be null");
		Assert.notNull(publishAckProvider, "publishAckProvider must not be null");
		Assert.notNull(consumerAckCustomizer, "consumerAckCustomizer must not be null");
		Assert.isTrue(acknowledgmentProperties.isPublishAsync(),
				"async publishing must be enabled to use the async output sending message handler");

		this.outputChannel = outputChannel;
		this.publishTimeout = acknowledgmentProperties.getPublishTimeout();
		this.publishAckProvider = publishAckProvider;
		this.consumerAckCustomizer = consumerAckCustomizer;

		// Only -1 disables backpressure. Any other value must be above zero, or the handler's
		// assertion fails construction.
		if (acknowledgmentProperties.getBackPressureThreshold() != -1) {
			LOGGER.debug("Initializing back-pressure handler for output binding: {}", bindingName);
			this.blockingBackpressureHandler = new BlockingBackpressureHandler(
					bindingName, acknowledgmentProperties.getBackPressureThreshold());
		}
		else {
			this.blockingBackpressureHandler = null;
		}

		// A recovery handler exists only when retries are enabled or a failure pipe is given.
		// Otherwise every publish failure is NACKed directly.
		if (retryProperties.isEnabled() || failurePipeRoutingChannel != null) {
			LOGGER.debug("Async publish recovery handler enabled for binding {} with head-of-line blocking", bindingName);
			// create the recovery handler for when publish fails and we want to retry or reroute
			this.publishRecoveryHandler = new AsyncPublishRecoveryHandler(bindingName,
					retryProperties, failurePipeRoutingChannel, consumerAckCustomizer, this::sendInternal);
		}
		else {
			this.publishRecoveryHandler = null;
		}
	}

	@Override
	void send(final Message<?> message) {
		// by default, the first send attempt is 1, retries will increment it
		if (publishRecoveryHandler != null) {
			// Only first attempts pass this gate. Retries enter sendInternal directly through the
			// method reference given to the recovery handler, so they are not held by it.
			publishRecoveryHandler.waitIfWorkInProgress();
		}
		// The first attempt is 1; the recovery handler receives this number when deciding on a
		// retry.
		sendInternal(message, 1);
	}

	/**
	 * Send the given message to the output channel and bind the resolution of the
	 * consumer acknowledgment to the publish acknowledgment.
	 *
	 * @param message The message to send to the output channel
	 * @param deliveryAttempt the delivery attempt number, starting at 1
	 * @return a CompletionStage, resolved when the consumer acknowledgment has been resolved
	 */
	private CompletionStage<@Nullable Void> sendInternal(final Message<?> message, int deliveryAttempt) {
		// Batches count as their contained messages, so the ack counter and the backpressure size
		// use the same units.
		int numActualMessages = getNumActualMessages(message);

		// Retrieve the consumer's ACK callback from the source message context.
		var messageContext = Objects.requireNonNull(
				message.getHeaders().get("solace_connector_sourceMessageContext", SourceMessageContext.class), () -> "%s header must not be null. This is an internal MI-framework issue, please contact the maintainer."
						.formatted("solace_connector_sourceMessageContext"));
		AcknowledgmentCallback acknowledgmentCallback = Objects.requireNonNull(
				messageContext.consumerAckCallback(), () -> "Consumer's %s header must not be null for async output sending"
						.formatted("acknowledgmentCallback"));
		// Instantiate the publish acknowledgment future. This will be the one resolved once
		// the published message has been acknowledged.
		MessageHeaderAccessor headerAccessor = createSanitizedMessageHeaderAccessor(message);
		// The future is built from the same sanitized headers that are sent, so the provider and
		// the outgoing message see identical headers.
		CompletableFuture<@Nullable Void> publishAckFuture = publishAckProvider.createFuture(headerAccessor, message.getPayload());
		// Count the publish acknowledgment once it completes
		publishAckFuture.whenComplete((v, e) -> incrementPublishAckCounter(numActualMessages, e));

		// send the message to the output channel
		Message<?> messageToSend = new GenericMessage<>(message.getPayload(), headerAccessor.getMessageHeaders());
		LOGGER.trace("msg {} : Doing asynchronous publish to binding {}", messageToSend.getHeaders().get(MessageHeaders.ID), bindingName);

		try {
			// If rethrowSendException throws, nothing below runs: the consumer keeps auto-ack, no
			// resolution handler is bound and the backpressure size is unchanged.
			outputChannel.send(messageToSend);
		}
		catch (Throwable t) {
			// A synchronous failure of the send call; asynchronous failures are
			// handled through the publish acknowledgment future.
			rethrowSendException(t);
		}
		LOGGER.trace("Message {} was sent to binding {}, registering async resolution callback...",
				messageToSend.getHeaders().get(MessageHeaders.ID), bindingName);
		// Now register the handler to resolve the upstream/consumer's ACK
		CompletionStage<@Nullable Void> publishResolutionFuture = bindResolutionHandler(acknowledgmentCallback, publishAckFuture,
				message, messageContext, deliveryAttempt, numActualMessages);
		// The increment comes after the send and the binding, so a blocked producer thread already
		// has its resolution handler in place. If the ack resolved first, the count can briefly go
		// below zero before this increment.
		if (blockingBackpressureHandler != null) {
			blockingBackpressureHandler.increment(numActualMessages);
		}
		return publishResolutionFuture;
	}

	private CompletionStage<@Nullable Void> bindResolutionHandler(AcknowledgmentCallback consumerAckCallback,
			CompletableFuture<?> publishAckFuture, final Message<?> originalMessage, SourceMessageContext messageContext,
			int deliveryAttempt, int numActualMessages) {
		// The consumer ack is resolved manually once the publish has been resolved
		consumerAckCallback.noAutoAck();

		// Proxy the publish ack future so that a timeout doesn't complete the provider's future
		CompletableFuture<@Nullable Void> publishAckProxyFuture = CompletableFuture.allOf(publishAckFuture).thenAccept(v -> publishAckFuture.join());
		// A negative timeout of -1 or below leaves the proxy without a deadline. Otherwise
		// orTimeout fails only the proxy with a TimeoutException after the given milliseconds; the
		// provider's own future stays pending and can still complete and count.
		if (publishTimeout > -1) {
			publishAckProxyFuture = publishAckProxyFuture.orTimeout(publishTimeout, TimeUnit.MILLISECONDS);
		}

		return publishAckProxyFuture
				.handle((p, t) -> {
					try {
						resolveConsumerAck(consumerAckCallback, originalMessage, messageContext, deliveryAttempt, t);
					}
					finally {
						// This must run even if resolving the consumer ack throws; otherwise the
						// count never drops and producers stay blocked.
						if (blockingBackpressureHandler != null) {
							blockingBackpressureHandler.decrement(numActualMessages);
						}
					}
					// The returned stage always completes normally, so publish failures reach the
					// consumer only through its ack callback.
					return null;
				});
	}

	private void resolveConsumerAck(AcknowledgmentCallback consumerAckCallback,
			final Message<?> originalMessage, SourceMessageContext messageContext, int deliveryAttempt, @Nullable Throwable throwable) {
		// Failed?
		if (throwable != null) {
			// Only the proxy's orTimeout yields an unwrapped TimeoutException here.
			if (throwable instanceof TimeoutException) {
				LOGGER.warn("Resolving async publish to {} with failure due to non-retryable publish timeout exception. Num acks timed out: {}",
						bindingName, numCancelled.incrementAndGet());
			}
			else {
				// Failures from the provider's future reach here wrapped in a CompletionException
				// by allOf. The log names the wrapped cause's type, and the stack trace only at
				// debug level.
				LOGGER.atWarn()
						.setCause(LOGGER.isDebugEnabled() ? throwable : null)
						.log("Resolving async publish to {} with failure: {}", bindingName,
								(throwable instanceof CompletionException completionException
										&& completionException.getCause() != null ? completionException.getCause().getClass().getSimpleName()
										: throwable.getClass().getSimpleName()));
			}

			try {
				// True means the recovery handler has taken over the consumer's ack, so no NACK
				// may follow. A false result or an exception falls through to the NACK below.
				if (tryPublishRecovery(originalMessage, consumerAckCallback, messageContext, throwable, deliveryAttempt)) {
					return;
				}
			}
			catch (Exception e) {
				LOGGER.warn("Failed to recover from async publish failure for binding {}..", bindingName, e);
			}

			try {
				// NACK the consumed message.
				consumerAckCustomizer.doNack(consumerAckCallback, throwable);
				LOGGER.trace("Finishing resolving async publish to {} as failure", bindingName);
			}
			catch (Exception exception) {
				LOGGER.warn("Failed to NACK a consumed message which had failed to be sent to {}", bindingName, exception);
			}
		}
		else {
			try {
				LOGGER.trace("Resolving async publish to {} with success", bindingName);
				consumerAckCustomizer.doAck(consumerAckCallback);
				LOGGER.trace("Finishing resolving async publish to {} as success", bindingName);
			}
			catch (Exception exception) {
				LOGGER.warn("Failed to ACCEPT a consumed message which was sent to {}", bindingName, exception);
			}
		}
	}

	private boolean tryPublishRecovery(Message<?> originalMessage, AcknowledgmentCallback consumerAckCallback,
			SourceMessageContext messageContext, Throwable cause, int deliveryAttempt) {
		if (publishRecoveryHandler == null) {
			return false;
		}
		// try retrying if we can
		if (publishRecoveryHandler.tryHandleRetry(originalMessage, consumerAckCallback, deliveryAttempt, cause) != null) {
			return true;
		}
		// else try rerouting the message to the failure pipe if one is specified
		return (publishRecoveryHandler.tryRerouteToFailureMessagePipe(messageContext, consumerAckCallback, cause) != null);
	}

	@Nullable AsyncPublishRecoveryHandler getPublishRecoveryHandler() {
		return publishRecoveryHandler;
	}

	AsyncPublishAcknowledgmentProvider getPublishAckProvider() {
		return publishAckProvider;
	}

	AsyncConsumerAcknowledgmentCustomizer getConsumerAcknowledgmentCustomizer() {
		return consumerAckCustomizer;
	}

	/**
	 * Class used to handle asynchronous backpressured producers in the case of asynchronous publish.
	 * As such, it is not suited to be used for synchronous publishers, where the threshold is naturally handled.
	 * This handler is thread-safe.
	 */
	private static final class BlockingBackpressureHandler {
		private final String key;
		private final long backpressureThreshold;
		/**
		 * The size is atomic so increments can run without the lock. The lock guards only the
		 * condition.
		 */
		private final AtomicLong bufferSize = new AtomicLong(0);
		private final ReentrantLock backpressureLock = new ReentrantLock();
		private final Condition backpressureCondition = backpressureLock.newCondition();

		/**
		 * Creates an instance of this handler.
		 * The threshold must be positive and non-zero, or the handler cannot be properly instantiated.
		 * @param key the name of the output, used for logging.
		 * @param backpressureThreshold the number of unacked messages which will trigger backpressure propagation
		 */
		private BlockingBackpressureHandler(String key, long backpressureThreshold) {
			this.key = key;
			this.backpressureThreshold = backpressureThreshold;
			// The assertion fails for zero or negative values, so a handler never exists with a
			// threshold that would block on every increment.
			Assert.isTrue(backpressureThreshold > 0, "back-pressure threshold must be greater than 0 to enable backpressure handling");
		}

		/**
		 * Decrement the size of the unacked buffer and unblocks a waiting producer.
		 * @param delta The number of processed (either acked or nacked) messages that should be subtracted from the buffer's size
		 */
		public void decrement(long delta) {
			backpressureLock.lock();
			try {
				// Signalling only below the threshold means a waiter is woken just when it may
				// proceed.
				if (bufferSize.addAndGet(-delta) < backpressureThreshold) {
					// Only one waiter is woken per signal; other blocked producers rely on the
					// 5-second re-check.
					backpressureCondition.signal();
				}
			}
			finally {
				backpressureLock.unlock();
			}
		}

		/**
		 * Increment the size of the unacked buffer and blocks if the backpressure threshold is met.
		 * The thread will wait until the backpressure is decreased, sleeping for max 5 seconds before
		 * waking up to re-acquire the lock and check whether it can proceed.
		 * @param delta The number of non-acked messages that should be added to the buffer's size
		 */
		public void increment(long delta) {
			// The threshold check runs outside the lock, so a decrement may signal before this
			// thread starts waiting. The 5-second await bound covers that missed signal. Example:
			// threshold 100, size 99, a batch of 3 makes it 102 and blocks; a later decrement of 3
			// brings it to 99 and signals.
			if (bufferSize.addAndGet(delta) >= backpressureThreshold) {
				LOGGER.debug("{}: Producer back-off threshold reached ({}), blocking...", key, backpressureThreshold);
				backpressureLock.lock();
				try {
					do {
						// A signal ends the wait even if another increment has since pushed the
						// size back over the threshold. A timed-out await loops only while the
						// size is still at or above it.
						LOGGER.debug("{}: Waiting for backpressure to decrease (size: {})", key, bufferSize.get());
						// re-check the buffer size every 5 seconds in case a signal is missed
					} while (bufferSize.get() >= backpressureThreshold && !backpressureCondition.await(5, TimeUnit.SECONDS));
				}
				catch (InterruptedException e) {
					// restore the interrupt flag
					LOGGER.warn("{}: Backpressure guard interrupted", key);
					// On interrupt the producer stops waiting and returns with its messages
					// already counted; only the interrupt flag records it.
					Thread.currentThread().interrupt();
				}
				finally {
					backpressureLock.unlock();
				}
				LOGGER.debug("{}: Backpressure has sufficiently decreased (size: {})", key, bufferSize.get());
			}
		}
	}
}
