/*
 * Holds the base of the two message workflows and the builder that assembles them. A workflow
 * subscribes to an input channel and turns each incoming message into an output message through
 * buildTransformedMessage. It then passes that message to an OutputSendingMessageHandler, which
 * owns the output channel. Transforms take one of two paths: a workflow-aware handler when one is
 * present, otherwise the legacy header and payload handlers in that order. The builder gathers
 * channels, async flags and two readiness marks in any order, and only when input and output are
 * both ready does it create the workflow, wire its output and subscribe it to the input.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.properties.WorkflowProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.core.MessageProducer;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

sealed abstract class AbstractMessageWorkflow implements MessageHandler, MessageProducer permits BasicMessageWorkflow,
                                                                                                  BatchMessageWorkflow {
    /**
     * When this handler is set it takes precedence, and neither legacy handler is ever called.
     */
    @Nullable
    private final WorkflowAwareTransformMessageHandler transformMessageHandler;
    @Nullable
    private final LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler;
    @Nullable
    private final LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler;
    /**
     * Owns the output channel, which is set and read through setOutputChannel and
     * getOutputChannel.
     */
    private final OutputSendingMessageHandler outputSender;

    AbstractMessageWorkflow(final OutputSendingMessageHandler outputSender,
                            @Nullable final WorkflowAwareTransformMessageHandler transformMessageHandler,
                            @Nullable final LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler,
                            @Nullable final LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler) {
        this.outputSender = outputSender;
        this.transformMessageHandler = transformMessageHandler;
        this.legacyHeadersTransformMessageHandler = legacyHeadersTransformMessageHandler;
        this.legacyPayloadTransformMessageHandler = legacyPayloadTransformMessageHandler;
    }

    @Override
    public final void handleMessage(final Message<?> message) throws MessagingException {
        // The subclass builds the message and this final method only sends it, so each input
        // yields exactly one send.
        final Message<?> resultMessage = buildTransformedMessage(message);
        outputSender.send(resultMessage);
    }

    /**
     * Basic workflows transform the message as a whole, while batch workflows transform each item
     * on its own.
     */
    abstract Message<?> buildTransformedMessage(Message<?> message);

    /**
     * Passes the message's payload and headers to the workflow-aware handler when one is set, and
     * otherwise falls back to the legacy transforms.
     */
    protected final Message<?> applyTransformations(final Message<?> message) {
        if (transformMessageHandler != null) {
            return transformMessageHandler.handleMessage(message.getPayload(), message.getHeaders());
        }
        return applyLegacyTransforms(message);
    }

    /**
     * Makes the same choice for a payload and headers that are not yet a message, as with batch
     * items; the legacy path wraps them into a message first.
     */
    protected final Message<?> applyTransformations(final Object payload, final MessageHeaders headers) {
        if (transformMessageHandler != null) {
            return transformMessageHandler.handleMessage(payload, headers);
        }
        return applyLegacyTransforms(MessageBuilder.createMessage(payload, headers));
    }

    /**
     * Runs the header handler first and then the payload handler, which sees the already changed
     * headers but the original payload. With neither handler, the same message instance is
     * returned unchanged.
     */
    private Message<?> applyLegacyTransforms(final Message<?> message) {
        if (legacyHeadersTransformMessageHandler == null && legacyPayloadTransformMessageHandler == null) {
            return message;
        }

        // Provides a writable accessor over the message's headers, so the header handler can edit
        // them in place.
        final MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        // Keeps the accessor writable even if the header handler reads its MessageHeaders. It is
        // locked below before the headers are used.
        headerAccessor.setLeaveMutable(true);
        if (legacyHeadersTransformMessageHandler != null) {
            legacyHeadersTransformMessageHandler.mutateHeaders(headerAccessor, message.getPayload());
        }

        final Object newPayload;
        if (legacyPayloadTransformMessageHandler != null) {
            newPayload = legacyPayloadTransformMessageHandler.mapPayload(message.getPayload(), headerAccessor.getMessageHeaders());
        } else {
            newPayload = message.getPayload();
        }

        // Locks the headers before the message is built, so the new message's headers can no
        // longer change through this accessor.
        headerAccessor.setImmutable();
        return MessageBuilder.createMessage(newPayload, headerAccessor.getMessageHeaders());
    }

    public final void setOutputChannel(final MessageChannel outputChannel) {
        outputSender.setOutputChannel(outputChannel);
    }

    @Nullable
    public final MessageChannel getOutputChannel() {
        return outputSender.getOutputChannel();
    }

    /**
     * Collects the parts of one workflow while its input and output bindings are being configured,
     * then builds it once both sides report ready.
     */
    static final class Builder {
        private final MessageWorkflowFactory messageWorkflowFactory;
        private final String workflowId;
        private final WorkflowProperties workflowProperties;
        @Nullable
        private final BatchMessageFormat inputBatchMessageFormat;
        @Nullable
        private final BatchMessageFormat outputBatchMessageFormat;

        /**
         * Set by inputReady and outputReady; buildIfReady does nothing until both are true.
         */
        private boolean isInputConfigured;
        private boolean isOutputConfigured;
        /**
         * Boxed so that null means not yet set, and each setter allows only one assignment.
         */
        @Nullable
        private Boolean isAsyncConsumer;
        @Nullable
        private Boolean isAsyncProducer;
        @Nullable
        private SubscribableChannel inputChannel;
        @Nullable
        private MessageChannel outputChannel;

        private static final Logger LOGGER = LoggerFactory.getLogger(Builder.class);

        /**
         * Without batch formats, buildIfReady creates a basic workflow.
         */
        Builder(final MessageWorkflowFactory messageWorkflowFactory, final String workflowId,
                final WorkflowProperties workflowProperties) {
            Assert.notNull(messageWorkflowFactory, "messageWorkflowFactory cannot be null");
            Assert.notNull(workflowId, "workflowId cannot be null");
            Assert.notNull(workflowProperties, "workflowProperties cannot be null");
            this.messageWorkflowFactory = messageWorkflowFactory;
            this.workflowId = workflowId;
            this.workflowProperties = workflowProperties;
            this.inputBatchMessageFormat = null;
            this.outputBatchMessageFormat = null;
        }

        /**
         * Both formats must be non-null here, which makes buildIfReady choose the batch workflow.
         */
        Builder(final MessageWorkflowFactory messageWorkflowFactory, final String workflowId,
                final WorkflowProperties workflowProperties, final BatchMessageFormat inputBatchMessageFormat,
                final BatchMessageFormat outputBatchMessageFormat) {
            Assert.notNull(messageWorkflowFactory, "messageWorkflowFactory cannot be null");
            Assert.notNull(workflowId, "workflowId cannot be null");
            Assert.notNull(workflowProperties, "workflowProperties cannot be null");
            Assert.notNull(inputBatchMessageFormat, "inputBatchMessageFormat cannot be null");
            Assert.notNull(outputBatchMessageFormat, "outputBatchMessageFormat cannot be null");
            this.messageWorkflowFactory = messageWorkflowFactory;
            this.workflowId = workflowId;
            this.workflowProperties = workflowProperties;
            this.inputBatchMessageFormat = inputBatchMessageFormat;
            this.outputBatchMessageFormat = outputBatchMessageFormat;
        }

        void setIsAsyncConsumer(final boolean isAsyncConsumer) {
            // Assert.isNull throws IllegalArgumentException on a second call, so each flag is set
            // at most once.
            Assert.isNull(this.isAsyncConsumer, "isAsyncConsumer can't be set again for workflow " + workflowId);
            LOGGER.trace("Setting isAsyncConsumer={} for workflow {}", isAsyncConsumer, workflowId);
            this.isAsyncConsumer = isAsyncConsumer;
        }

        void setIsAsyncProducer(final boolean isAsyncProducer) {
            Assert.isNull(this.isAsyncProducer, "isAsyncProducer can't be set again for workflow " + workflowId);
            LOGGER.trace("Setting isAsyncProducer={} for workflow {}", isAsyncProducer, workflowId);
            this.isAsyncProducer = isAsyncProducer;
        }

        void setInputChannel(final SubscribableChannel inputChannel) {
            Assert.isNull(this.inputChannel, "Input channel can't be set again");
            LOGGER.trace("Registering input channel {} for workflow {}", inputChannel, workflowId);
            this.inputChannel = inputChannel;
        }

        /**
         * Unlike the input channel, the output channel may be set again, and the last value before
         * the build is used.
         */
        void setOutputChannel(final MessageChannel outputChannel) {
            LOGGER.trace("Registering output channel {} for workflow {}", outputChannel, workflowId);
            this.outputChannel = outputChannel;
        }

        void inputReady() {
            // Each side may report ready only once, and a second call throws.
            Assert.isTrue(!isInputConfigured, "Input can't be configured again");
            LOGGER.trace("Input for workflow {} is configured and ready", workflowId);
            isInputConfigured = true;
        }

        void outputReady() {
            Assert.isTrue(!isOutputConfigured, "Output can't be configured again");
            LOGGER.trace("Output for workflow {} is configured and ready", workflowId);
            isOutputConfigured = true;
        }

        /**
         * Returns false and builds nothing while either side is not ready, so callers can invoke
         * it after each readiness step. Once both sides are ready, a missing channel or flag fails
         * an assert with IllegalArgumentException instead of producing a half-wired workflow.
         */
        boolean buildIfReady() {
            if (!isInputConfigured) {
                LOGGER.trace("Input binding is not configured yet for workflow {}, skipping build", workflowId);
                return false;
            }
            if (!isOutputConfigured) {
                LOGGER.trace("Output binding is not configured yet for workflow {}, skipping build", workflowId);
                return false;
            }

            LOGGER.debug("Building workflow {}", workflowId);
            Assert.notNull(inputChannel, "inputChannel must be set before building the workflow");
            Assert.notNull(outputChannel, "outputChannel must be set before building the workflow");
            Assert.notNull(isAsyncConsumer, "isAsyncConsumer must be set before building the workflow");
            Assert.notNull(isAsyncProducer, "isAsyncProducer must be set before building the workflow");

            final AbstractMessageWorkflow workflow;
            // The two constructors guarantee that both formats are either set or null together.
            if (inputBatchMessageFormat != null && outputBatchMessageFormat != null) {
                LOGGER.trace("Detected batch mode for workflow {}, using batch workflow", workflowId);
                workflow = messageWorkflowFactory.createBatched(workflowId, isAsyncConsumer, isAsyncProducer,
                        workflowProperties, inputBatchMessageFormat, outputBatchMessageFormat);
            } else {
                LOGGER.trace("Detected non-batch mode for workflow {}, using basic workflow", workflowId);
                workflow = messageWorkflowFactory.create(workflowId, isAsyncConsumer, isAsyncProducer,
                        workflowProperties);
            }

            LOGGER.trace("Wiring workflow {} to output channel {}", workflowId, outputChannel);
            // The output is wired before subscribing, so a message that arrives right after
            // subscribe already has somewhere to go.
            workflow.setOutputChannel(outputChannel);
            LOGGER.trace("Subscribing workflow {} to input channel {}", workflowId, inputChannel);
            inputChannel.subscribe(workflow);

            LOGGER.info("Workflow {} successfully configured", workflowId);
            return true;
        }
    }
}
