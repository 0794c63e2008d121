/*
 * Runs user-supplied binding interceptors on channels that belong to a stream binding. The binding
 * is found by the channel's bean name through the caching proxy, and channels with no binding pass
 * through untouched. For an input binding, each consumer interceptor's after hook runs in preSend.
 * For an output binding, producer before hooks run in preSend and producer after hooks run in
 * afterSendCompletion. Each interceptor receives the message returned by the previous one, in list
 * order.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;

import java.util.List;

import org.springframework.cloud.stream.binder.Binding;
import org.springframework.integration.support.context.NamedComponent;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

public class BindingChannelInterceptor implements ChannelInterceptor {

    private final BindingStateCachingProxy bindingStateCachingProxy;

    private final List<ConsumerBindingMessageInterceptor> consumerInterceptors;
    private final List<ProducerBindingMessageInterceptor> producerInterceptors;

    public BindingChannelInterceptor(BindingStateCachingProxy bindingStateCachingProxy,
                                     List<ConsumerBindingMessageInterceptor> consumerInterceptors,
                                     List<ProducerBindingMessageInterceptor> producerInterceptors) {
        this.bindingStateCachingProxy = bindingStateCachingProxy;

        this.consumerInterceptors = consumerInterceptors;
        this.producerInterceptors = producerInterceptors;
    }

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        final Binding<?> binding = extractBinding(channel);

        if (binding == null) {
            return message;
        }

        if (binding.isInput()) {
            for (ConsumerBindingMessageInterceptor interceptor : consumerInterceptors) {
                // Interceptors chain, and whatever the last one returns is what is sent. In Spring
                // Messaging, a null returned from preSend stops the send.
                message = interceptor.after(message, binding, channel);
            }
        } else {
            for (ProducerBindingMessageInterceptor interceptor : producerInterceptors) {
                message = interceptor.before(message, binding, channel);
            }
        }

        return message;
    }

    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, @Nullable Exception ex) {
        final Binding<?> binding = extractBinding(channel);

        if (binding == null) {
            return;
        }

        // Only producer bindings have a completion hook. It runs whether or not the send
        // succeeded, with ex holding any failure.
        if (!binding.isInput()) {
            for (ProducerBindingMessageInterceptor interceptor : producerInterceptors) {
                interceptor.after(message, binding, channel, sent, ex);
            }
        }
    }

    @Nullable
    private Binding<?> extractBinding(MessageChannel channel) {
        // Every intercepted channel must implement NamedComponent, or this cast throws. When
        // several bindings share the name, only the first is used.
        final List<Binding<?>> bindingList = bindingStateCachingProxy.queryState(((NamedComponent) channel).getBeanName());

        if (bindingList.isEmpty()) {
            return null;
        }

        return bindingList.get(0);
    }
}
