/*
 * Builds the MutableMessageLayoutAwareHandler on top of the default mutable handler, the workflow
 * context and all BatchedMessageContextProvider beans. It also registers a Solace batched-context
 * provider and a BatchedHeaderMappingProducerBindingMessageInterceptor bean that depends on that
 * handler. WorkflowConfig is imported so that WorkflowContext is available.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.BatchedHeaderMappingProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.BatchedMessageContextProvider;
import com.jalverex.connector.core.customizer.SolaceBatchedMessageContextProvider;
import com.jalverex.connector.core.message.DefaultMutableMessageHandler;
import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.Set;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@Import(WorkflowConfig.class)
public class MessageLayoutConfig {

    /**
     * The providers arrive as a Set, so the handler is given no list order to rely on.
     */
    @Bean
    public MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler(DefaultMutableMessageHandler defaultMutableMessageHandler,
                                                                             WorkflowContext workflowContext,
                                                                             Set<BatchedMessageContextProvider> batchedMessageContextProviders) {
        return new MutableMessageLayoutAwareHandler(defaultMutableMessageHandler, workflowContext, batchedMessageContextProviders);
    }

    @Bean
    public SolaceBatchedMessageContextProvider solaceBatchedMessageContextProvider() {
        return new SolaceBatchedMessageContextProvider();
    }

    /**
     * This bean is a separate instance from the interceptor that ChannelInterceptorConfig
     * constructs directly with new, although both take the same two dependencies.
     */
    @Bean
    public BatchedHeaderMappingProducerBindingMessageInterceptor batchedHeaderMappingProducerBindingMessageInterceptor(WorkflowContext workflowContext,
                                                                                                                      MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler) {
        return new BatchedHeaderMappingProducerBindingMessageInterceptor(workflowContext, mutableMessageLayoutAwareHandler);
    }
}
