/*
 * Defines "errorChannel" as a publish-subscribe channel with two subscribers: the connector's
 * ErrorMessageHandler, bound through @ServiceActivator, and a SanitizingLoggingHandler at ERROR
 * level. Because the channel is publish-subscribe, each error message reaches both handlers rather
 * than one of them. The logging handler and its endpoint use Spring Integration's reserved bean
 * names for the default error logger, so these definitions stand in for the framework's own
 * logger.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.properties.ConnectorErrorProperties;
import com.jalverex.connector.core.sanitization.SanitizingLoggingHandler;
import com.jalverex.connector.core.service.ErrorMessageHandler;
import com.jalverex.connector.core.service.WorkflowManagementService;

import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.integration.config.ConsumerEndpointFactoryBean;
import org.springframework.messaging.MessageHandler;

@AutoConfiguration
@Import({WorkflowConfig.class})
@EnableConfigurationProperties(ConnectorErrorProperties.class)
public class ErrorConfig {

    // The handler gets the error properties and the workflow management service, so error handling
    // can act on workflows as well as on the message.
    @Bean
    @ServiceActivator(inputChannel = "errorChannel")
    public MessageHandler handleGlobalError(ConnectorErrorProperties errorProperties, WorkflowManagementService workflowManagementService) {
        return new ErrorMessageHandler(errorProperties, workflowManagementService);
    }

    // The bean name "errorChannel" is the channel Spring Integration routes failed messages to by
    // default.
    @Bean("errorChannel")
    PublishSubscribeChannel errorChannel() {
        return new PublishSubscribeChannel();
    }

    @Bean("_org.springframework.integration.errorLogger.handler")
    SanitizingLoggingHandler loggingHandler() {
        return new SanitizingLoggingHandler(Level.ERROR);
    }

    @Bean("_org.springframework.integration.errorLogger")
    ConsumerEndpointFactoryBean consumerEndpointFactoryBean(@Qualifier("_org.springframework.integration.errorLogger.handler")
                                                             SanitizingLoggingHandler loggingHandler){
        ConsumerEndpointFactoryBean consumerEndpointFactoryBean = new ConsumerEndpointFactoryBean();
        // The endpoint subscribes by channel name, which is resolved against the errorChannel bean
        // defined above.
        consumerEndpointFactoryBean.setInputChannelName("errorChannel");
        consumerEndpointFactoryBean.setHandler(loggingHandler);
        return consumerEndpointFactoryBean;
    }
}
