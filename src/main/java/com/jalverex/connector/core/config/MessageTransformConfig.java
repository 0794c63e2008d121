/*
 * Registers the header and payload transformation beans, a validation bean that sees the function
 * properties and the legacy auto mapper beans, and a legacy consumer interceptor. The interceptor
 * is created only when at least one LegacyMessageMapperAdapter bean exists. The interceptor
 * combines the connector properties, the layout-aware message handler, the workflow context and
 * every legacy mapper adapter.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.LegacyConsumerMessageMapperConsumerInterceptor;
import com.jalverex.connector.core.customizer.LegacyMessageMapperAdapter;
import com.jalverex.connector.core.function.MapHeadersFunctions;
import com.jalverex.connector.core.function.MapPayloadsFunctions;
import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.HeaderTransformation;
import com.jalverex.connector.core.service.PayloadTransformation;
import com.jalverex.connector.core.service.WorkflowContext;
import com.jalverex.connector.core.validation.NoAutoMapperBeansWithTransformConfigurationValidation;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.cloud.function.context.FunctionProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@AutoConfiguration
public class MessageTransformConfig {
    @Bean
    public HeaderTransformation headerTransformation() {
        return new HeaderTransformation();
    }

    @Bean
    public PayloadTransformation payloadTransformation() {
        return new PayloadTransformation();
    }

    /**
     * The validation receives FunctionProperties together with all legacy auto header mappers and
     * payload mappers, so it can compare the function setup against those mappers.
     */
    @Bean
    public NoAutoMapperBeansWithTransformConfigurationValidation noAutoMapperBeansWithTransformConfigurationValidation(FunctionProperties functionProperties,
                                                                                                                       List<MapHeadersFunctions.BinderAwareHeaderMapper> legacyAutoHeaderMappers,
                                                                                                                       List<MapPayloadsFunctions.BinderAwarePayloadMapper> legacyAutoPayloadMappers) {
        return new NoAutoMapperBeansWithTransformConfigurationValidation(functionProperties, legacyAutoHeaderMappers, legacyAutoPayloadMappers);
    }

    /**
     * HIGHEST_PRECEDENCE sorts this bean ahead of other beans of the same type when Spring injects
     * them as an ordered list.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @ConditionalOnBean(LegacyMessageMapperAdapter.class)
    public LegacyConsumerMessageMapperConsumerInterceptor legacyConsumerMessageMapperConsumerInterceptor(ConnectorProperties connectorProperties,
                                                                                                         MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler,
                                                                                                         WorkflowContext workflowContext,
                                                                                                         List<LegacyMessageMapperAdapter> legacyMappers) {
        return new LegacyConsumerMessageMapperConsumerInterceptor(connectorProperties, mutableMessageLayoutAwareHandler, workflowContext, legacyMappers);
    }
}
