// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder;

import com.jalverex.spring.cloud.stream.binder.health.contributors.SolaceBinderHealthContributor;
import com.jalverex.spring.cloud.stream.binder.outbound.JCSMPOutboundMessageHandler;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceProducerProperties;
import com.jalverex.spring.cloud.stream.binder.properties.StandInExtendedBindingProperties;

import java.util.UUID;

import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.integration.core.MessageProducer;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.util.StringUtils;

/** Binder of type {@code solace} on the {@link StandInBroker}. */
public class StandInBinder
        extends AbstractMessageChannelBinder<ExtendedConsumerProperties<SolaceConsumerProperties>,
                ExtendedProducerProperties<SolaceProducerProperties>, StandInBinder.Provisioner>
        implements ExtendedPropertiesBinder<MessageChannel, SolaceConsumerProperties, SolaceProducerProperties> {
    private final StandInExtendedBindingProperties extendedBindingProperties;
    private final SolaceBinderHealthContributor healthContributor;

    public StandInBinder(StandInExtendedBindingProperties extendedBindingProperties, SolaceBinderHealthContributor healthContributor) {
        // The real binder provisions queues and subscriptions on a broker through a client
        // session. Here nothing is provisioned, and each consumer only subscribes to a group queue
        // of the in-memory StandInBroker.
        super(new String[0], new Provisioner());
        this.extendedBindingProperties = extendedBindingProperties;
        this.healthContributor = healthContributor;
    }

    @Override
    protected MessageHandler createProducerMessageHandler(ProducerDestination destination,
            ExtendedProducerProperties<SolaceProducerProperties> properties, MessageChannel errorChannel) {
        healthContributor.getSolaceBindingsHealthContributor().add(properties.getBindingName());
        return new JCSMPOutboundMessageHandler(properties.getBindingName(), destination.getName());
    }

    @Override
    protected MessageProducer createConsumerEndpoint(ConsumerDestination destination, String group,
            ExtendedConsumerProperties<SolaceConsumerProperties> properties) {
        Endpoint endpoint = (Endpoint) destination;
        StandInConsumerEndpoint consumer = new StandInConsumerEndpoint(endpoint.name(),
                StandInBroker.subscribe(endpoint.name(), endpoint.group()),
                properties.isBatchMode(), properties.getExtension().isTransacted());
        consumer.setErrorChannel(registerErrorInfrastructure(destination, group, properties).getErrorChannel());
        consumer.setBeanFactory(getBeanFactory());
        healthContributor.getSolaceBindingsHealthContributor().add(properties.getBindingName());
        return consumer;
    }

    /** Error channels are named {@code <destination>.<group>.errors} (consumers) and {@code <destination>.errors} (producers). */
    @Override
    protected String errorsBaseName(ConsumerDestination destination, String group,
            ExtendedConsumerProperties<SolaceConsumerProperties> properties) {
        return destination.getName() + "." + ((Endpoint) destination).group() + ".errors";
    }

    @Override
    protected String errorsBaseName(ProducerDestination destination, String producerName) {
        return destination.getName() + ".errors";
    }

    @Override
    protected void afterUnbindConsumer(ConsumerDestination destination, String group,
            ExtendedConsumerProperties<SolaceConsumerProperties> properties) {
        StandInBroker.unsubscribe(destination.getName(), ((Endpoint) destination).group());
        healthContributor.getSolaceBindingsHealthContributor().remove(properties.getBindingName());
    }

    @Override
    protected void afterUnbindProducer(ProducerDestination destination, ExtendedProducerProperties<SolaceProducerProperties> properties) {
        healthContributor.getSolaceBindingsHealthContributor().remove(properties.getBindingName());
    }

    @Override
    public SolaceConsumerProperties getExtendedConsumerProperties(String channelName) {
        return extendedBindingProperties.getExtendedConsumerProperties(channelName);
    }

    @Override
    public SolaceProducerProperties getExtendedProducerProperties(String channelName) {
        return extendedBindingProperties.getExtendedProducerProperties(channelName);
    }

    @Override
    public String getDefaultsPrefix() {
        return extendedBindingProperties.getDefaultsPrefix();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return extendedBindingProperties.getExtendedPropertiesEntryClass();
    }

    /** A destination, and for consumers the group (a fresh anonymous one if none is given). */
    record Endpoint(String name, String group) implements ConsumerDestination, ProducerDestination {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getNameForPartition(int partition) {
            return name;
        }
    }

    static final class Provisioner implements ProvisioningProvider<ExtendedConsumerProperties<SolaceConsumerProperties>,
            ExtendedProducerProperties<SolaceProducerProperties>> {
        @Override
        public ProducerDestination provisionProducerDestination(String name, ExtendedProducerProperties<SolaceProducerProperties> properties) {
            return new Endpoint(name, null);
        }

        @Override
        public ConsumerDestination provisionConsumerDestination(String name, String group,
                ExtendedConsumerProperties<SolaceConsumerProperties> properties) {
            return new Endpoint(name, StringUtils.hasText(group) ? group : "anonymous." + UUID.randomUUID());
        }
    }
}
