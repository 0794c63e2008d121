/*
 * Registers a publish-subscribe channel under Spring Integration's error-channel bean name and
 * subscribes a WARN-level SanitizingLoggingHandler to it under the error-logger bean names. Error
 * messages sent to that channel are therefore logged in masked form.
 */
package com.jalverex.connector.core.sanitization;

import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.integration.config.ConsumerEndpointFactoryBean;
import org.springframework.integration.context.IntegrationContextUtils;

@AutoConfiguration
final class SanitizedErrorLoggingAutoConfiguration {

    /**
     * A publish-subscribe channel passes each error message to every subscriber, not just one of
     * them.
     */
    @Bean(IntegrationContextUtils.ERROR_CHANNEL_BEAN_NAME)
    PublishSubscribeChannel errorChannel() {
        return new PublishSubscribeChannel();
    }

    @Bean("_org.springframework.integration.errorLogger.handler")
    SanitizingLoggingHandler loggingHandler() {
        return new SanitizingLoggingHandler(Level.WARN);
    }

    @Bean(IntegrationContextUtils.ERROR_LOGGER_BEAN_NAME)
    ConsumerEndpointFactoryBean consumerEndpointFactoryBean(
		@Qualifier("_org.springframework.integration.errorLogger.handler") 
		SanitizingLoggingHandler loggingHandler) {
        final ConsumerEndpointFactoryBean consumerEndpointFactoryBean = new ConsumerEndpointFactoryBean();
        // The channel is given by bean name, so it resolves to the errorChannel bean declared in
        // this class.
        consumerEndpointFactoryBean.setInputChannelName(IntegrationContextUtils.ERROR_CHANNEL_BEAN_NAME);
        consumerEndpointFactoryBean.setHandler(loggingHandler);
        return consumerEndpointFactoryBean;
    }
}
