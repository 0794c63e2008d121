/*
 * Exposes a MessageSplitterHandler factory bean built from the context's MessageSplitter beans.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.MessageSplitter;
import com.jalverex.connector.core.workflow.MessageSplitterHandler;

import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Bean methods are not proxied, so calling one directly builds a new object instead of returning
 * the container's bean.
 */
@Configuration(proxyBeanMethods = false)
public final class MessageSplitterConfiguration {

  @Bean
  MessageSplitterHandler.Factory messageSplitterHandlerFactory(Set<MessageSplitter> messageSplitters) {
    return new MessageSplitterHandler.Factory(messageSplitters);
  }

}
