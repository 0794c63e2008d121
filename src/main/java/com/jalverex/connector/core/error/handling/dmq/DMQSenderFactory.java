/*
 * Sends messages to output channels looked up by bean name in the Spring bean factory. Each name
 * is resolved once and its channel kept in a concurrent cache, so later sends skip the lookup.
 */
package com.jalverex.connector.core.error.handling.dmq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public class DMQSenderFactory {
    public DmqSender dmqSender(ConfigurableListableBeanFactory bf) {
        return new DmqSender(bf);
    }

    public static final class DmqSender {
        private final ConfigurableListableBeanFactory bf;
        private final Map<String, MessageChannel> cache = new ConcurrentHashMap<>();

        public DmqSender(ConfigurableListableBeanFactory bf) {
            this.bf = bf;
        }

        public boolean send(final String bindingName, final Message<?> message) {
            // If resolve throws, computeIfAbsent records nothing and the exception reaches the
            // caller, so the lookup is tried again on the next send.
            final MessageChannel ch = cache.computeIfAbsent(bindingName, this::resolve);
            // The result is the channel's own send result, which is false when the channel
            // declines the message.
            return ch != null && ch.send(message);
        }

        private MessageChannel resolve(final String name) {
            if (!bf.containsBean(name)) {
                // A missing bean is treated as a configuration error, and the message names the
                // property the binding needs.
                throw new IllegalStateException("No MessageChannel bean named '" + name + "'. " + "Declare spring.cloud.stream.bindings." + name + " as an output binding.");
            }
            return bf.getBean(name, MessageChannel.class);
        }
    }
}
