/*
 * Builds the mapPayloads function, which rewrites a message's payload with the first registered
 * BinderAwarePayloadMapper whose supports check accepts the workflow's input and output binder
 * types. The workflow is found through the solace_connector_workflowId header, which must be
 * present. The chosen mapper's mapping result is passed with the current headers to
 * postProcessMapping, and that outcome becomes the new payload through the layout-aware handler.
 * With no matching mapper the message is returned unchanged.
 */
package com.jalverex.connector.core.function;

import com.jalverex.connector.core.config.MessageLayoutConfig;
import com.jalverex.connector.core.config.WorkflowConfig;
import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.util.Assert;

/**
 * Configuration for processing the payloads after binder-specific inbound handler deserializing payloads.
 * The first {@link BinderAwarePayloadMapper} supporting the workflow's input and output binder types
 * maps the payload.
 */
@Deprecated
@AutoConfiguration
@Import({
  WorkflowConfig.class,
  MessageLayoutConfig.class
})
public class MapPayloadsFunctions {
  public static final String FUNCTION_NAME = "mapPayloads";

  @Bean
  public Function<Message<?>, Message<?>> mapPayloads(WorkflowContext workflowContext, List<BinderAwarePayloadMapper> binderAwarePayloadMappers, MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler) {
    return msg -> {
      // Get the workflow ID by injected header
      String workflowId = msg.getHeaders().get("solace_connector_workflowId", String.class);
      Assert.notNull(workflowId, "Workflow ID must not be null");
      Set<String> inputBinderTypes = workflowContext.getInputBinderTypesForWorkflow(workflowId);
      Set<String> outputBinderTypes = workflowContext.getOutputBinderTypesForWorkflow(workflowId);

      // Mappers are tried in the injected list's order, so when several accept the same binder
      // types only the first one is ever used.
      BinderAwarePayloadMapper binderAwarePayloadMapper = binderAwarePayloadMappers.stream()
          .filter(mapper -> mapper.supports(inputBinderTypes, outputBinderTypes))
          .findFirst().orElse(null);

      if (binderAwarePayloadMapper == null) {
        return msg;
      }

      // mapping runs before postProcessMapping, which receives the mapped payload and the headers
      // of the message being mutated.
      return mutableMessageLayoutAwareHandler.mutate(msg, (payload, messageHeaderAccessor) -> binderAwarePayloadMapper.postProcessMapping(binderAwarePayloadMapper.mapping(payload), messageHeaderAccessor.getMessageHeaders()));
    };
  }

  /**
   * The handler to process the payload after binder-specific inbound handler deserializing payload
   */
  @Deprecated
  public interface BinderAwarePayloadMapper {

    boolean supports(Set<String> inputBinderTypes, Set<String> outputBinderTypes);

    Object mapping(Object deserializedInPayload);

    /**
     * The default keeps the mapped payload untouched, so implementations need override this only
     * when headers affect the result.
     */
    default Object postProcessMapping(Object mappedPayload, MessageHeaders messageHeaders) {
      return mappedPayload;
    }
  }
}
