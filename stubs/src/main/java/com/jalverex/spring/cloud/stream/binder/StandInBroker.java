// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.support.MessageBuilder;

/**
 * In-memory broker shared by every binder context of the JVM. A destination hands each message to
 * every subscribed consumer group (FIFO per group); while no group is subscribed it holds the
 * messages, and the first group to subscribe takes them.
 */
public final class StandInBroker {
    private static final Map<String, Destination> DESTINATIONS = new ConcurrentHashMap<>();

    private StandInBroker() {
    }

    /**
     * Publishes a message. The payload is kept as is; the headers without the consumer
     * acknowledgment callback and the publish correlation.
     *
     * @throws MessageDeliveryException if the destination refuses messages
     */
    public static void send(String destination, Message<?> message) {
        Destination d = destination(destination);
        if (d.refusing) {
            throw new MessageDeliveryException(message, "Destination " + destination + " refuses messages");
        }
        Message<?> stored = MessageBuilder.fromMessage(message)
                .removeHeaders(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, "solace_scst_confirmCorrelation")
                .build();
        synchronized (d) {
            if (d.groups.isEmpty()) {
                d.held.add(stored);
            } else {
                d.groups.values().forEach(g -> g.queue.add(new Delivery(stored)));
            }
        }
    }

    /**
     * Publishes for a producer: returns the broker's confirmation. While the destination holds
     * publishes, the message stays in flight, neither stored nor confirmed, until {@link #settle}.
     *
     * @throws MessageDeliveryException if the destination refuses messages and does not hold them
     */
    public static CompletableFuture<Void> publish(String destination, Message<?> message) {
        Destination d = destination(destination);
        if (d.holding) {
            CompletableFuture<Void> confirmation = new CompletableFuture<>();
            d.inFlight.add(new InFlight(message, confirmation));
            return confirmation;
        }
        send(destination, message);
        return CompletableFuture.completedFuture(null);
    }

    /** Test hook: while set, publishes to the destination stay in flight until settled. */
    public static void hold(String destination, boolean holding) {
        destination(destination).holding = holding;
    }

    /** Number of publishes to the destination in flight. */
    public static int inFlight(String destination) {
        return destination(destination).inFlight.size();
    }

    /**
     * Test hook: settles the oldest publish in flight: stores and confirms it, or fails its
     * confirmation if the destination refuses messages now.
     */
    public static void settle(String destination) {
        InFlight p = destination(destination).inFlight.remove();
        try {
            send(destination, p.message());
        } catch (MessageDeliveryException e) {
            p.confirmation().completeExceptionally(e);
            return;
        }
        p.confirmation().complete(null);
    }

    /** Takes the next message held by the destination, waiting up to the timeout; null if none. */
    public static @Nullable Message<?> receive(String destination, Duration timeout) {
        try {
            return destination(destination).held.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Messages consumers of the destination rejected, oldest first. */
    public static List<Message<?>> rejected(String destination) {
        return List.copyOf(destination(destination).rejected);
    }

    /** Test hook: while set, publishing to the destination fails. */
    public static void refuse(String destination, boolean refusing) {
        destination(destination).refusing = refusing;
    }

    /** Subscribes one consumer of the group; returns the group queue. */
    static BlockingDeque<Delivery> subscribe(String destination, String group) {
        Destination d = destination(destination);
        synchronized (d) {
            Group g = d.groups.computeIfAbsent(group, k -> new Group());
            g.consumers++;
            List<Message<?>> held = new ArrayList<>();
            d.held.drainTo(held);
            held.forEach(m -> g.queue.add(new Delivery(m)));
            return g.queue;
        }
    }

    /** Unsubscribes one consumer of the group; the group and its messages go with its last consumer. */
    static void unsubscribe(String destination, String group) {
        Destination d = destination(destination);
        synchronized (d) {
            Group g = d.groups.get(group);
            if (g != null && --g.consumers == 0) {
                d.groups.remove(group);
            }
        }
    }

    static void reject(String destination, Message<?> message) {
        destination(destination).rejected.add(message);
    }

    private static Destination destination(String name) {
        return DESTINATIONS.computeIfAbsent(name, k -> new Destination());
    }

    /** A message queued for one group, with the number of times it was put back. */
    static final class Delivery {
        final Message<?> message;
        int requeues;

        Delivery(Message<?> message) {
            this.message = message;
        }
    }

    private static final class Destination {
        final BlockingDeque<Message<?>> held = new LinkedBlockingDeque<>();
        final Map<String, Group> groups = new HashMap<>();
        final List<Message<?>> rejected = new CopyOnWriteArrayList<>();
        volatile boolean refusing;
        volatile boolean holding;
        final Queue<InFlight> inFlight = new ConcurrentLinkedQueue<>();
    }

    private record InFlight(Message<?> message, CompletableFuture<Void> confirmation) {
    }

    private static final class Group {
        final BlockingDeque<Delivery> queue = new LinkedBlockingDeque<>();
        int consumers;
    }
}
