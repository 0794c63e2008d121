package com.jalverex.connector.core.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.connector.core.capability.EnableLegacyMessageTransform;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.spring.cloud.stream.binder.StandInBroker;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

/**
 * A workflow without transforms whose solace bindings also carry this application's interceptors.
 */
@SpringBootTest(classes = {ConnectorApplication.class, BindingInterceptorsTest.Interceptors.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.stream.bindings.input-0.destination=icpt/in",
        "spring.cloud.stream.bindings.output-0.destination=icpt/out",
        "solace.connector.workflows.0.transform.enabled=false"})
class BindingInterceptorsTest {
    /** What this application's consumer interceptor received. */
    private static final BlockingQueue<Message<?>> CONSUMED = new LinkedBlockingQueue<>();
    /** What this application's producer interceptor saw sent, after every producer interceptor ran. */
    private static final BlockingQueue<Message<?>> SENT = new LinkedBlockingQueue<>();

    // The queues are static and outlive each test, so they are emptied first to keep one test from
    // polling the other's messages.
    @BeforeEach
    void forget() {
        CONSUMED.clear();
        SENT.clear();
    }

    @Test
    void sdtPayloadIsMapInPipeAndSdtAgainOnOutput() throws Exception {
        // Builds the SDT stream [1, "two"] and nests it under "st" in an SDT map that also holds
        // "s" -> "t".
        SDTStream stream = JCSMPFactory.onlyInstance().createStream();
        stream.writeInteger(1);
        stream.writeString("two");
        SDTMap map = JCSMPFactory.onlyInstance().createMap();
        map.putString("s", "t");
        map.putStream("st", stream);
        // The message is sent with the raw SDT map as its payload, as a broker message would carry
        // it.
        StandInBroker.send("icpt/in", MessageBuilder.withPayload(map).build());

        // The wait is up to 10 s. The poll below waits zero seconds, relying on the consumer
        // interceptor having run before the message could reach the output.
        Message<?> out = StandInBroker.receive("icpt/out", Duration.ofSeconds(10));
        // Inside the pipeline the SDT map is a plain Map and the nested stream a List: {"s": "t",
        // "st": [1, "two"]}.
        assertThat(CONSUMED.poll(0, TimeUnit.SECONDS).getPayload()).isEqualTo(Map.of("s", "t", "st", List.of(1, "two")));
        assertThat(out).isNotNull();
        // On the way out the payload is SDT again, and reading the stream returns its values in
        // the order they were written.
        SDTMap outMap = (SDTMap) out.getPayload();
        assertThat(outMap.get("s")).isEqualTo("t");
        SDTStream outStream = (SDTStream) outMap.get("st");
        assertThat(outStream.read()).isEqualTo(1);
        assertThat(outStream.read()).isEqualTo("two");
    }

    @Test
    void applicationInterceptorsApplyAndInternalHeadersAreCleaned() throws Exception {
        StandInBroker.send("icpt/in", MessageBuilder.withPayload("hello").setHeader("user", "u1").build());

        Message<?> out = StandInBroker.receive("icpt/out", Duration.ofSeconds(10));
        assertThat(out).isNotNull();
        // The "user" header passes through unchanged, and the consumed-by header added by this
        // application's consumer interceptor reaches the broker. The internal
        // source-message-context header has been removed by then.
        assertThat(out.getHeaders()).containsEntry("user", "u1").containsEntry("consumed-by", "app")
                .doesNotContainKey("solace_connector_sourceMessageContext");
        Message<?> sent = SENT.poll(10, TimeUnit.SECONDS);
        assertThat(sent).isNotNull();
        // The ID, TIMESTAMP, source-context and acknowledgment-callback headers are already gone
        // from what the producer interceptor records, so they are stripped before this
        // application's interceptor runs.
        assertThat(sent.getHeaders()).containsEntry("consumed-by", "app").doesNotContainKeys(MessageHeaders.ID,
                MessageHeaders.TIMESTAMP, "solace_connector_sourceMessageContext",
                IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK);
    }

    // The extra configuration added to the test context beside ConnectorApplication. Its bean
    // methods do not call each other, so they need no proxying.
    @Configuration(proxyBeanMethods = false)
    @EnableLegacyMessageTransform
    static class Interceptors {
        @Bean
        ConsumerBindingMessageInterceptorFactory recordingConsumerInterceptors() {
            return new ConsumerBindingMessageInterceptorFactory() {
                @Override
                public ConsumerBindingMessageInterceptor createIfNecessary(String binderType, ConsumerProperties properties) {
                    // Returns null for any binder type other than solace, which gives that binding
                    // no interceptor from this factory.
                    return !binderType.equals("solace") ? null : new ConsumerBindingMessageInterceptor() {
                        @Override
                        public Message<?> after(Message<?> message) {
                            CONSUMED.add(message);
                            // Returns a copy carrying the extra header; the returned message is
                            // the one that continues into the workflow.
                            return MessageBuilder.fromMessage(message).setHeader("consumed-by", "app").build();
                        }
                    };
                }

                @Override
                public int getOrder() {
                    return 0;
                }
            };
        }

        @Bean
        ProducerBindingMessageInterceptorFactory recordingProducerInterceptors() {
            return new ProducerBindingMessageInterceptorFactory() {
                @Override
                public ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties properties) {
                    // Gives solace producer bindings an interceptor and other binder types none,
                    // in the same way as the consumer factory.
                    return !binderType.equals("solace") ? null : new ProducerBindingMessageInterceptor() {
                        @Override
                        public void after(Message<?> message, boolean sent, Exception ex) {
                            // Records every message whatever the sent flag or exception, because
                            // the test checks only headers.
                            SENT.add(message);
                        }
                    };
                }

                @Override
                public int getOrder() {
                    return 0;
                }
            };
        }
    }
}
