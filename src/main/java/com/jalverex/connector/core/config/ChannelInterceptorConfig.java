/*
 * Registers one channel interceptor that applies to every Spring Integration channel. It is a
 * BindingChannelInterceptor built from the binding-state cache, the consumer interceptor beans and
 * a producer interceptor list. The producer list is extended with three built-in producer
 * interceptors before it is handed over. WorkflowConfig and MessageLayoutConfig are imported so
 * the workflow context and the layout-aware message handler can be injected.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.BatchedHeaderMappingProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.CommonCleaningProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.MessageLockingProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.message.DefaultMutableMessageHandler;
import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.service.BindingChannelInterceptor;
import com.jalverex.connector.core.service.BindingStateCachingProxy;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.integration.config.GlobalChannelInterceptor;
import org.springframework.messaging.support.ChannelInterceptor;

@AutoConfiguration
@Import({WorkflowConfig.class, MessageLayoutConfig.class})
public class ChannelInterceptorConfig {

    // The pattern "*" matches every channel name, so this interceptor is attached globally rather
    // than to chosen bindings.
    @Bean
    @GlobalChannelInterceptor(patterns = "*")
    public ChannelInterceptor handleBindingMessageInterceptors(BindingStateCachingProxy bindingStateCachingProxy,
                                                               List<ConsumerBindingMessageInterceptor> consumerInterceptors,
                                                               List<ProducerBindingMessageInterceptor> producerInterceptors,
                                                               WorkflowContext workflowContext,
                                                               DefaultMutableMessageHandler defaultMutableMessageHandler,
                                                               MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler) {
        //---------------------- INSTANTIATE PRODUCER INTERCEPTORS ----------------------//
        producerInterceptors = new ArrayList<>(producerInterceptors); //Needs to be mutable. Prevents an UnsupportedOperationException.
        // The three built-ins are added after all injected producer interceptor beans and keep
        // this order: batched header mapping, then common cleaning, then message locking.
        producerInterceptors.add(new BatchedHeaderMappingProducerBindingMessageInterceptor(workflowContext, mutableMessageLayoutAwareHandler));
        producerInterceptors.add(new CommonCleaningProducerBindingMessageInterceptor(defaultMutableMessageHandler));
        // Message locking goes last, so it sits after both header mapping and cleaning in the list
        // that is passed on.
        producerInterceptors.add(new MessageLockingProducerBindingMessageInterceptor(mutableMessageLayoutAwareHandler));
        //---------------------------- CREATE CHANNEL MANAGER ---------------------------//
        return new BindingChannelInterceptor(bindingStateCachingProxy, consumerInterceptors, Collections.unmodifiableList(producerInterceptors));
    }
}
