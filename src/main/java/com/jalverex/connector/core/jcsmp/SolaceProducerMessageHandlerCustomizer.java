/*
 * Adjusts each Solace outbound handler as the binder configures it. It finds the workflows that
 * use the handler's binding, either as an output binding or as the dead message queue binding. If
 * any of those workflows has transform disabled, it switches the handler's header and payload
 * write compatibility to serialize non-native types. A handler used by no workflow, or only by
 * transform-enabled workflows, keeps its binder settings.
 */
package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.spring.cloud.stream.binder.outbound.JCSMPOutboundMessageHandler;
import com.jalverex.spring.cloud.stream.binder.util.SmfMessageHeaderWriteCompatibility;
import com.jalverex.spring.cloud.stream.binder.util.SmfMessagePayloadWriteCompatibility;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.config.ProducerMessageHandlerCustomizer;

final class SolaceProducerMessageHandlerCustomizer implements ProducerMessageHandlerCustomizer<JCSMPOutboundMessageHandler> {
    private final ConnectorProperties connectorProperties;
    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceProducerMessageHandlerCustomizer.class);

    SolaceProducerMessageHandlerCustomizer(ConnectorProperties connectorProperties) {
        this.connectorProperties = connectorProperties;
    }

    @Override
    public void configure(JCSMPOutboundMessageHandler handler, String destinationName) {
        // The result is keyed by workflow name. Keys come from a map's entry set and so are
        // distinct, which means toMap never meets a duplicate key.
        var matchedWorkflows = connectorProperties.getWorkflows().entrySet().stream()
                .filter(e -> (e.getValue().getOutputBindings().contains(handler.getBindingName()))
                        || (handler.getBindingName().equals(e.getValue().getDeadMessageQueue().getBinding())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // A binding that no workflow uses is left untouched.
        if (matchedWorkflows.isEmpty()) {
            return;
        }

        configureHandlerToSerializeNonNativeTypesIfNecessary(handler, matchedWorkflows.values());
    }

    private void configureHandlerToSerializeNonNativeTypesIfNecessary(JCSMPOutboundMessageHandler handler, Collection<WorkflowProperties> workflows) {
        // When all of the workflows use transformations, leave the binder configuration unchanged
        if (workflows.stream().allMatch(p -> p.getTransform().isEnabled())) {
            return;
        }

        var headerWriteCompatibility = SmfMessageHeaderWriteCompatibility.SERIALIZE_AND_ENCODE_NON_NATIVE_TYPES;
        LOGGER.debug("Overriding Solace producer binding {} headerTypeCompatibility to {}",
                handler.getBindingName(), headerWriteCompatibility);
        // This changes the handler's own writer properties object, so the new setting applies to
        // every message this handler writes afterwards.
        handler.getSmfMessageWriterProperties().setHeaderTypeCompatibility(headerWriteCompatibility);

        var payloadWriteCompatibility = SmfMessagePayloadWriteCompatibility.SERIALIZE_NON_NATIVE_TYPES;
        LOGGER.debug("Overriding Solace producer binding {} payloadTypeCompatibility to {}",
                handler.getBindingName(), payloadWriteCompatibility);
        handler.getSmfMessageWriterProperties().setPayloadTypeCompatibility(payloadWriteCompatibility);
    }
}
