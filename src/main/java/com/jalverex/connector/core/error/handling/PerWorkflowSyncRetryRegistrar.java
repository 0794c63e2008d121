/*
 * Sets up a synchronous retry path for a workflow's outbound messages. On each
 * WorkflowCreatedEvent whose retry is enabled and whose publishing is effectively synchronous, it
 * registers one flow per input binding. That flow reads from "<input>-intercept" and sends each
 * message to every workflow output binding whose name lacks "dmq". It waits for a broker
 * confirmation when the message carries one. A RequestHandlerRetryAdvice re-runs the whole send on
 * any failure, with exponential backoff. After the last attempt, the failure goes to the input
 * binding's errors channel when the DMQ is enabled, or is thrown back to the sender otherwise.
 * Registrations are kept per input binding name, so each binding is wired once.
 */
package com.jalverex.connector.core.error.handling;

import com.jalverex.connector.core.event.WorkflowCreatedEvent;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.properties.WorkflowRetryProperties;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;
import com.jalverex.spring.cloud.stream.binder.util.CorrelationData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.context.IntegrationFlowContext;
import org.springframework.integration.handler.advice.RequestHandlerRetryAdvice;
import org.springframework.integration.support.channel.BeanFactoryChannelResolver;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.core.DestinationResolver;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.support.RetryTemplate;

/**
 * Registers a dedicated RetryProxy IntegrationFlow per input binding to perform in-memory retries
 * with exponential backoff. This RetryProxy intercepts "ingress" messages emitted by the user workflow,
 * tries the real binder "egress" channel with retries, and sends to the input errors channel upon
 * exhaustion when the DMQ is enabled.
 */
public class PerWorkflowSyncRetryRegistrar {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerWorkflowSyncRetryRegistrar.class);

    private final ConfigurableListableBeanFactory beans;
    private final IntegrationFlowContext ctx;
    private final ConnectorProperties connectorProperties;
    /**
     * Resolves output binding names to channel beans at send time, using the same bean factory.
     */
    private final DestinationResolver<MessageChannel> resolver;
    private final BindingCapabilitiesRegistry bindingCapabilitiesRegistry;
    private final BinderFactory binderFactory;

    /**
     * Placeholder message id in log lines when a failure carries no message or no id.
     */
    private static final String SAFE_RETRY_LOG_UNKNOWN = "unknown";

    // Retry proxies, keyed by inputBindingName
    private final Map<String, IntegrationFlowContext.IntegrationFlowRegistration> activeRegistrations =
            new ConcurrentHashMap<>();

    public PerWorkflowSyncRetryRegistrar(IntegrationFlowContext ctx,
                                         ConfigurableListableBeanFactory beans,
                                         ConnectorProperties connectorProperties,
                                         BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
                                         BinderFactory binderFactory) {
        this.ctx = ctx;
        this.connectorProperties = connectorProperties;
        this.resolver = new BeanFactoryChannelResolver(beans);
        this.bindingCapabilitiesRegistry = bindingCapabilitiesRegistry;
        this.binderFactory = binderFactory;
        this.beans = beans;
    }

    /**
     * Registers a retry flow for the workflow's first input binding when retry applies. The order
     * LOWEST_PRECEDENCE - 10 makes it run after listeners with a higher-precedence order on the
     * same event.
     */
    @EventListener
    @Order(Ordered.LOWEST_PRECEDENCE - 10)
    public void onWorkflowCreated(WorkflowCreatedEvent event)  {

        List<Binding<?>> inputBindings = event.getInputBindings();
        List<Binding<?>> outputBindings = event.getOutputBindings();

        // A workflow with no input binding or no output binding has nothing to retry, so it is
        // skipped.
        if (inputBindings.isEmpty() || outputBindings.isEmpty()) {
               return;
        }
        Binding<?> inputBinding = inputBindings.get(0);
        Binding<?> outputBinding = outputBindings.get(0);
        String inputBindingName = inputBinding.getBindingName();
        String outputBindingName = outputBinding.getBindingName();

        // Only a DefaultBinding supplies the group that the errors channel name needs. Other
        // binding types get no retry flow.
        if (inputBinding instanceof DefaultBinding<?>) {
            DefaultBinding<?> defaultInputBinding = (DefaultBinding<?>) inputBinding;
            String inputBinderName = inputBinding.getBinderName();

            // Vendor defaults: consumer base names for errors/DMQ
            // IMPORTANT: Binder name must match a configured *binder* in your YAML (e.g., "solace")
            Binder<?, ?, ?> inputBinder = binderFactory.getBinder(inputBinderName, MessageChannel.class);

            // vendor consumer capabilities
            WorkflowProperties wf = connectorProperties.getWorkflows().get(event.getWorkflowId());
            // Producer capabilities come from the first output binding and consumer capabilities
            // from the first input binding. Both feed the acknowledgment-mode test below.
            ProducerBindingCapabilities pbc = bindingCapabilitiesRegistry.getProducerCapabilities(outputBindingName);
            ConsumerBindingCapabilities cbc = bindingCapabilitiesRegistry.getConsumerCapabilities(inputBindingName);

            String inputErrorsChannel = cbc.getErrorsBaseName(defaultInputBinding.getBindingName(),
                    defaultInputBinding.getGroup(),
                    inputBinder);
            // --- Retry enabled with sync publish or auto-ack consumer: retry proxy handler on the input binding ---
            if( wf.getRetry().isEnabled()
                    && (ProducerBindingCapabilities.ProducerAckMode.SYNC.equals(pbc.getAcknowledgmentMode())
                    || ConsumerBindingCapabilities.ConsumerAckMode.AUTO_ACK.equals(cbc.getAcknowledgmentMode())
                    || wf.getAcknowledgment() != null && !wf.getAcknowledgment().isPublishAsync()) ) {
                registerRetryFlow(inputBindingName, inputErrorsChannel, wf);
            }
        }
    }

    /**
     * Builds and registers the retry flow for one input binding, at most once per binding name. If
     * the input errors channel is not a subscribable bean, it logs a warning and stops, since
     * recovery would have nowhere to send.
     */
    private void registerRetryFlow(String inputBindingName, String inputErrorChannel, WorkflowProperties wf) {
        if (activeRegistrations.containsKey(inputBindingName)) return;

        SubscribableChannel inErrorsCh = findChannelByName(inputErrorChannel);
        if (inErrorsCh == null) {
            LOGGER.warn("Sync Retry skipped: Could not find error channel for {}", inputBindingName);
            return;
        }

        LOGGER.info("Initializing Sync Retry Flow for input: {}", inputBindingName);

        // Messages to retry arrive on this channel. For example, input binding "in-0" reads from
        // "in-0-intercept".
        String interceptChannelName = inputBindingName + "-intercept";

        // The handler sends to each output in turn and throws on the first failure. The advice
        // retries the whole handler, so outputs that succeeded in a failed attempt are sent again
        // on the next one. Names containing "dmq" are filtered out, so no DMQ binding is a send
        // target here.
        IntegrationFlow flow = IntegrationFlow.from(interceptChannelName)
                .handle(m -> wf.getOutputBindings()
                        .stream()
                        .filter(chName -> !chName.contains("dmq"))
                        .forEach(chName -> {
                            // Resolved per message, so the channel bean only has to exist at send
                            // time. An unknown name throws and counts as a failed attempt.
                            MessageChannel ch = resolver.resolveDestination(chName);
                            MessageHeaderAccessor acc = MessageHeaderAccessor.getMutableAccessor(m);
                            // A new message with the same payload and headers is built for each
                            // output channel.
                            Message<?> toSend = new GenericMessage<>(m.getPayload(), acc.getMessageHeaders());
                            final boolean sent = ch.send(toSend);

                            // A false return from send becomes an exception, so the retry advice
                            // treats it as a failure.
                            if (!sent) {
                                throw new MessagingException(toSend, "send() returned false for " + chName);
                            }

                            // AWAIT POSITIVE PUBLISHER-ACK (throw on errors)
                            Future<Void> confirm = solaceConfirmFuture(toSend);

                            try {
                                if (confirm != null) {
                                    // Waits at most 5 seconds per output for the broker
                                    // confirmation. A failed confirmation surfaces as an
                                    // ExecutionException.
                                    confirm.get(5, TimeUnit.SECONDS);
                                }
                            } catch (ExecutionException ee) {
                                // Unwraps the cause, so logs and the DMQ payload carry the publish
                                // error rather than its wrapper.
                                throw new MessagingException(toSend, "publish failed for " + chName, ee.getCause());
                            } catch (TimeoutException te) {
                                throw new MessagingException(toSend, "publish timed out for " + chName, te);
                            } catch (InterruptedException ie) {
                                // Restores the interrupt flag before rethrowing, so code further
                                // up the stack can still see the interruption.
                                Thread.currentThread().interrupt();
                                throw new MessagingException(toSend, "publish interrupted for " + chName, ie);
                            } catch (Exception e) {
                                // Any other failure while waiting also becomes a
                                // MessagingException on the sent message. This keeps it on the
                                // same retry and DMQ path as the cases above.
                                LOGGER.warn("Unknown Exception");
                                throw new MessagingException(toSend, "Unknown exception");
                            }
                        })
                , e -> {
                    WorkflowRetryProperties r = wf.getRetry();
                    // Handler id derived from the input binding, for example "in-0.egress.retry".
                    e.id(inputBindingName + ".egress.retry");
                    e.advice(createRetryAdvice(
                            r.getMaxAttempts(),
                            r.getBackOffInitialInterval(),
                            r.getBackOffMultiplier(),
                            r.getBackOffMaxInterval(),
                            inputBindingName,
                            inErrorsCh,
                            wf.getDeadMessageQueue().isEnabled()
                    ));
                }
        ).get();

        // Flow id such as "in-0.retry.flow". The flow starts as soon as it is registered.
        IntegrationFlowContext.IntegrationFlowRegistration reg = ctx.registration(flow)
                .id(inputBindingName + ".retry.flow")
                .autoStartup(true)
                .register();

        // Recorded so that a later event for the same input binding returns early.
        activeRegistrations.put(inputBindingName, reg);
    }

    /**
     * Builds the advice: a RetryTemplate with exponential backoff and a logging listener, plus a
     * recovery callback for exhaustion. maxAttempts includes the first try. For example,
     * maxAttempts 5, initial 1000 ms, multiplier 2.0 and max 5000 ms give waits of 1000, 2000,
     * 4000 and 5000 ms between the five attempts.
     */
    private RequestHandlerRetryAdvice createRetryAdvice(int maxAttempts,
                                                        long initial,
                                                        double mult,
                                                        long max,
                                                        String inputBindingName,
                                                        SubscribableChannel inErrorsCh,
                                                        boolean dmqEnabled) {
        RequestHandlerRetryAdvice advice = new RequestHandlerRetryAdvice();

        advice.setRetryTemplate(
                RetryTemplate.builder()
                        .maxAttempts(maxAttempts)
                        .exponentialBackoff(initial, mult, max)
                        .withListener(new RetryListener() {
                            // Returning true lets every retry context start.
                            @Override
                            public <T, E extends Throwable> boolean open(
                                    RetryContext context,
                                    RetryCallback<T, E> callback) {
                                LOGGER.debug("[Retry] Starting new retry context");
                                return true;
                            }

                            @Override
                            public <T, E extends Throwable> void onError(
                                    RetryContext context,
                                    RetryCallback<T, E> callback,
                                    Throwable throwable) {
                                // The retry count already includes this failure, so the first
                                // failed attempt is logged as 1.
                                var safeLog = extract(throwable);
                                LOGGER.warn("[Retry] Attempt {} failed for messageId={}, inputBinding={}. Cause: {}",
                                        context.getRetryCount(),
                                        safeLog.messageId(),
                                        inputBindingName,
                                        throwable != null ? throwable.getMessage() : "unknown");
                            }

                            @Override
                            public <T, E extends Throwable>
                            void close(RetryContext context, RetryCallback<T, E> callback,
                                       Throwable throwable) {
                                // A null throwable means the last attempt succeeded. The retry
                                // count counts failures, so adding 1 gives the attempts: two
                                // failures and then a success logs 3.
                                if (throwable == null) {
                                    LOGGER.info("[Retry] Message processed successfully after {} attempt(s)",
                                            (context.getRetryCount() + 1));
                                } else {
                                    var safeLog = extract(throwable);
                                    LOGGER.error("[Retry] Exhausted retries ({}). lastError for messageId={}, inputBinding={}",
                                            context.getRetryCount(),
                                            safeLog.messageId(),
                                            inputBindingName);
                                }
                            }
                        })
                        .build()
        );

        // Runs once all attempts have failed. If the DMQ is on and the last error is a
        // MessagingException, that exception becomes the payload of a message carrying the failed
        // message's headers, sent to the input errors channel. Returning null then ends handling
        // without an error reaching the sender. In every other case the failure is thrown.
        advice.setRecoveryCallback(context -> {

            Throwable t = context.getLastThrowable();
            if (dmqEnabled && t instanceof MessagingException) {
                MessagingException mex = (MessagingException) t;
                Message<?> failed = mex.getFailedMessage();

                MessageBuilder<MessagingException> dmqBuilder =
                        MessageBuilder.withPayload(mex)
                                .copyHeaders(failed.getHeaders());

                // Supply a no-op ACK callback on the DMQ message
                dmqBuilder.setHeader("acknowledgmentCallback", new NoOpAckCallback());

                boolean sent;
                try {
                    sent = inErrorsCh.send(dmqBuilder.build());
                } catch (Exception e) {
                    // A send that throws did not reach the DMQ, so the failure goes on to the sender.
                    throw new MessagingException(failed, "Sync Retry exhausted. DMQ send failed.", e);
                }
                // A false return from the errors channel also counts as a failed hand-off. It is
                // thrown with the last retry error as the cause.
                if (!sent) {
                    throw new MessagingException(failed, "Sync Retry exhausted. DMQ send returned false.", t);
                }

                return null;
            }

            // Without the DMQ, exhaustion is thrown, so whoever sent to the intercept channel sees
            // the failure.
            throw new MessagingException("Sync Retry exhausted. DMQ not enabled.", t);
        });

        return advice;
    }

    /**
     * Returns the bean only if it exists and is a SubscribableChannel; otherwise it returns null.
     */
    private SubscribableChannel findChannelByName(String name) {
        if (beans.containsBean(name)) {
            Object bean = beans.getBean(name);
            if (bean instanceof SubscribableChannel) return (SubscribableChannel) bean;
        }
        return null;
    }

    /**
     * Acknowledgment callback that only logs the status it receives and reports isAutoAck as
     * false.
     */
    private static class NoOpAckCallback implements AcknowledgmentCallback {
        @Override
        public void acknowledge(Status status) {
            LOGGER.debug("NoOpAckCallback invoked: {}", status.name());
        }

        @Override
        public boolean isAutoAck() {
            return false;
        }
    }

    /**
     * Reduces a retry failure to the failed message's id for logging. A throwable that is not a
     * MessagingException, or that has no failed message or no id, gives "unknown".
     */
    private static SafeRetryLog extract(Throwable t) {
        if (t instanceof MessagingException) {
            MessagingException me = (MessagingException) t;
            Message<?> failed = me.getFailedMessage();
            if (failed == null) return new SafeRetryLog(SAFE_RETRY_LOG_UNKNOWN);

            MessageHeaders h = failed.getHeaders();
            String msgId = SAFE_RETRY_LOG_UNKNOWN;

            UUID id = h.getId();
            if (id != null) msgId = id.toString();

            return new SafeRetryLog(msgId);
        }
        return new SafeRetryLog(SAFE_RETRY_LOG_UNKNOWN);
    }

    private record SafeRetryLog(String messageId) {}

    /**
     * Returns the confirmation future from the message's confirm-correlation header, or null when
     * the header is absent. Any other header type throws IllegalStateException. The call sits
     * outside the try block, so that exception reaches the retry advice directly as a failed
     * attempt.
     */
    private static Future<Void> solaceConfirmFuture(Message<?> msg) {
        Object corrObj = msg.getHeaders().get("solace_scst_confirmCorrelation");
        if (corrObj == null) {
            return null;
        }
        if (corrObj instanceof CorrelationData) {
            return ((CorrelationData) corrObj).getFuture();
        }
        throw new IllegalStateException(
                "Invalid solace_scst_confirmCorrelation header type: " + corrObj.getClass());
    }

}
