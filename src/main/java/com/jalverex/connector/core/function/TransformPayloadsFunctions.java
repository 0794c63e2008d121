/*
 * Supplies a message function that rewrites payloads with the expression list configured for the
 * message's workflow, which is found through its workflow ID header. If the workflow, its payload
 * section or its list is missing, the message comes back unchanged. Otherwise it goes through the
 * layout-aware handler, so each entry of a batched message is transformed with that entry's own
 * headers.
 */
package com.jalverex.connector.core.function;

import com.jalverex.connector.core.config.MessageLayoutConfig;
import com.jalverex.connector.core.config.MessageTransformConfig;
import com.jalverex.connector.core.headers.ConnectorHeaders;
import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.TransformPayloadsProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.service.PayloadTransformation;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.messaging.Message;

@AutoConfiguration
@Import({ MessageLayoutConfig.class, MessageTransformConfig.class })
@EnableConfigurationProperties(ConnectorProperties.class)
public class TransformPayloadsFunctions {
    @Bean
    public Function<Message<?>, Message<?>> transformPayloads(ConnectorProperties connectorProperties,
                                                              PayloadTransformation payloadTransformation,
                                                              MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler) {
        return msg -> {
            WorkflowProperties wfProps = connectorProperties.getWorkflows().get(msg.getHeaders().get(ConnectorHeaders.WORKFLOW_ID, String.class));
            // A missing workflow, a missing transform-payloads section or a null list all collapse
            // to an empty list.
            List<TransformPayloadsProperties.PayloadTransformExpression> payloadTransformExpressions = Optional.ofNullable(wfProps)
                .map(WorkflowProperties::getTransformPayloads)
                .map(TransformPayloadsProperties::getExpressions)
                .orElse(Collections.emptyList());

            if (payloadTransformExpressions.isEmpty()) {
                // The message is returned as is, and nothing is copied.
                return msg;
            }

            // Whatever doSpelTranform returns becomes the new payload, and a null return fails the
            // handler's not-null assertion. Returning the identical payload object keeps the
            // original message when its headers were already mutable. Unlike the header function,
            // this passes the headers as MessageHeaders rather than handing over the accessor.
            return
                mutableMessageLayoutAwareHandler.mutate(msg,
                    (payload, headerAccessor) -> payloadTransformation.doSpelTranform(payload,
                        headerAccessor.getMessageHeaders(),
                        payloadTransformExpressions));
        };
    }
}
