/*
 * Defines the factories for the legacy header and payload transform handlers. Unlike the
 * auto-configurations beside it, this is a plain @Configuration. When it is loaded, its two
 * factory beans stop requiresTransformEnabledValidation from being registered.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.workflow.LegacyHeadersTransformMessageHandler;
import com.jalverex.connector.core.workflow.LegacyPayloadTransformMessageHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Bean methods are not proxied, which is fine here because neither method calls the other.
 */
@Configuration(proxyBeanMethods = false)
public final class LegacyMessageTransformConfiguration {
    @Bean
    LegacyHeadersTransformMessageHandler.Factory legacyHeadersTransformMessageHandlerFactory() {
        return new LegacyHeadersTransformMessageHandler.Factory();
    }

    @Bean
    LegacyPayloadTransformMessageHandler.Factory legacyPayloadTransformMessageHandlerFactory() {
        return new LegacyPayloadTransformMessageHandler.Factory();
    }
}
