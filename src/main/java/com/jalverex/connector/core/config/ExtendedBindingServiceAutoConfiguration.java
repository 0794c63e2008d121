/*
 * Supplies the binding-state caching proxy and provides the bindings actuator endpoint as
 * ExtendedBindingsEndpoint. @EnableConfigurationProperties binds ConnectorProperties as a bean,
 * which the other configurations in this package inject.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.endpoint.ExtendedBindingsEndpoint;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.BindingStateCachingProxy;
import com.jalverex.connector.core.service.LifecycleResolver;

import java.util.List;

import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.actuate.endpoint.SanitizingFunction;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binding.BindingsLifecycleController;
import org.springframework.cloud.stream.endpoint.BindingsEndpoint;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@EnableConfigurationProperties(ConnectorProperties.class)
final class ExtendedBindingServiceAutoConfiguration {
    @Bean
    BindingStateCachingProxy bindingStateCachingProxy() {
        return new BindingStateCachingProxy();
    }

    /**
     * No endpoint is named here, so the condition takes the endpoint type from the method's return
     * type. This bean is therefore created only when the bindings endpoint is enabled and exposed.
     */
    @ConditionalOnAvailableEndpoint
    @Bean
    BindingsEndpoint bindingsEndpoint(ConnectorProperties connectorProperties,
                                      BindingsLifecycleController bindingsLifecycleController,
                                      LifecycleResolver lifecycleResolver,
                                      List<SanitizingFunction> sanitizingFunctions) {
        // The return type is declared as BindingsEndpoint so the extended subclass is found
        // wherever a BindingsEndpoint is expected. Every SanitizingFunction bean in the context is
        // passed in.
        return new ExtendedBindingsEndpoint(
                connectorProperties,
                bindingsLifecycleController,
                lifecycleResolver,
                sanitizingFunctions
        );
    }
}
