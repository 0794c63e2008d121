package com.jalverex.connector.core.function;

import com.jalverex.connector.core.config.MessageLayoutConfig;
import com.jalverex.connector.core.config.WorkflowConfig;
import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.util.Assert;

/**
 * Configuration for processing the headers after binder-specific inbound handler deserializing headers.
 * The first {@link BinderAwareHeaderMapper} supporting the workflow's input and output binder types
 * provides the headers copied onto the message.
 */
@Deprecated
@AutoConfiguration
@Import({
  WorkflowConfig.class,
  MessageLayoutConfig.class
})
public class MapHeadersFunctions {
  public static final String FUNCTION_NAME = "mapHeaders";

  @Bean
  public Function<Message<?>, Message<?>> mapHeaders(WorkflowContext workflowContext, List<BinderAwareHeaderMapper> binderAwareHeaderMappers, MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler) {
    return msg -> {
      // Get the workflow ID by injected header
      String workflowId = msg.getHeaders().get("solace_connector_workflowId", String.class);
      // The workflow ID header must already be injected. Without it, this fails with
      // IllegalArgumentException before any lookup.
      Assert.notNull(workflowId, "Workflow ID must not be null");
      Set<String> inputBinderTypes = workflowContext.getInputBinderTypesForWorkflow(workflowId);
      Set<String> outputBinderTypes = workflowContext.getOutputBinderTypesForWorkflow(workflowId);

      // The list order decides which mapper is used when several support the same binder types.
      // Only the first match is applied.
      BinderAwareHeaderMapper binderAwareHeaderMapper = binderAwareHeaderMappers.stream()
          .filter(mapper -> mapper.supports(inputBinderTypes, outputBinderTypes))
          .findFirst().orElse(null);

      // When no mapper supports this combination of binder types, the message passes through
      // unchanged.
      if (binderAwareHeaderMapper == null) {
        return msg;
      }

      return mutableMessageLayoutAwareHandler.mutate(msg, (payload, messageHeaderAccessor) -> {
        // Mapped headers are written over the existing ones, replacing keys with the same name.
        // Headers the mapper does not return are kept.
        messageHeaderAccessor.copyHeaders(binderAwareHeaderMapper.mapping(messageHeaderAccessor.getMessageHeaders()));
        return payload;
      });
    };
  }

  /**
   * The handler to process the headers after binder-specific inbound handler deserializing headers
   */
  @Deprecated
  public interface BinderAwareHeaderMapper {

    /**
     * Receives the full sets of input and output binder types for the workflow, not the type of a
     * single binding.
     */
    boolean supports(Set<String> inputBinderTypes, Set<String> outputBinderTypes);

    /**
     * @param deserializedInMessage message with headers already deserialized by binder-specific classes
     * @return headers used to build resulting message
     */
    Map<String, ?> mapping(MessageHeaders deserializedInMessage);
  }
}
