/*
 * Supplies a message function that looks up the workflow named by a message's workflow ID header
 * and applies that workflow's configured header expressions. The expressions come from the
 * connector properties. The rewrite runs through the layout-aware handler, so both batched and
 * single messages are covered. Messages whose workflow has no expressions pass through untouched.
 */
package com.jalverex.connector.core.function;

import com.jalverex.connector.core.config.MessageLayoutConfig;
import com.jalverex.connector.core.config.MessageTransformConfig;
import com.jalverex.connector.core.headers.ConnectorHeaders;
import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.TransformHeadersProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.service.HeaderTransformation;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.expression.Expression;
import org.springframework.messaging.Message;

@AutoConfiguration
@Import({ MessageLayoutConfig.class, MessageTransformConfig.class })
@EnableConfigurationProperties(ConnectorProperties.class)
public class TransformHeadersFunctions {

    @Bean
    public Function<Message<?>, Message<?>> transformHeaders(ConnectorProperties connectorProperties,
                                                             HeaderTransformation headerTransformation,
                                                             MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler) {
        return msg -> {
            // An ID that is not among the configured workflows yields null here, and the Optional
            // chain below absorbs that.
            WorkflowProperties wfProps = connectorProperties.getWorkflows().get(msg.getHeaders().get(ConnectorHeaders.WORKFLOW_ID, String.class));
            // A missing workflow, a missing header section or a null expression map each fall back
            // to an empty map instead of throwing.
            Map<String, Expression> headerEnrichers = Optional.ofNullable(wfProps)
                .map(WorkflowProperties::getTransformHeaders)
                .map(TransformHeadersProperties::getExpressions)
                .orElse(Collections.emptyMap());

            if (headerEnrichers.isEmpty()) {
                // The same message instance comes back, so no copy is made.
                return msg;
            }

            return mutableMessageLayoutAwareHandler.mutate(msg, (payload, headerAccessor) -> {
                // The expressions write straight into the mutable accessor. For a batched message,
                // that accessor belongs to one batch entry at a time.
                headerTransformation.doSpelTranform(headerAccessor, payload, headerEnrichers);
                // Returning the same payload reference means a single message is rebuilt only when
                // its headers first had to be made mutable.
                return payload;
            });
        };
    }
}
