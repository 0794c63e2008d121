// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.outbound;

import com.jalverex.spring.cloud.stream.binder.StandInBroker;
import com.jalverex.spring.cloud.stream.binder.util.CorrelationData;
import com.jalverex.spring.cloud.stream.binder.util.SmfMessageHeaderWriteCompatibility;
import com.jalverex.spring.cloud.stream.binder.util.SmfMessagePayloadWriteCompatibility;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.springframework.context.Lifecycle;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Producer of one binding: publishes to the destination of the binding, then completes the
 * {@link CorrelationData} of header {@code solace_scst_confirmCorrelation} once the broker confirms
 * (later if the broker holds the publish), or completes it exceptionally (and throws if the
 * publish failed at once). A {@code List} payload with header {@code solace_scst_batchedHeaders}
 * is published element by element.
 */
public class JCSMPOutboundMessageHandler implements MessageHandler, Lifecycle {
    private final String bindingName;
    private final String destination;
    private final SmfMessageWriterProperties smfMessageWriterProperties = new SmfMessageWriterProperties();
    private volatile boolean running;

    public JCSMPOutboundMessageHandler(String bindingName, String destination) {
        this.bindingName = bindingName;
        this.destination = destination;
    }

    public String getBindingName() {
        return bindingName;
    }

    public SmfMessageWriterProperties getSmfMessageWriterProperties() {
        return smfMessageWriterProperties;
    }

    @Override
    public void handleMessage(Message<?> message) {
        CorrelationData correlation = message.getHeaders().get("solace_scst_confirmCorrelation", CorrelationData.class);
        List<CompletableFuture<Void>> confirmations = new ArrayList<>();
        try {
            if (!running) {
                throw new IllegalStateException("Producer of binding " + bindingName + " is not running");
            }
            if (message.getPayload() instanceof List<?> payloads
                    && message.getHeaders().get("solace_scst_batchedHeaders") instanceof List<?> headers) {
                if (payloads.size() != headers.size()) {
                    throw new IllegalArgumentException("Batch of " + payloads.size() + " payloads has " + headers.size() + " headers");
                }
                for (int i = 0; i < payloads.size(); i++) {
                    @SuppressWarnings("unchecked")
                    Map<String, ?> rowHeaders = (Map<String, ?>) headers.get(i);
                    confirmations.add(publish(MessageBuilder.withPayload(payloads.get(i)).copyHeaders(rowHeaders).build()));
                }
            } else {
                confirmations.add(publish(message));
            }
        } catch (RuntimeException e) {
            if (correlation != null) {
                correlation.getFuture().completeExceptionally(e);
            }
            throw e instanceof MessagingException me ? me
                    : new MessagingException(message, "Failed to publish to destination " + destination, e);
        }
        if (correlation != null) {
            CompletableFuture.allOf(confirmations.toArray(CompletableFuture[]::new)).whenComplete((v, e) -> {
                if (e == null) {
                    correlation.getFuture().complete(null);
                } else {
                    correlation.getFuture().completeExceptionally(e instanceof CompletionException ce ? ce.getCause() : e);
                }
            });
        }
    }

    private CompletableFuture<Void> publish(Message<?> message) {
        Object payload = message.getPayload();
        boolean isNative = payload instanceof String || payload instanceof byte[] || payload instanceof SDTMap || payload instanceof SDTStream;
        if (!isNative && !(payload instanceof Serializable
                && smfMessageWriterProperties.payloadTypeCompatibility == SmfMessagePayloadWriteCompatibility.SERIALIZE_NON_NATIVE_TYPES)) {
            throw new IllegalArgumentException("Payload type " + payload.getClass().getName() + " cannot be written with "
                    + smfMessageWriterProperties.payloadTypeCompatibility);
        }
        return StandInBroker.publish(destination, message);
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** How headers and payloads are written. */
    public static final class SmfMessageWriterProperties {
        /**
         * Stored but never read in this stub, so header values are not checked here, while the
         * binder uses this setting when it writes header values.
         */
        private SmfMessageHeaderWriteCompatibility headerTypeCompatibility = SmfMessageHeaderWriteCompatibility.NATIVE_ONLY;
        private SmfMessagePayloadWriteCompatibility payloadTypeCompatibility = SmfMessagePayloadWriteCompatibility.NATIVE_ONLY;

        public void setHeaderTypeCompatibility(SmfMessageHeaderWriteCompatibility headerTypeCompatibility) {
            this.headerTypeCompatibility = headerTypeCompatibility;
        }

        public void setPayloadTypeCompatibility(SmfMessagePayloadWriteCompatibility payloadTypeCompatibility) {
            this.payloadTypeCompatibility = payloadTypeCompatibility;
        }
    }
}
