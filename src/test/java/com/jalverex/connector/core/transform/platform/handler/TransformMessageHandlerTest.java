/*
 * Unit tests for TransformMessageHandler, built through its Factory with an empty mapper registry
 * and empty lists and maps for everything else. For each test the handler helper enables a fresh
 * TransformProperties, adds one expression per string, and creates the handler. The test then
 * calls transform with headers and a payload, and the expressions read from source and write to
 * target. The cases cover changes to payload and headers, parsing and writing JSON, an evaluation
 * failure reaching the caller, and the caller's own maps staying unchanged.
 */
package com.jalverex.connector.core.transform.platform.handler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.connector.core.transform.platform.properties.TransformProperties;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.expression.spel.SpelEvaluationException;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.util.MimeTypeUtils;

class TransformMessageHandlerTest {
    private final TransformMessageHandler.Factory factory = new TransformMessageHandler.Factory(
            new MimeTypeObjectMapperRegistry(List.of()), List.of(), List.of());

    /**
     * Enables the properties, appends one ExpressionProperties per string in argument order, and
     * builds the handler with empty maps for the factory's last three arguments.
     */
    private TransformMessageHandler handler(TransformProperties properties, String... expressions) {
        properties.setEnabled(true);
        for (String expression : expressions) {
            final var expressionProperties = new TransformProperties.ExpressionProperties();
            expressionProperties.setTransform(expression);
            properties.getExpressions().add(expressionProperties);
        }
        return factory.create(properties, Map.of(), Map.of(), Map.of());
    }

    @Test
    void expressionsChangePayloadAndHeader() {
        // The payload is a Map, so source.payload['order'] indexes it and yields "o-1"; the value
        // v of header h is copied to the new key k.
        final Message<Object> result = handler(new TransformProperties(),
                "target.payload = source.payload['order']", "target.headers['k'] = source.headers['h']")
                .transform(new MessageHeaders(Map.of("h", "v")), Map.of("order", "o-1"));

        assertThat(result.getPayload()).isEqualTo("o-1");
        assertThat(result.getHeaders()).containsEntry("k", "v");
    }

    @Test
    void jsonSourceIsParsedAndJsonTargetWritten() {
        final TransformProperties properties = new TransformProperties();
        // With JSON content types on both sides, the bytes {"a":1} are parsed into a structure the
        // expression can index, and the map it builds is written back as the bytes {"b":1}.
        properties.getSourcePayload().setContentType(MimeTypeUtils.APPLICATION_JSON);
        properties.getTargetPayload().setContentType(MimeTypeUtils.APPLICATION_JSON);

        final Message<Object> result = handler(properties, "target.payload = {'b': source.payload['a']}")
                .transform(new MessageHeaders(Map.of()), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));

        assertThat(new String((byte[]) result.getPayload(), StandardCharsets.UTF_8)).isEqualTo("{\"b\":1}");
    }

    @Test
    void failingExpressionReachesCaller() {
        // source.headers['missing'] is null, so reading .name from it raises a
        // SpelEvaluationException, which transform lets through to the caller.
        final TransformMessageHandler handler = handler(new TransformProperties(),
                "target.payload = source.headers['missing'].name");

        assertThatThrownBy(() -> handler.transform(new MessageHeaders(Map.of()), "p"))
                .isInstanceOf(SpelEvaluationException.class);
    }

    @Test
    void incomingMessageIsUnchanged() {
        // Mutable maps make it possible for a write to pass through into the caller's objects, and
        // the assertions would catch such a write.
        final Map<String, Object> order = new HashMap<>(Map.of("id", 1));
        final Map<String, Object> payload = new HashMap<>(Map.of("order", order));
        final MessageHeaders headers = new MessageHeaders(Map.of("h", "v"));

        // Both expressions write into target: one changes the nested id to 2, the other changes
        // header h. The caller's payload still holds id 1 and its headers still hold h = v, so
        // target starts from a copy that reaches down into the nested order map.
        final Message<Object> result = handler(new TransformProperties(),
                "target.payload['order']['id'] = 2", "target.headers['h'] = 'changed'").transform(headers, payload);

        assertThat(result.getPayload()).isEqualTo(Map.of("order", Map.of("id", 2)));
        assertThat(payload).isEqualTo(Map.of("order", Map.of("id", 1)));
        assertThat(headers).containsEntry("h", "v");
    }
}
