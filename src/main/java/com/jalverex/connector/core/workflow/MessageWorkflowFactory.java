/*
 * Builds the per-workflow message pipeline, either a single-message BasicMessageWorkflow or a
 * batched BatchMessageWorkflow, from handler factories injected once at construction. Each build
 * reads the first input and first output binding names and resolves their binder types through the
 * WorkflowContext. It then asks the output-sending factory for the sending handler and the
 * transform factory for an optional transform handler. Finally it asks the two nullable legacy
 * factories for their optional handlers. All fields are final and set once, so the same instance
 * can be called repeatedly for different workflow IDs.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

public final class MessageWorkflowFactory {

    private final WorkflowContext workflowContext;

    private final WorkflowAwareTransformMessageHandler.Factory transformMessageHandlerFactory;

    /**
     * May be null; in that case no workflow built by this factory gets a legacy headers handler.
     */
    @Nullable
    private final LegacyHeadersTransformMessageHandler.Factory legacyHeadersTransformMessageHandlerFactory;

    /**
     * May be null with the same effect for the legacy payload handler.
     */
    @Nullable
    private final LegacyPayloadTransformMessageHandler.Factory legacyPayloadTransformMessageHandlerFactory;

    private final OutputSendingMessageHandler.Factory outputSendingMessageHandlerFactory;

    public MessageWorkflowFactory(final WorkflowContext workflowContext,
                                  WorkflowAwareTransformMessageHandler.Factory transformMessageHandlerFactory,
                                  @Nullable LegacyHeadersTransformMessageHandler.Factory
                                          legacyHeadersTransformMessageHandlerFactory,
                                  @Nullable LegacyPayloadTransformMessageHandler.Factory
                                          legacyPayloadTransformMessageHandlerFactory,
                                  OutputSendingMessageHandler.Factory outputSendingMessageHandlerFactory) {
        this.workflowContext = workflowContext;
        this.transformMessageHandlerFactory = transformMessageHandlerFactory;
        this.legacyHeadersTransformMessageHandlerFactory = legacyHeadersTransformMessageHandlerFactory;
        this.legacyPayloadTransformMessageHandlerFactory = legacyPayloadTransformMessageHandlerFactory;
        this.outputSendingMessageHandlerFactory = outputSendingMessageHandlerFactory;
    }

    /**
     * Builds a single-message workflow. Only element 0 of each binding list is used, so a workflow
     * with no input or output bindings fails at get(0) rather than producing a pipeline. The
     * transform handler is created with propagateRequiredHeaders set to true, so the
     * acknowledgment callback header is copied back onto each transformed message.
     */
    BasicMessageWorkflow create(String workflowId,
                                boolean isAsyncConsumer,
                                boolean isAsyncProducer,
                                WorkflowProperties workflowProperties) {
        Assert.notNull(workflowId, "workflowId must not be null");
        Assert.notNull(workflowProperties, "workflowProperties must not be null");
        String inputBindingName = workflowProperties.getInputBindings().get(0);
        String outputBindingName = workflowProperties.getOutputBindings().get(0);
        // Yields null both when the factory itself is absent and when the factory decides no
        // handler is needed, because Optional.map turns a null result into an empty Optional.
        LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler =
                Optional.ofNullable(legacyHeadersTransformMessageHandlerFactory)
                        .map(f -> f.createIfNecessary(workflowId, workflowProperties))
                        .orElse(null);
        LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler =
                Optional.ofNullable(legacyPayloadTransformMessageHandlerFactory)
                        .map(f -> f.createIfNecessary(workflowId, workflowProperties))
                        .orElse(null);
        // Binder types for both ends are looked up here so the sending handler knows the input and
        // output transports. The final null means no output batch format. The transform handler
        // argument is null when transform is disabled for this workflow.
        return new BasicMessageWorkflow(outputSendingMessageHandlerFactory
                .create(workflowId,
                        workflowProperties,
                        outputBindingName,
                        workflowContext.getBinderTypeForBinding(inputBindingName),
                        workflowContext.getBinderTypeForBinding(outputBindingName),
                        isAsyncConsumer,
                        isAsyncProducer,
                        null),
                transformMessageHandlerFactory.createIfNecessary(workflowId, workflowProperties, true),
                legacyHeadersTransformMessageHandler,
                legacyPayloadTransformMessageHandler);
    }

    /**
     * Batched counterpart of create; both batch formats are mandatory and checked before any
     * handler is built.
     */
    BatchMessageWorkflow createBatched(String workflowId,
                                       boolean isAsyncConsumer,
                                       boolean isAsyncProducer,
                                       WorkflowProperties workflowProperties,
                                       BatchMessageFormat inputBatchMessageFormat,
                                       BatchMessageFormat outputBatchMessageFormat) {
        Assert.notNull(workflowId, "workflowId must not be null");
        Assert.notNull(workflowProperties, "workflowProperties must not be null");
        Assert.notNull(inputBatchMessageFormat, "inputBatchMessageFormat must not be null");
        Assert.notNull(outputBatchMessageFormat, "outputBatchMessageFormat must not be null");
        String inputBindingName = workflowProperties.getInputBindings().get(0);
        String outputBindingName = workflowProperties.getOutputBindings().get(0);
        LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler =
                Optional.ofNullable(legacyHeadersTransformMessageHandlerFactory)
                        .map(f -> f.createIfNecessary(workflowId, workflowProperties))
                        .orElse(null);
        LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler =
                Optional.ofNullable(legacyPayloadTransformMessageHandlerFactory)
                        .map(f -> f.createIfNecessary(workflowId, workflowProperties))
                        .orElse(null);
        // Unlike create, the output batch format is handed to the sending handler. The transform
        // handler is created with propagateRequiredHeaders false, so it never re-adds the
        // acknowledgment callback header.
        return new BatchMessageWorkflow(inputBatchMessageFormat,
                outputBatchMessageFormat,
                outputSendingMessageHandlerFactory
                        .create(workflowId,
                                workflowProperties,
                                outputBindingName,
                                workflowContext.getBinderTypeForBinding(inputBindingName),
                                workflowContext.getBinderTypeForBinding(outputBindingName),
                                isAsyncConsumer,
                                isAsyncProducer,
                                outputBatchMessageFormat),
                transformMessageHandlerFactory.createIfNecessary(workflowId, workflowProperties, false),
                legacyHeadersTransformMessageHandler,
                legacyPayloadTransformMessageHandler);
    }
}
