// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder;

import com.jalverex.spring.cloud.stream.binder.StandInBroker.Delivery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.core.Pausable;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Consumer of one binding: one delivery thread takes messages from the group queue while the
 * endpoint runs and is not paused; the queue keeps filling otherwise. Unless transacted, each
 * message (or batch) carries an {@link AcknowledgmentCallback}; a message still unacknowledged
 * after delivery is accepted, or put back at the head of the queue if delivery failed.
 */
final class StandInConsumerEndpoint extends MessageProducerSupport implements Pausable {
    /** Times a message is put back before it is rejected. */
    private static final int MAX_REQUEUES = 3;

    private final String destination;
    private final BlockingDeque<Delivery> queue;
    private final boolean batchMode;
    private final boolean transacted;
    private volatile boolean paused;
    private volatile Thread worker;
    /** Held while delivering, so a thread of an earlier start never delivers beside a new one. */
    private final Object deliveryLock = new Object();

    StandInConsumerEndpoint(String destination, BlockingDeque<Delivery> queue, boolean batchMode, boolean transacted) {
        this.destination = destination;
        this.queue = queue;
        this.batchMode = batchMode;
        this.transacted = transacted;
    }

    @Override
    protected void doStart() {
        worker = new Thread(this::deliverAll, "stand-in-consumer-" + destination);
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    protected void doStop() {
        // The thread ends after its current delivery.
        worker = null;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    private void deliverAll() {
        Thread self = Thread.currentThread();
        while (worker == self) {
            try {
                Delivery first = paused ? null : queue.pollFirst(100, TimeUnit.MILLISECONDS);
                if (first == null) {
                    if (paused) {
                        Thread.sleep(50);
                    }
                    continue;
                }
                List<Delivery> deliveries = new ArrayList<>(List.of(first));
                if (batchMode) {
                    queue.drainTo(deliveries);
                }
                synchronized (deliveryLock) {
                    if (worker != self || paused) {
                        putBack(deliveries);
                        continue;
                    }
                    deliver(deliveries);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Puts the deliveries back at the head of the queue, in their order. */
    private void putBack(List<Delivery> deliveries) {
        for (int i = deliveries.size() - 1; i >= 0; i--) {
            queue.addFirst(deliveries.get(i));
        }
    }

    private void deliver(List<Delivery> deliveries) {
        Ack ack = new Ack(deliveries);
        MessageBuilder<?> builder;
        if (batchMode) {
            List<Object> payloads = new ArrayList<>();
            List<MessageHeaders> headers = new ArrayList<>();
            deliveries.forEach(d -> {
                payloads.add(d.message.getPayload());
                headers.add(d.message.getHeaders());
            });
            builder = MessageBuilder.withPayload(payloads).setHeader("solace_scst_batchedHeaders", headers);
        } else {
            builder = MessageBuilder.fromMessage(deliveries.get(0).message);
        }
        if (!transacted) {
            builder.setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, ack);
        }
        Message<?> message = builder.build();
        AcknowledgmentCallback.Status outcome = AcknowledgmentCallback.Status.ACCEPT;
        try {
            getMessagingTemplate().send(getRequiredOutputChannel(), message);
        } catch (RuntimeException e) {
            outcome = AcknowledgmentCallback.Status.REQUEUE;
            try {
                sendErrorMessageIfNecessary(message, e);
            } catch (RuntimeException rethrown) {
                // The binder's default error handler rethrows once the error message is published.
            }
        }
        if (ack.isAutoAck() && !ack.isAcknowledged()) {
            ack.acknowledge(outcome);
        }
    }

    private final class Ack implements AcknowledgmentCallback {
        private final List<Delivery> deliveries;
        private final AtomicBoolean acknowledged = new AtomicBoolean();
        private volatile boolean autoAck = true;

        Ack(List<Delivery> deliveries) {
            this.deliveries = deliveries;
        }

        @Override
        public void acknowledge(Status status) {
            if (!acknowledged.compareAndSet(false, true)) {
                return;
            }
            List<Delivery> requeued = new ArrayList<>();
            for (Delivery delivery : deliveries) {
                if (status == Status.REJECT || (status == Status.REQUEUE && ++delivery.requeues > MAX_REQUEUES)) {
                    StandInBroker.reject(destination, delivery.message);
                } else if (status == Status.REQUEUE) {
                    requeued.add(delivery);
                }
            }
            putBack(requeued);
        }

        @Override
        public boolean isAcknowledged() {
            return acknowledged.get();
        }

        @Override
        public void noAutoAck() {
            autoAck = false;
        }

        @Override
        public boolean isAutoAck() {
            return autoAck;
        }
    }
}
