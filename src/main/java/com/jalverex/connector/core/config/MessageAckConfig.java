/*
 * Registers the AckResolver and two Solace-specific acknowledgment beans. The resolver receives
 * every PublishAcknowledgmentProvider bean and every AsyncConsumerAcknowledgmentCustomizer bean in
 * the context as lists.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.AsyncConsumerAcknowledgmentCustomizer;
import com.jalverex.connector.core.customizer.PublishAcknowledgmentProvider;
import com.jalverex.connector.core.customizer.SolaceAsyncConsumerAcknowledgmentCustomizer;
import com.jalverex.connector.core.customizer.SolacePublishAcknowledgmentProvider;
import com.jalverex.connector.core.service.AckResolver;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class MessageAckConfig {
    /**
     * Both lists are gathered from the context by type, so adding a provider or customizer bean is
     * enough for the resolver to receive it.
     */
    @Bean
    public AckResolver ackResolver(List<PublishAcknowledgmentProvider> publishAcknowledgmentProviders,
                                   List<AsyncConsumerAcknowledgmentCustomizer> consumerAcknowledgmentCustomizers) {
        return new AckResolver(publishAcknowledgmentProviders, consumerAcknowledgmentCustomizers);
    }

    /**
     * These two beans are package-private factory methods without arguments.
     */
    @Bean
    SolacePublishAcknowledgmentProvider solacePublishAcknowledgmentInjector(){
        return new SolacePublishAcknowledgmentProvider();
    }

    @Bean
    SolaceAsyncConsumerAcknowledgmentCustomizer solaceConsumerAcknowledgmentCustomizer() {
        return new SolaceAsyncConsumerAcknowledgmentCustomizer();
    }
}
