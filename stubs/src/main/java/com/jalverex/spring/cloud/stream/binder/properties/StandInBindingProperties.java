// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.properties;

import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

/** Binder-specific settings of one binding. */
public class StandInBindingProperties implements BinderSpecificPropertiesProvider {
    private SolaceConsumerProperties consumer = new SolaceConsumerProperties();
    private SolaceProducerProperties producer = new SolaceProducerProperties();

    @Override
    public SolaceConsumerProperties getConsumer() {
        return consumer;
    }

    public void setConsumer(SolaceConsumerProperties consumer) {
        this.consumer = consumer;
    }

    @Override
    public SolaceProducerProperties getProducer() {
        return producer;
    }

    public void setProducer(SolaceProducerProperties producer) {
        this.producer = producer;
    }
}
