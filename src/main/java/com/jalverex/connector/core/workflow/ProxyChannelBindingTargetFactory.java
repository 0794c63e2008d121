/*
 * Swaps Spring Cloud Stream's stock factory for input binding channels with one that also
 * registers a proxy channel bean for each input binding. createInput registers an
 * InputProxyMessageChannel under the binding's name and then returns the channel built by the
 * parent class, so the proxy and the bound channel are distinct objects. The nested post-processor
 * removes the stock factory's bean definition before any beans are created, which leaves this
 * subclass to fill that role. It stops startup instead of guessing when the stock definition is
 * missing or duplicated, or when the bean factory cannot remove definitions.
 */
package com.jalverex.connector.core.workflow;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.cloud.stream.binding.MessageChannelConfigurer;
import org.springframework.cloud.stream.binding.SubscribableChannelBindingTargetFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.messaging.SubscribableChannel;

/**
 * A {@link SubscribableChannelBindingTargetFactory} that, for each input {@link SubscribableChannel},
 * also registers an {@link InputProxyMessageChannel} bean under the binding's name.
 */
final class ProxyChannelBindingTargetFactory extends SubscribableChannelBindingTargetFactory {

    private final GenericApplicationContext context;

    ProxyChannelBindingTargetFactory(
            MessageChannelConfigurer messageChannelConfigurer,
            GenericApplicationContext context) {
        super(messageChannelConfigurer);
        this.context = context;
    }

    @Override
    public SubscribableChannel createInput(String name) {
        var channel = new InputProxyMessageChannel();
        channel.setComponentName(name);
        // The supplier always returns the one instance built above, so the bean under the
        // binding's name is this proxy and not the channel returned below.
        context.registerBean(name, InputProxyMessageChannel.class, () -> channel);

        return super.createInput(name);
    }

    /**
     * Deregister Spring's default {@link SubscribableChannelBindingTargetFactory} bean.
     */
    static final class RemoveSpringDefaultBeanFactoryPostProcessor implements BeanFactoryPostProcessor {

        private static final Logger LOGGER = LoggerFactory.getLogger(RemoveSpringDefaultBeanFactoryPostProcessor.class);

        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
            if (beanFactory instanceof BeanDefinitionRegistry registry) {
                // Skips non-singletons and avoids initializing factory beans just to learn their
                // types.
                String[] beanNames = beanFactory.getBeanNamesForType(
                        SubscribableChannelBindingTargetFactory.class,
                        false, // includeNonSingletons
                        false); // allowEagerInit

                List<String> exactMatches = Arrays.stream(beanNames)
                        .filter(beanName -> {
                            // A type that cannot be resolved without eager init stops startup
                            // rather than being skipped silently.
                            Class<?> beanType = beanFactory.getType(beanName, false);
                            if (beanType == null) {
                                throw new IllegalStateException("Cannot determine type for bean '%s'".formatted(beanName));
                            }
                            // Exact class equality excludes subclasses, including this factory, so
                            // only the stock bean is ever matched.
                            return beanType.equals(SubscribableChannelBindingTargetFactory.class);
                        })
                        .toList();

                if (exactMatches.isEmpty()) {
                    throw new IllegalStateException("Cannot find default %s bean definition to remove. Found beans: %s".formatted(
                            SubscribableChannelBindingTargetFactory.class.getSimpleName(),
                            String.join(", ", beanNames)));
                } else if (exactMatches.size() > 1) {
                    throw new IllegalStateException("Expected exactly one default %s bean definition, but found %d: %s".formatted(
                            SubscribableChannelBindingTargetFactory.class.getSimpleName(),
                            exactMatches.size(),
                            String.join(", ", exactMatches)));
                }

                String beanName = exactMatches.get(0);
                LOGGER.debug("Removing default {} bean definition: {}",
                        SubscribableChannelBindingTargetFactory.class.getSimpleName(),
                        beanName);
                // Removing the definition before instantiation keeps the stock factory from ever
                // being created alongside this one.
                registry.removeBeanDefinition(beanName);
            } else {
                throw new IllegalStateException("Cannot remove bean definitions: BeanFactory is not a %s"
                        .formatted(BeanDefinitionRegistry.class.getSimpleName()));
            }
        }
    }
}
