/*
 * Exposes one DefaultMutableMessageHandler bean, which ChannelInterceptorConfig and
 * MessageLayoutConfig receive by injection.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.message.DefaultMutableMessageHandler;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class DefaultMutableMessageAutoConfiguration {
    @Bean
    public DefaultMutableMessageHandler defaultMutableMessageHandler() {
        return new DefaultMutableMessageHandler();
    }
}
