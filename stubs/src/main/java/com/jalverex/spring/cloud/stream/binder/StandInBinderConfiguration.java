// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder;

import com.jalverex.spring.cloud.stream.binder.health.contributors.SolaceBinderHealthContributor;
import com.jalverex.spring.cloud.stream.binder.outbound.JCSMPOutboundMessageHandler;
import com.jalverex.spring.cloud.stream.binder.properties.StandInExtendedBindingProperties;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.health.contributor.Health;
import org.springframework.cloud.stream.config.ProducerMessageHandlerCustomizer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Content of a {@code solace} binder context (registered in {@code META-INF/spring.binders}). */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(StandInExtendedBindingProperties.class)
public class StandInBinderConfiguration {
    @Bean
    SolaceBinderHealthContributor solaceBinderHealthContributor(ConfigurableApplicationContext binderContext) {
        // Health here is up exactly while the binder context is active, whereas the real
        // contributor reports the state of the broker session and of each binding.
        return new SolaceBinderHealthContributor(() -> binderContext.isActive() ? Health.up().build() : Health.down().build());
    }

    @Bean
    StandInBinder solaceBinder(StandInExtendedBindingProperties extendedBindingProperties,
            SolaceBinderHealthContributor healthContributor,
            ObjectProvider<ProducerMessageHandlerCustomizer<JCSMPOutboundMessageHandler>> producerMessageHandlerCustomizer) {
        StandInBinder binder = new StandInBinder(extendedBindingProperties, healthContributor);
        binder.setProducerMessageHandlerCustomizer(producerMessageHandlerCustomizer.getIfUnique());
        return binder;
    }
}
