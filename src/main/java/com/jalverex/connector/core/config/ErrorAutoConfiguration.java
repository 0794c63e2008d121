/*
 * Sets up error handling around Spring Integration's error channel. It defines a publish-subscribe
 * errorChannel, a SanitizingLoggingHandler that logs at WARN, and an endpoint that subscribes the
 * handler to that channel. The bean names match those Spring Integration uses for its default
 * error channel, error logger and logger handler, so these beans occupy those names.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.sanitization.SanitizingLoggingHandler;

import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.integration.config.ConsumerEndpointFactoryBean;

@AutoConfiguration
final class ErrorAutoConfiguration {
    @Bean("errorChannel")
    PublishSubscribeChannel errorChannel() {
        return new PublishSubscribeChannel();
    }

    @Bean("_org.springframework.integration.errorLogger.handler")
    SanitizingLoggingHandler loggingHandler() {
        return new SanitizingLoggingHandler(Level.WARN);
    }

    @Bean("_org.springframework.integration.errorLogger")
    ConsumerEndpointFactoryBean consumerEndpointFactoryBean(@Qualifier("_org.springframework.integration.errorLogger.handler") SanitizingLoggingHandler loggingHandler) {
        var consumerEndpointFactoryBean = new ConsumerEndpointFactoryBean();
        // The channel is resolved by name, which ties this endpoint to the errorChannel bean
        // above. Because that channel is publish-subscribe, other subscribers also receive each
        // error message.
        consumerEndpointFactoryBean.setInputChannelName("errorChannel");
        consumerEndpointFactoryBean.setHandler(loggingHandler);
        return consumerEndpointFactoryBean;
    }
}
