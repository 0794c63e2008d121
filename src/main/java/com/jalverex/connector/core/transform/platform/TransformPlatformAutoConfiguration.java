/*
 * Registers two beans of the transform platform, each only when the application defines no bean of
 * that type. The first is a registry of object mappers built from the Jackson modules of every
 * module provider bean. The second is the factory of transform message handlers, which takes that
 * registry and all accessor provider beans.
 */
package com.jalverex.connector.core.transform.platform;

import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformIndexAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformPropertyAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;
import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * Provides the transform platform, extended by the accessor and Jackson module provider beans.
 */
@AutoConfiguration
final class TransformPlatformAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry(
            ObjectProvider<TargetMessageJacksonModuleProvider> moduleProviders) {
        // orderedStream follows @Order and Ordered, so modules arrive in that order, and the list
        // is empty when there are no provider beans.
        return new MimeTypeObjectMapperRegistry(
                moduleProviders.orderedStream().map(TargetMessageJacksonModuleProvider::getModule).toList());
    }

    @Bean
    @ConditionalOnMissingBean
    TransformMessageHandler.Factory transformMessageHandlerFactory(
            MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry,
            ObjectProvider<ConnectorTransformPropertyAccessorProvider> propertyAccessorProviders,
            ObjectProvider<ConnectorTransformIndexAccessorProvider> indexAccessorProviders) {
        // Both accessor lists keep bean order and are empty when no such bean exists; the registry
        // is the bean above or the application's own.
        return new TransformMessageHandler.Factory(mimeTypeObjectMapperRegistry,
                propertyAccessorProviders.orderedStream().toList(), indexAccessorProviders.orderedStream().toList());
    }
}
