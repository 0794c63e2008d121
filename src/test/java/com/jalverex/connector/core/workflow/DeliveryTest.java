/*
 * Checks how the connector settles consumed messages against the outcome of their publishes, using
 * six workflows on StandInBroker destinations. A test holds an output destination so that
 * publishes stay in flight, then uses settle to wait for exactly one in-flight publish and confirm
 * or fail it. The solace.connector.publish.ack counter and the input's rejected list show the
 * outcome. The defaults give every workflow a transform, back-off from 50 to 100 and two attempts,
 * which the retry of workflows 5 and 6 uses. One test builds a dead-message handler by hand around
 * a channel that refuses every message.
 */
package com.jalverex.connector.core.workflow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.connector.core.error.handling.dmq.DMQMessageHandlerFactory;
import com.jalverex.connector.core.error.handling.dmq.DMQRoutingFactory;
import com.jalverex.connector.core.error.handling.dmq.DMQSenderFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.spring.cloud.stream.binder.StandInBroker;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Publish acknowledgment, publish mode, back-pressure, retry and dead-message queue, one workflow
 * each, from destination {@code dlv-<w>-in} to {@code dlv-<w>-out} on the stand-in broker. Publishes to a held
 * destination stay in flight until the test settles them; a settle fails while the destination
 * refuses messages.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = ConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "solace.connector.workflows.0.enabled=false",
        "solace.connector.default.workflow.transform.enabled=true",
        "solace.connector.default.workflow.retry.back-off-initial-interval=50",
        "solace.connector.default.workflow.retry.back-off-max-interval=100",
        "solace.connector.default.workflow.retry.max-attempts=2",
        // async: publish-async (default), no retry, no dead-message queue
        "solace.connector.workflows.1.enabled=true", "solace.connector.workflows.1.name=async",
        // sync: waits for the publish acknowledgment up to 200 ms
        "solace.connector.workflows.2.enabled=true", "solace.connector.workflows.2.name=sync",
        "solace.connector.workflows.2.acknowledgment.publish-async=false",
        "solace.connector.workflows.2.acknowledgment.publish-timeout=200",
        // fallback: publish-async, but the transacted consumer acknowledges by itself
        "solace.connector.workflows.3.enabled=true", "solace.connector.workflows.3.name=fallback",
        "spring.cloud.stream.solace.bindings.dlv-fallback-in.consumer.transacted=true",
        // pressure: at most two publishes outstanding
        "solace.connector.workflows.4.enabled=true", "solace.connector.workflows.4.name=pressure",
        "solace.connector.workflows.4.acknowledgment.back-pressure-threshold=2",
        // rsync, rasync: retry and dead-message queue, sync and async; a message with header "bad" fails its transform
        "solace.connector.workflows.5.enabled=true", "solace.connector.workflows.5.name=rsync",
        "solace.connector.workflows.5.acknowledgment.publish-async=false",
        "solace.connector.workflows.6.enabled=true", "solace.connector.workflows.6.name=rasync",
        "solace.connector.workflows.5.retry.enabled=true", "solace.connector.workflows.6.retry.enabled=true",
        "solace.connector.workflows.5.dead-message-queue.enabled=true", "solace.connector.workflows.5.dead-message-queue.binding=dlv-rsync-dmq",
        "solace.connector.workflows.6.dead-message-queue.enabled=true", "solace.connector.workflows.6.dead-message-queue.binding=dlv-rasync-dmq",
        "solace.connector.workflows.5.transform.expressions[0].transform=target.payload = (source.headers['bad'] == null ? source.payload : source.headers['bad'].missing)",
        "solace.connector.workflows.6.transform.expressions[0].transform=target.payload = (source.headers['bad'] == null ? source.payload : source.headers['bad'].missing)",
        // workflow n named w joins bindings dlv-w-in and dlv-w-out, destinations of the same names
        "solace.connector.workflows.1.input-bindings[0]=dlv-async-in", "solace.connector.workflows.1.output-bindings[0]=dlv-async-out",
        "solace.connector.workflows.2.input-bindings[0]=dlv-sync-in", "solace.connector.workflows.2.output-bindings[0]=dlv-sync-out",
        "solace.connector.workflows.3.input-bindings[0]=dlv-fallback-in", "solace.connector.workflows.3.output-bindings[0]=dlv-fallback-out",
        "solace.connector.workflows.4.input-bindings[0]=dlv-pressure-in", "solace.connector.workflows.4.output-bindings[0]=dlv-pressure-out",
        "solace.connector.workflows.5.input-bindings[0]=dlv-rsync-in", "solace.connector.workflows.5.output-bindings[0]=dlv-rsync-out",
        "solace.connector.workflows.6.input-bindings[0]=dlv-rasync-in", "solace.connector.workflows.6.output-bindings[0]=dlv-rasync-out",
})
class DeliveryTest {
    // Upper bound for every wait and receive in these tests.
    private static final Duration WAIT = Duration.ofSeconds(10);

    @Autowired
    private MeterRegistry meterRegistry;
    @Autowired
    private ConnectorProperties connectorProperties;

    @Test
    void asyncPublishAcknowledgesConsumedMessageOnlyOnceConfirmed() {
        // While the output is held, the publish of "a" stays in flight until settle decides it.
        StandInBroker.hold("dlv-async-out", true);
        send("async", "a", false);
        // The failed confirmation requeues the consumed message: it is published again.
        settle("dlv-async-out", false);
        // The second settle waits for the republished copy and confirms it.
        settle("dlv-async-out", true);

        // One failed and one successful acknowledgment are counted on the output binding, and the
        // input rejected nothing, so the failed publish led to a requeue and not to a rejection.
        assertThat(StandInBroker.receive("dlv-async-out", WAIT).getPayload()).isEqualTo("a");
        assertThat(StandInBroker.rejected("dlv-async-in")).isEmpty();
        assertThat(acks("dlv-async-out", "status", "failure")).isEqualTo(1);
        assertThat(acks("dlv-async-out", "status", "success")).isEqualTo(1);
    }

    @Test
    void syncPublishWaitsForConfirmationUpToTimeout() {
        StandInBroker.hold("dlv-sync-out", true);
        send("sync", "s", false);

        // The unconfirmed publish times out, fails the delivery, and the consumed message comes again.
        await().atMost(WAIT).until(() -> StandInBroker.inFlight("dlv-sync-out") >= 2);
        // The timeout is counted on the ack counter under the tag exception=TimeoutException.
        assertThat(acks("dlv-sync-out", "exception", "TimeoutException")).isPositive();
    }

    @Test
    void fallsBackToSyncPublishingWhenConsumerIsNotAsync(CapturedOutput output) {
        // The output is not held here, so the publish completes; the log line shows that the async
        // setting was overridden for the transacted consumer.
        send("fallback", "f", false);

        assertThat(StandInBroker.receive("dlv-fallback-out", WAIT).getPayload()).isEqualTo("f");
        assertThat(output).contains("Falling back to synchronous output sending to binding dlv-fallback-out");
    }

    @Test
    void backPressureLimitsOutstandingPublishes() {
        StandInBroker.hold("dlv-pressure-out", true);
        for (int i = 0; i < 5; i++) {
            send("pressure", "p" + i, false);
        }

        // during(300 ms) requires the in-flight count to stay at exactly 2 for that whole time, so
        // the other three messages wait and are not published.
        await().during(Duration.ofMillis(300)).atMost(WAIT).until(() -> StandInBroker.inFlight("dlv-pressure-out") == 2);
        // Each pass settles one publish, which makes room for a waiting message; the count is
        // checked against the threshold of 2 before every settle.
        for (int i = 0; i < 5; i++) {
            await().atMost(WAIT).until(() -> StandInBroker.inFlight("dlv-pressure-out") > 0);
            assertThat(StandInBroker.inFlight("dlv-pressure-out")).isLessThanOrEqualTo(2);
            StandInBroker.settle("dlv-pressure-out");
        }
        // All five messages arrive in sending order once settled.
        for (int i = 0; i < 5; i++) {
            assertThat(StandInBroker.receive("dlv-pressure-out", WAIT).getPayload()).isEqualTo("p" + i);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"rsync", "rasync"})
    void retriesAndRoutesToDeadMessageQueue(String w) {
        // Destinations follow the pattern dlv-<w>-in, -out and -dmq for workflow name w.
        String out = "dlv-" + w + "-out";
        String dmq = "dlv-" + w + "-dmq";
        StandInBroker.hold(out, true);

        // The bad header makes the transform read .missing on the String "yes", which fails before
        // any publish, so the message ends up on the DMQ.
        send(w, "bad", true);
        assertThat(StandInBroker.receive(dmq, WAIT).getPayload()).isEqualTo("bad");

        // max-attempts 2: the first attempt and one retry fail, then the message goes to the DMQ.
        send(w, "lost", false);
        // Each pass fails one in-flight publish of "lost": first the attempt, then the retry.
        for (int attempt = 0; attempt < 2; attempt++) {
            settle(out, false);
        }
        assertThat(StandInBroker.receive(dmq, WAIT).getPayload()).isEqualTo("lost");

        // Had "bad" or "lost" been requeued instead of acknowledged, it would come before "once".
        send(w, "once", false);
        // "once" fails its first publish and is confirmed on the retry, so it reaches the output
        // exactly once.
        settle(out, false);
        settle(out, true);
        assertThat(StandInBroker.receive(out, WAIT).getPayload()).isEqualTo("once");
        // Duration.ZERO makes this an immediate check that no second message was published.
        assertThat(StandInBroker.receive(out, Duration.ZERO)).isNull();
        // Even the messages routed to the DMQ left no rejection on the input.
        assertThat(StandInBroker.rejected("dlv-" + w + "-in")).isEmpty();
    }

    /** The dead-message handler accepts the failed message only when its copy reached the DMQ. */
    @Test
    void deadMessageHandlerRequeuesWhatTheQueueDeclines() {
        // A bare bean factory holds only the channel for dlv-rsync-dmq, and that channel returns
        // false from send for every message.
        var beans = new DefaultListableBeanFactory();
        beans.registerSingleton("dlv-rsync-dmq", (MessageChannel) (message, timeout) -> false);
        // Routing is built from the application's own workflow settings, so the handler created
        // for input binding dlv-rsync-in sends to dlv-rsync-dmq.
        var handler = new DMQMessageHandlerFactory(new DMQRoutingFactory().dmqRouter(connectorProperties),
                new DMQSenderFactory().dmqSender(beans)).create("dlv-rsync-in");
        List<AcknowledgmentCallback.Status> acks = new ArrayList<>();
        // The callback records each status it is given instead of acknowledging anything.
        AcknowledgmentCallback callback = acks::add;

        // The failed message carries the callback in its acknowledgment header, which is where the
        // handler reports its decision.
        handler.handleMessage(new ErrorMessage(new MessagingException(MessageBuilder.withPayload("x")
                .setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, callback).build())));
        assertThat(acks).containsExactly(AcknowledgmentCallback.Status.REQUEUE);
    }

    // Only the presence of the bad header matters, since the transform tests it only against null.
    private static void send(String w, String payload, boolean bad) {
        MessageBuilder<String> message = MessageBuilder.withPayload(payload);
        if (bad) {
            message.setHeader("bad", "yes");
        }
        StandInBroker.send("dlv-" + w + "-in", message.build());
    }

    /** Waits for one publish in flight, then settles it as confirmed or failed. */
    private static void settle(String destination, boolean confirm) {
        // Waiting for exactly one keeps settle from acting before the publish exists or on several
        // publishes at once.
        await().atMost(WAIT).until(() -> StandInBroker.inFlight(destination) == 1);
        // refuse is set before settle, so the destination's state at that moment decides whether
        // the settled publish is confirmed or failed.
        StandInBroker.refuse(destination, !confirm);
        StandInBroker.settle(destination);
    }

    private double acks(String binding, String tag, String value) {
        // Returns 0 when no counter with that binding name and tag exists yet, meaning that no
        // acknowledgment of that kind has been recorded.
        Counter counter = meterRegistry.find("solace.connector.publish.ack").tag("name", binding).tag(tag, value).counter();
        return counter == null ? 0 : counter.count();
    }
}
