/*
 * When a workflow is created, registers a retry flow on the errors channel of the workflow's first
 * output binding, but only if retry is enabled, the producer is not synchronous, the consumer
 * acknowledges through a callback header and async publish is configured. The flow turns each
 * error message back into the failed original message, and keeps the cause type and attempt count
 * in the mutable InternalMessageContext found under the "solace_connector_internalContext" header;
 * every step requires that header. A router then either computes an exponential backoff, delays
 * the message and resends it on the output binding's channel, or, when attempts run out or the
 * cause is not retryable, forwards it to the input binding's errors channel (DMQ enabled) or
 * rejects it through the context's acknowledgment callback. The flow id depends only on the output
 * binding name, so each output binding gets at most one flow.
 */
package com.jalverex.connector.core.error.handling;

import com.jalverex.connector.core.event.WorkflowCreatedEvent;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.properties.WorkflowRetryProperties;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;
import com.jalverex.connector.core.workflow.InternalMessageContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.DefaultBinding;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.context.IntegrationFlowContext;
import org.springframework.integration.support.channel.BeanFactoryChannelResolver;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.core.DestinationResolver;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Registrar for Asynchronous retry logic. Registers a dedicated integration flow for each output
 * binding to handle errors emitted by asynchronous publishes.
 * <p>
 * Logic flow:
 * 1. Listen to async publish errors.
 * 2. Determines if the exception is retryable (based on type) and attempt count.
 * 3. If retryable: enters a Delay/Backoff loop and attempts to republish.
 * 4. If non-retryable OR exhausted:
 * - If DMQ enabled: forwards the message to the input binding's error channel.
 * - If DMQ disabled: sends a NACK (Reject) to the original source.
 */
public class PerWorkflowAsyncRetryRegistrar {
    private static final Logger LOGGER = LoggerFactory.getLogger(PerWorkflowAsyncRetryRegistrar.class);

    private final ConfigurableListableBeanFactory beans;
    private final IntegrationFlowContext ctx;
    private final ConnectorProperties connectorProperties;
    private final BindingCapabilitiesRegistry bindingCapabilitiesRegistry;
    private final DestinationResolver<MessageChannel> resolver;
    private final BinderFactory binderFactory;

    /**
     * Keyed by flow id, which is built from the output binding name; a later workflow that uses
     * the same output binding finds its key here and gets no flow of its own.
     */
    private final Map<String, IntegrationFlowContext.IntegrationFlowRegistration> activeRegistrations = new ConcurrentHashMap<>();

    public PerWorkflowAsyncRetryRegistrar(ConfigurableListableBeanFactory beans,
                                          IntegrationFlowContext ctx,
                                          ConnectorProperties connectorProperties,
                                          BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
                                          BinderFactory binderFactory) {
        this.beans = beans;
        this.ctx = ctx;
        this.connectorProperties = connectorProperties;
        this.bindingCapabilitiesRegistry = bindingCapabilitiesRegistry;
        // Resolves channel beans by name and is used to find the output binding's channel for
        // republishing.
        this.resolver = new BeanFactoryChannelResolver(beans);
        this.binderFactory = binderFactory;
    }

    /**
     * Listens for workflow creation to register the specific async retry flows.
     */
    @EventListener
    @Order(Ordered.LOWEST_PRECEDENCE - 10)
    public void onWorkflowCreated(WorkflowCreatedEvent event) {
        // Only the first binding of each list is used, so both lists must have at least one entry
        // or no flow is registered.
        List<Binding<?>> inputBindings = event.getInputBindings();
        List<Binding<?>> outputBindings = event.getOutputBindings();
        if (inputBindings.isEmpty() || outputBindings.isEmpty()) {
            return;
        }
        // Only the first input and output binding of the workflow are used
        Binding<?> inputBinding = inputBindings.get(0);
        Binding<?> outputBinding = outputBindings.get(0);
        String inputBindingName = inputBinding.getBindingName();
        String outputBindingName = outputBinding.getBindingName();
        // Needs the DefaultBinding view of each binding to read the binding name and the consumer
        // group when deriving the errors channel names.
        if (!(inputBinding instanceof DefaultBinding<?> defaultInputBinding)
                || !(outputBinding instanceof DefaultBinding<?> defaultOutputBinding)) {
            return;
        }
        String inputBinderName = inputBinding.getBinderName();
        String outputBinderName = outputBinding.getBinderName();
        // The binders are looked up only so the capabilities can derive errors channel names from
        // them.
        Binder<?, ?, ?> inputBinder = binderFactory.getBinder(inputBinderName, MessageChannel.class);
        Binder<?, ?, ?> outputBinder = binderFactory.getBinder(outputBinderName, MessageChannel.class);
        // Assumes the event's workflow id has an entry in the configured workflows map.
        WorkflowProperties wf = connectorProperties.getWorkflows().get(event.getWorkflowId());

        ProducerBindingCapabilities pbc = this.bindingCapabilitiesRegistry.getProducerCapabilities(outputBindingName);
        ConsumerBindingCapabilities cbc = this.bindingCapabilitiesRegistry.getConsumerCapabilities(inputBindingName);
        // The producer's errors channel carries async publish failures. The consumer's name also
        // depends on the group, and that channel is where exhausted messages are forwarded when
        // DMQ is enabled.
        String outputErrorsChannel = pbc.getErrorsBaseName(defaultOutputBinding.getBindingName(), outputBinder);
        String inputErrorsChannel = cbc.getErrorsBaseName(defaultInputBinding.getBindingName(), defaultInputBinding.getGroup(), inputBinder);


        // Verify conditions: Retry Enabled + Producer is not Sync + Consumer acks by callback header + Async publish configured
        if (wf.getRetry().isEnabled()
                && !ProducerBindingCapabilities.ProducerAckMode.SYNC.equals(pbc.getAcknowledgmentMode())
                && ConsumerBindingCapabilities.ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER.equals(cbc.getAcknowledgmentMode())
                && wf.getAcknowledgment() != null
                && wf.getAcknowledgment().isPublishAsync()) {
            // Passes binding names, not channels; the channels are resolved while the flow is
            // built.
            registerAsyncRetryFlow(inputBindingName, outputBindingName, inputErrorsChannel, outputErrorsChannel, wf);
        }
    }


    /**
     * Builds and registers the IntegrationFlow that orchestrates the retry logic.
     * Handles catching errors, backoff delays, and fallback strategies.
     */
    private void registerAsyncRetryFlow(String inputBinding,
                                        String outBinding,
                                        String inputErrorChannel,
                                        String outputErrorChannel,
                                        WorkflowProperties wf) {
        // For an output binding named "out-0", the id is "out-0.producer.retry.flow".
        String flowId = outBinding + ".producer.retry.flow";
        // Registering twice would subscribe a second retry flow to the same errors channel, so the
        // existing registration is reused.
        if (activeRegistrations.containsKey(flowId)) {
            return; // already done
        }
        LOGGER.info("Initializing Async Retry Flow for output: {} (Input: {})", outBinding, inputBinding);
        // Resolve error channels
        SubscribableChannel outErrorsCh = findChannelByName(outputErrorChannel);
        if (outErrorsCh == null) {
            LOGGER.warn("Async Retry skipped: Could not find error channel for {}", outBinding);
            return;
        }
        SubscribableChannel inErrorsCh = findChannelByName(inputErrorChannel);
        if (inErrorsCh == null) {
            LOGGER.warn("Async Retry skipped: Could not find error channel for {}", outBinding);
            return;
        }
        // Resolved once while the flow is built, so each republish sends to this same channel
        // instance.
        MessageChannel outCh = resolver.resolveDestination(outBinding);

        // Read backoff settings locally
        WorkflowRetryProperties r = wf.getRetry();
        // The values are read once into locals, so the lambdas below keep the settings that
        // applied when the flow was registered.
        int maxAttempts = r.getMaxAttempts();
        long initialMs = r.getBackOffInitialInterval();
        double multiplier = r.getBackOffMultiplier();
        long maxMs = r.getBackOffMaxInterval();

        // The steps run in this order: log, unwrap and record the cause, decide, then either delay
        // and republish or handle exhaustion.
        IntegrationFlow flow = IntegrationFlow.from(outErrorsCh)
                .handle(Message.class, (msg, hdrs) -> {
                    // The cast assumes the errors channel only carries ErrorMessage instances;
                    // this step only logs and passes the message on unchanged.
                    ErrorMessage em = (ErrorMessage) msg;
                    Throwable cause = em.getPayload();
                    SafeRetryLog s = extract(msg);
                    final String causeType = cause != null ? cause.getClass().getName() : "unknown";
                    LOGGER.warn("[AsyncRetry] Publish failure received on {}.errors; cause={}, messageId={}, inputBinding={}", outBinding, causeType, s.messageId(), inputBinding);
                    return msg;
                })
                .transform(Message.class, msg -> {
                    // Returns the failed message rather than the error, so later steps and the
                    // republish work on the original payload and headers, including the internal
                    // context.
                    ErrorMessage em = (ErrorMessage) msg;
                    MessagingException mex = (MessagingException) em.getPayload();
                    Message<?> original = mex.getFailedMessage();
                    // A generic wrapper records the failure it wraps, so the retry decision below
                    // sees the real cause.
                    final Throwable failure = mex != null && mex.getCause() != null
                            && isRetryablePublishFailure(mex.getClass().getName()) ? mex.getCause() : mex;
                    final String causeType = failure != null ? failure.getClass().getName() : "unknown";
                    // The cause is written onto the shared context object, so it travels with the
                    // message to the router and to the exhaustion handling.
                    final InternalMessageContext internalMessageContext = Objects.requireNonNull(original.getHeaders().get("solace_connector_internalContext", InternalMessageContext.class));
                    // The stored cause is a class name, which the router later tests by substring
                    // against the non-retryable types.
                    internalMessageContext.setRetryCause(causeType);
                    return original;
                }) // continue with the failed message, cause recorded in its context
                // Retry/DLQ/Fatal decision
                .route(Message.class, m -> {
                    // Example with maxAttempts 3: at attempt 0 and 1 the test holds (1 < 3, 2 < 3)
                    // and the message is retried; at attempt 2 it fails (3 < 3), so three
                    // publishes in all. A non-retryable cause goes straight to the false branch.
                    final InternalMessageContext internalMessageContext = Objects.requireNonNull(m.getHeaders().get("solace_connector_internalContext", InternalMessageContext.class));
                    int attempt = internalMessageContext.getCurrentPublishAttempt();
                    String causeType = internalMessageContext.getRetryCause();
                    // The count holds the retries made so far; with the first publish, attempt + 1
                    // publishes have failed.
                    return attempt + 1 < maxAttempts && isRetryablePublishFailure(causeType);
                }, router -> router
                        .subFlowMapping(true, sf -> sf
                                // Compute delay and store it in the internal context
                                .transform(Message.class, m -> {
                                    // The delay is computed from the attempt count before it is
                                    // incremented, so the first retry uses the plain initial
                                    // interval.
                                    final InternalMessageContext internalMessageContext = Objects.requireNonNull(m.getHeaders().get("solace_connector_internalContext", InternalMessageContext.class));
                                    int attempt = internalMessageContext.getCurrentPublishAttempt();
                                    long delay = backoffDelay(initialMs, multiplier, maxMs, attempt);
                                    // The count is kept on the context object, so the increment
                                    // stays with the message when it is republished.
                                    internalMessageContext.setCurrentPublishAttempt(attempt + 1);
                                    internalMessageContext.setRetryDelayMillis(delay);
                                    return m;
                                })
                                .handle(Message.class, (msg, h) -> {
                                    // Reads back the values just stored, so the log shows the
                                    // increased attempt number and the delay about to be applied.
                                    final InternalMessageContext internalMessageContext = Objects.requireNonNull(msg.getHeaders().get("solace_connector_internalContext", InternalMessageContext.class));
                                    int attempt = internalMessageContext.getCurrentPublishAttempt();
                                    long delay = internalMessageContext.getRetryDelayMillis();
                                    SafeRetryLog s = extract(msg);
                                    LOGGER.warn("[AsyncRetry] Scheduling republish: attempt={}, delayMs={}, messageId={}, inputBinding={}", attempt, delay, s.messageId(), inputBinding);
                                    return msg;
                                })
                                .delay(d -> d
                                        .messageGroupId(outBinding) // keep steady order
                                        .delayExpression("headers['solace_connector_internalContext']['retryDelayMillis']"))
                                .handle(Message.class, (m, h) -> {
                                    // Sends synchronously on the output channel; a false result
                                    // means the channel did not accept the message.
                                    final InternalMessageContext internalMessageContext = Objects.requireNonNull(m.getHeaders().get("solace_connector_internalContext", InternalMessageContext.class));
                                    int attempt = internalMessageContext.getCurrentPublishAttempt();
                                    SafeRetryLog s = extract(m);
                                    if (outCh.send(m)) {
                                        LOGGER.info("[AsyncRetry] Republish succeeded: attempt={}, messageId={}, inputBinding={}", attempt, s.messageId(), inputBinding);
                                        // Returning null ends the flow here, because a successful
                                        // republish needs no reply.
                                        return null;
                                    }
                                    LOGGER.warn("[AsyncRetry] Republish refused by downstream: attempt={}, messageId={}, inputBinding={}", attempt, s.messageId(), inputBinding);
                                    // Throwing makes a refused republish fail loudly rather than
                                    // vanish without a trace.
                                    throw new MessageDeliveryException(m, "No subscribers on " + outBinding);
                                })
                        )
                        .subFlowMapping(false, sf -> sf
                                .handle(Message.class, (m, h) -> {
                                    // Reached both when attempts run out and when the cause is
                                    // non-retryable, since the router does not tell the two apart.
                                    if (wf.getDeadMessageQueue().isEnabled()) {
                                        handleExhaustedForDmq(m, inErrorsCh, inputBinding);
                                    } else {
                                        LOGGER.debug("[AsyncRetry] exhausted retries, rejecting messageId={}, inputBinding={}", extract(m).messageId(), inputBinding);
                                        try {
                                            // Rejecting through the consumer's callback sends a
                                            // NACK to the source instead of acknowledging a
                                            // message that was never published.
                                            AckUtils.reject(Objects
                                                    .requireNonNull(m.getHeaders().get("solace_connector_internalContext", InternalMessageContext.class))
                                                    .getAcknowledgmentCallback());
                                        } catch (Exception e) {
                                            // A failed reject is only logged, so the flow still
                                            // ends normally.
                                            LOGGER.warn("[AsyncRetry] Failed to Ack Consumer. {}", e.getMessage());
                                        }
                                    }
                                    // Returning null ends the flow for both the DMQ and the reject
                                    // path.
                                    return null;
                                })
                        ))
                .get();

        // Started at once, so the flow consumes output errors as soon as the workflow is created.
        IntegrationFlowContext.IntegrationFlowRegistration reg = ctx.registration(flow)
                .id(flowId)
                .autoStartup(true)
                .register();

        activeRegistrations.put(flowId, reg);
    }

    /**
     * Called when retries are exhausted or error is non-retryable.
     * Forwards the message to the input binding's error channel, adding a no-op
     * acknowledgment callback if the message carries none.
     */
    private void handleExhaustedForDmq(Message<?> m, SubscribableChannel inErrorsCh, String inputBindingName) {
        // The attempt count logged here is the context's current publish attempt, which counts
        // retries made, not total publishes.
        InternalMessageContext internalMessageContext = Objects.requireNonNull(m.getHeaders().get("solace_connector_internalContext", InternalMessageContext.class));
        SafeRetryLog s = extract(m);
        String causeType = internalMessageContext.getRetryCause();
        int attempts = internalMessageContext.getCurrentPublishAttempt();
        if (inErrorsCh != null) {
            LOGGER.error("[AsyncRetry] Exhausted. attempts={}, cause={}, messageId={}, inputBinding={}, routing to {}.errors",
                    attempts, causeType, s.messageId(), inputBindingName, inputBindingName != null ? inputBindingName : "<resolved>");
            MessagingException mex = new MessagingException(m, "Async publish exhausted or non-retryable");
            // The failed message becomes the payload of a MessagingException, and all its headers
            // are copied, including the internal context.
            MessageBuilder<MessagingException> dmqBuilder = MessageBuilder.withPayload(mex).copyHeaders(m.getHeaders());
            // Adds a placeholder callback only when none is present, so an existing acknowledgment
            // callback is never replaced.
            if (!m.getHeaders().containsKey(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK)) {
                dmqBuilder.setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, new NoOpAckCallback());
            }
            // The input errors channel must be one the DMQ handling listens on for the message to
            // reach the dead message queue.
            inErrorsCh.send(dmqBuilder.build());
        } else {
            LOGGER.error("[AsyncRetry] Exhausted but no input errors channel resolved. attempts={}, cause={}, messageId={}, inputBinding={}",
                    attempts, causeType, s.messageId(), inputBindingName);
        }
    }

    /**
     * Returns null both when no bean has that name and when the bean is not a SubscribableChannel,
     * and callers treat either case as a missing channel.
     */
    private SubscribableChannel findChannelByName(String name) {
        if (beans.containsBean(name)) {
            Object bean = beans.getBean(name);
            if (bean instanceof SubscribableChannel sc) {
                return sc;
            }
        }
        return null;
    }


    /**
     * Only the message id is taken from the headers, so log lines never include the payload or
     * other header values.
     */
    private static SafeRetryLog extract(Message<?> m) {
        if (m == null) {
            return new SafeRetryLog(null);
        }

        MessageHeaders h = m.getHeaders();
        String messageId = null;
        try {
            // When no id header is set, messageId stays null and the log shows "null".
            UUID id = h.getId();
            if (id != null) {
                messageId = id.toString();
            }
        } catch (Exception e) {
            LOGGER.warn("Exception extracting messageId from headers",e);
        }
        return new SafeRetryLog(messageId);
    }
    /**
     * Message details that are safe to log.
     **/
    private record SafeRetryLog(String messageId) {
    }

    /**
     * Matches by substring, so any class name that contains "MessageConversionException" or
     * "IllegalArgumentException" is treated as non-retryable; a null name counts as retryable.
     */
    private static boolean isRetryablePublishFailure(String causeClassName) {
        if (causeClassName == null) return true;
        return !(causeClassName.contains("MessageConversionException")
                || causeClassName.contains("IllegalArgumentException"));
    }

    /**
     * Example with initial 1000 ms, multiplier 2 and max 5000 ms: attempts 0, 1, 2 and 3 give
     * 1000, 2000, 4000 and 8000 ms, and the last is capped at 5000.
     */
    private static long backoffDelay(long initialMs, double multiplier, long maxMs, int attemptIndex) {
        // Rounding to the nearest millisecond and clamping at zero keep a fractional or negative
        // product from becoming an invalid delay.
        long calc = Math.max(0, Math.round(initialMs * Math.pow(multiplier, attemptIndex)));
        // The cap is at least the initial interval, so a max below it (say 500 ms with an initial
        // 1000 ms) still gives 1000 ms.
        return Math.min(calc, Math.max(initialMs, maxMs));
    }

    /**
     * Acknowledgment callback that only logs; used when the forwarded message carries none.
     */
    private static class NoOpAckCallback implements AcknowledgmentCallback {

        /**
         * Logs the status only, so a DMQ path that acknowledges a forwarded message without a real
         * callback has no effect on any source.
         */
        @Override
        public void acknowledge(Status status) {
            LOGGER.debug("NoOpAckCallback invoked: {}", status.name());
        }

        @Override
        public boolean isAutoAck() {
            // Reports that the callback does not acknowledge automatically.
            return false;
        }
    }
}
