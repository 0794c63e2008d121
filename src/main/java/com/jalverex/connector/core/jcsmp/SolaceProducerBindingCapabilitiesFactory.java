/*
 * Builds per-binding producer capabilities for the "solace" binder type. create reads the
 * transacted flag from the binding's Solace extension properties to pick the acknowledgment mode.
 * Each result holds the binding name, that mode and one shared provider that attaches a
 * correlation future to each outgoing message.
 */
package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.io.provider.AsyncPublishAcknowledgmentProvider;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities.ProducerAckMode;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceProducerProperties;

import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;

final class SolaceProducerBindingCapabilitiesFactory implements ProducerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        return "solace";
    }

    @Override
    public ProducerBindingCapabilities create(ProducerProperties properties) {
        // This cast is unchecked. A non-extended properties object fails here with
        // ClassCastException. An extension that is not SolaceProducerProperties fails on the next
        // line, when getExtension's result is cast.
        var extendedProperties = (ExtendedProducerProperties<SolaceProducerProperties>) properties;
        var isTransacted = extendedProperties.getExtension().isTransacted();
        // For example, a transacted binding gets SYNC, and a non-transacted one gets
        // ASYNC_BY_CALLBACK_HEADER.
        return new SolaceProducerBindingCapabilities(
                properties.getBindingName(),
                isTransacted ? ProducerAckMode.SYNC : ProducerAckMode.ASYNC_BY_CALLBACK_HEADER
        );
    }

    private static final class SolaceProducerBindingCapabilities implements ProducerBindingCapabilities {
        /**
         * The provider holds no state, so one instance serves every capabilities object.
         */
        private static final AsyncPublishAcknowledgmentProvider ACK_PROVIDER = new SolaceAsyncPublishAcknowledgmentProvider();

        private final String bindingName;
        private final ProducerAckMode ackMode;

        SolaceProducerBindingCapabilities(String bindingName, ProducerAckMode ackMode) {
            this.bindingName = bindingName;
            this.ackMode = ackMode;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ProducerAckMode getAcknowledgmentMode() {
            return ackMode;
        }

        @Override
        public AsyncPublishAcknowledgmentProvider getAsyncAcknowledgmentProvider() {
            return ACK_PROVIDER;
        }
    }
}
