/*
 * Routes messages from a binding's error channel to that binding's dead message queue (DMQ). The
 * factory holds one DmqRouter and one DmqSender, and every handler it creates shares them. A
 * handler turns any input into an ErrorMessage and asks the router for the DMQ binding of its own
 * binding. It then republishes the failed message, or each item of a list payload, through the
 * sender. Finally it accepts or requeues the original through its acknowledgment callback, and
 * when no DMQ is configured or no failed message exists it only logs.
 */
package com.jalverex.connector.core.error.handling.dmq;

import com.jalverex.connector.core.workflow.InternalMessageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

public class DMQMessageHandlerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DMQMessageHandlerFactory.class);

    private final DMQRoutingFactory.DmqRouter router;
    private final DMQSenderFactory.DmqSender dmqSender;

    public DMQMessageHandlerFactory(final DMQRoutingFactory.DmqRouter dmqRouter, final DMQSenderFactory.DmqSender dmqSender) {
        this.router = dmqRouter;
        this.dmqSender = dmqSender;
    }

    /**
     * bindingName is the input binding whose errors this handler takes, and it is also the key the
     * router looks up.
     */
    public DmqMessageHandler create(String bindingName) {
        return new DmqMessageHandler(router, dmqSender, bindingName);
    }

    public static final class DmqMessageHandler implements MessageHandler, Ordered {
        private final DMQRoutingFactory.DmqRouter router;
        private final DMQSenderFactory.DmqSender dmqSender;
        private final String bindingName;

        DmqMessageHandler(final DMQRoutingFactory.DmqRouter router, final DMQSenderFactory.DmqSender dmqSender, final String bindingName) {
            this.router = router;
            this.dmqSender = dmqSender;
            this.bindingName = bindingName;
        }

        @Override
        public int getOrder() {
            // Channels that sort their subscribers by Ordered can place this handler ahead of any
            // others on the same error channel.
            return Ordered.HIGHEST_PRECEDENCE;
        }

        @Override
        public void handleMessage(final Message<?> message) throws MessagingException {
            ErrorMessage em;
            if (message instanceof ErrorMessage errorMsg) {
                em = errorMsg;
            } else {
                // Wrapping keeps a single path: the non-error message becomes the exception's
                // failed message, so it is still republished to the DMQ.
                final MessagingException mex = new MessagingException(message, "Unexpected message on " + bindingName + ".errors");
                em = new ErrorMessage(mex);
            }

            dmqExhausted(em);
        }

        private void dmqExhausted(final ErrorMessage em) {
            final Object payload = em.getPayload();
            // A payload that is a Throwable but not a MessagingException carries no failed
            // message, so it is only logged and nothing is acknowledged.
            if (payload instanceof MessagingException mex) {
                final Optional<String> dmqOpt = router.dmqFor(bindingName);
                if (dmqOpt.isEmpty()) {
                    LOGGER.error("[DMQ] No DMQ configured for binding '{}'", bindingName);
                    // Returning here leaves the original unacknowledged, because no ack is made on
                    // this path or on the one below.
                    return;
                }
                final String dmqBinding = dmqOpt.get();
                final Message<?> failed = mex.getFailedMessage();
                if (failed == null) {
                    LOGGER.warn("[DMQ] No failed message to deliver to {} for binding {}", dmqBinding, bindingName);
                    return;
                }
                publishToDmq(dmqBinding, failed);
            } else {
                LOGGER.error("Unexpected error payload: {}", payload.getClass());
            }
        }

        private void publishToDmq(final String dmqBinding, final Message<?> failed) {
            // The accessor starts empty, so a DMQ copy carries none of the failed message's
            // headers except the sanitized batch header set below. The same accessor is shared by
            // every send in this call.
            final MessageHeaderAccessor messageHeaderAccessor = new MessageHeaderAccessor();
            sanitizeBatchHeaders(failed, messageHeaderAccessor);
            final Object payload = failed.getPayload();
            final AtomicBoolean sent = new AtomicBoolean(true);
            // A list payload is split into one DMQ send per item only when the failed message has
            // no batched-headers collection; with one, the whole list goes as a single message.
            // Example: a List of 3 items and no such header gives 3 sends, and one declined send
            // turns sent false.
            if (Objects.isNull(messageHeaderAccessor.getHeader("solace_scst_batchedHeaders")) && payload instanceof List<?> batch) {
                batch.forEach(item -> {
                    // Only the payload of msg reaches the DMQ, because sendMessageToDmq takes its
                    // headers from the shared accessor.
                    final Message<?> msg = item instanceof Message<?> m
                            ? m
                            : MessageBuilder.withPayload(item).copyHeaders(failed.getHeaders()).build();
                    if (!sendMessageToDmq(dmqBinding, msg, messageHeaderAccessor)) {
                        sent.set(false);
                    }
                });
            } else {
                sent.set(sendMessageToDmq(dmqBinding, failed, messageHeaderAccessor));
            }

            // Prefers the callback stored in the InternalMessageContext header. If that header is
            // absent or its callback is null, it falls back to the failed message's standard
            // acknowledgment callback header.
            AcknowledgmentCallback ack = Optional.of(failed.getHeaders())
                    .map(h -> h.get(InternalMessageContext.HEADER_NAME, InternalMessageContext.class))
                    .map(InternalMessageContext::getAcknowledgmentCallback)
                    .orElseGet(() -> StaticMessageHeaderAccessor.getAcknowledgmentCallback(failed));

            // The original is accepted only when every send went through. When a send was declined
            // it is requeued, so it is not lost without a DMQ copy.
            if (ack != null) {
                ack.acknowledge(sent.get() ? AcknowledgmentCallback.Status.ACCEPT : AcknowledgmentCallback.Status.REQUEUE);
            } else {
                LOGGER.warn("[DMQ] No acknowledgment callback found to ack original message for binding {}", bindingName);
            }
            LOGGER.info("[DMQ] Sent to {} for binding {}", dmqBinding, bindingName);
        }

        private boolean sendMessageToDmq(final String dmqBinding, final Message<?> failed, final MessageHeaderAccessor messageHeaderAccessor) {
            // The payload comes from the given message and the headers come from the accessor
            // alone.
            final Message<?> toSend = MessageBuilder.createMessage(failed.getPayload(), messageHeaderAccessor.getMessageHeaders());
            final boolean ok = dmqSender.send(dmqBinding, toSend);
            if (!ok) {
                LOGGER.error("[DMQ] send declined on binding {}", dmqBinding);
            }
            return ok;
        }

        /**
         * Replaces the per-item header maps with the same number of empty maps, so the batch keeps
         * its size while the item headers are dropped. Example: a collection of 3 maps becomes
         * [{}, {}, {}]. When the header is absent or not a Collection, the accessor is left
         * untouched.
         */
        private void sanitizeBatchHeaders(final Message<?> failed, final MessageHeaderAccessor accessor) {
            final Object batchHeader = failed.getHeaders().get("solace_scst_batchedHeaders");
            if (batchHeader instanceof Collection<?> batchList) {
                final List<Map<String, Object>> sanitized = new ArrayList<>(batchList.size());
                for (int i = 0; i < batchList.size(); i++) {
                    sanitized.add(Collections.emptyMap());
                }
                accessor.setHeader("solace_scst_batchedHeaders", sanitized);
            }
        }
    }
}
