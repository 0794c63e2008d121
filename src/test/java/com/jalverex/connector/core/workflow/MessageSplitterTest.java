package com.jalverex.connector.core.workflow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.connector.core.capability.EnableMessageSplitter;
import com.jalverex.connector.core.customizer.MessageSplitter;
import com.jalverex.spring.cloud.stream.binder.StandInBroker;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

/**
 * A batch workflow whose rows a splitter for binder type solace splits at commas.
 */
@SpringBootTest(classes = {ConnectorApplication.class, MessageSplitterTest.Splitting.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.stream.bindings.input-0.destination=split/in",
        "spring.cloud.stream.bindings.output-0.destination=split/out",
        "spring.cloud.stream.bindings.input-0.consumer.batch-mode=true",
        "spring.cloud.stream.solace.bindings.input-0.consumer.batch-wait-strategy=IMMEDIATE"})
@ExtendWith(OutputCaptureExtension.class)
class MessageSplitterTest {

    @Test
    void eachRowIsSplitIntoSeveralRows() {
        // One row "a,b,c" with header k=v must come out as three rows, in this order.
        StandInBroker.send("split/in", MessageBuilder.withPayload("a,b,c").setHeader("k", "v").build());

        for (String part : List.of("a", "b", "c")) {
            // Nothing subscribes to split/out, so the broker holds the outputs there; null after
            // 10 seconds means a part never arrived.
            Message<?> row = StandInBroker.receive("split/out", Duration.ofSeconds(10));
            assertThat(row).isNotNull();
            assertThat(row.getPayload()).isEqualTo(part);
            assertThat(row.getHeaders()).containsEntry("k", "v");
        }
    }

    @Test
    void startFailsWithoutSplitterForInputBinderType(CapturedOutput output) {
        // Destinations under split/none keep this application apart from the first test's, because
        // the broker state is static for the whole JVM.
        SpringApplicationBuilder app = new SpringApplicationBuilder(ConnectorApplication.class, OtherBinderSplitting.class);

        // The orchestrator logs the cause and exits the half-started application.
        assertThatThrownBy(() -> app.run("--server.port=0",
                "--spring.cloud.stream.bindings.input-0.destination=split/none/in",
                "--spring.cloud.stream.bindings.output-0.destination=split/none/out",
                "--spring.cloud.stream.bindings.input-0.consumer.batch-mode=true",
                "--spring.cloud.stream.solace.bindings.input-0.consumer.batch-wait-strategy=IMMEDIATE").close());
        // The listed types come from the registered splitters, here only other, while the input
        // binder is of type solace.
        assertThat(output).contains(
                "Message splitting is enabled for message pipe 0::MAIN but no MessageSplitter bean is registered "
                        + "for binder type 'solace'; available binder types: [other]");
    }

    @Configuration(proxyBeanMethods = false)
    @EnableMessageSplitter
    static class Splitting {
        @Bean
        MessageSplitter commaSplitter() {
            return splitter("solace");
        }
    }

    @Configuration(proxyBeanMethods = false)
    @EnableMessageSplitter
    static class OtherBinderSplitting {
        @Bean
        MessageSplitter otherSplitter() {
            return splitter("other");
        }
    }

    private static MessageSplitter splitter(String binderType) {
        return new MessageSplitter() {
            @Override
            public String binderType() {
                return binderType;
            }

            @Override
            public SplitBatch split(Object payload, Map<String, Object> headers, MessageHeaders existingHeaders) {
                // The payload must be a String. split drops trailing empty strings, so "a,b,"
                // gives [a, b] and "a,b,c" gives [a, b, c].
                List<Object> parts = Arrays.asList(((String) payload).split(","));
                // Every part gets the same headers map, one reference per part, so both lists have
                // the same size.
                return new SplitBatch(parts, Collections.nCopies(parts.size(), headers));
            }
        };
    }
}
