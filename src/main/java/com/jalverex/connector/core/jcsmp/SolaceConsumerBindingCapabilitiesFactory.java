/*
 * Builds per-binding consumer capabilities for the "solace" binder type. create reads the
 * transacted flag from the binding's Solace extension properties and derives the acknowledgment
 * mode from it. Each result holds the binding name, that mode and one shared customizer that
 * requeues on nack.
 */
package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.io.provider.AsyncConsumerAcknowledgmentCustomizer;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities.ConsumerAckMode;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceConsumerProperties;

import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

final class SolaceConsumerBindingCapabilitiesFactory implements ConsumerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        return "solace";
    }

    @Override
    public ConsumerBindingCapabilities create(ConsumerProperties properties) {
        // This cast is unchecked. A properties object that is not an ExtendedConsumerProperties
        // fails here with ClassCastException. An extension of another type fails on the next line,
        // where getExtension's result is cast to SolaceConsumerProperties.
        var extendedProperties = (ExtendedConsumerProperties<SolaceConsumerProperties>) properties;
        var isTransacted = extendedProperties.getExtension().isTransacted();
        // For example, transacted=true gives AUTO_ACK, and transacted=false gives
        // CLIENT_ACK_BY_CALLBACK_HEADER.
        var ackMode = isTransacted ?
                ConsumerAckMode.AUTO_ACK :
                ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER;
        return new SolaceConsumerBindingCapabilities(properties.getBindingName(), ackMode);
    }

    private static final class SolaceConsumerBindingCapabilities implements ConsumerBindingCapabilities {
        /**
         * The customizer holds no state, so a single instance is shared by every capabilities
         * object.
         */
        private static final AsyncConsumerAcknowledgmentCustomizer ACK_CUSTOMIZER = new SolaceAsyncConsumerAcknowledgmentCustomizer();

        private final String bindingName;
        private final ConsumerAckMode ackMode;

        SolaceConsumerBindingCapabilities(String bindingName, ConsumerAckMode ackMode) {
            this.bindingName = bindingName;
            this.ackMode = ackMode;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ConsumerAckMode getAcknowledgmentMode() {
            return ackMode;
        }

        @Override
        public AsyncConsumerAcknowledgmentCustomizer getAsyncAcknowledgmentCustomizer() {
            return ACK_CUSTOMIZER;
        }
    }
}
