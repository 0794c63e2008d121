/*
 * Wraps a TransformMessageHandler for one workflow and adds three things around each transform
 * call. First, it picks a target TypeDescriptor that converts between plain Java maps and lists
 * and Solace SDTMap and SDTStream values, depending on which side of the workflow uses the
 * "solace" binder. Second, it times the transform with success and failure timers when metering
 * applies. Third, it can copy the acknowledgment callback header from the incoming headers onto
 * the result. Instances are made only through the nested Factory, whose createIfNecessary returns
 * null when the workflow's transform is disabled. Timers are fetched from the meter on first use
 * and cached in non-final fields.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.meter.TransformationExecutionMeter;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.service.WorkflowContext;
import com.jalverex.connector.core.transform.platform.expression.spel.support.ConnectorTransformUtils;
import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

public final class WorkflowAwareTransformMessageHandler {

    private final String workflowId;

    /**
     * When true, handleMessage re-adds the acknowledgment callback header to every transformed
     * message.
     */
    private final boolean propagateRequiredHeaders;

    private final TransformMessageHandler delegateHandler;

    /**
     * Derived from the first input binder type only, and consulted by getTypeDescriptorOverride
     * only when the output side is not Solace.
     */
    private final boolean isSolaceInput;

    private final boolean isSolaceOutput;

    /**
     * Null either because no meter was supplied or because the constructor decided the transform
     * does nothing worth timing.
     */
    @Nullable
    private final TransformationExecutionMeter transformationExecutionMeter;

    /**
     * Obtained from the meter on the first successful timed transform and reused afterwards;
     * failureTimer is handled the same way on the first failure.
     */
    @Nullable
    private Timer successTimer;

    @Nullable
    private Timer failureTimer;

    private static final Logger LOGGER =
            LoggerFactory.getLogger(WorkflowAwareTransformMessageHandler.class);

    /**
     * Target for SDTMap payloads arriving from Solace input, so the delegate produces a
     * Map<String, Object>; the list descriptor plays the same role for SDTStream.
     */
    private static final TypeDescriptor TYPE_DESCRIPTOR_MAP =
            TypeDescriptor.map(Map.class, TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(Object.class));

    private static final TypeDescriptor TYPE_DESCRIPTOR_LIST =
            TypeDescriptor.collection(List.class, TypeDescriptor.valueOf(Object.class));

    private static final TypeDescriptor TYPE_DESCRIPTOR_SDT_MAP =
            TypeDescriptor.valueOf(SDTMap.class);

    private static final TypeDescriptor TYPE_DESCRIPTOR_SDT_STREAM =
            TypeDescriptor.valueOf(SDTStream.class);

    /**
     * Preconditions: a non-empty workflow ID and enabled transform properties. The static
     * createIfNecessary checks enablement before calling, so the assertion only trips on other
     * paths.
     */
    private WorkflowAwareTransformMessageHandler(String workflowId,
                                                 TransformProperties transformProperties,
                                                 boolean propagateRequiredHeaders,
                                                 TransformMessageHandler delegateHandler,
                                                 final WorkflowContext workflowContext,
                                                 @Nullable TransformationExecutionMeter
                                                         transformationExecutionMeter) {
        Assert.hasLength(workflowId, "Workflow ID is required to transform message");
        Assert.isTrue(transformProperties.isEnabled(), "Transform properties is disabled");
        this.workflowId = workflowId;
        this.propagateRequiredHeaders = propagateRequiredHeaders;
        this.delegateHandler = delegateHandler;
        // Timing is skipped only when all three hold: no expressions, and both source and target
        // content types equal MIME_TYPE_SOLACE_MI_UNSPECIFIED. For example, an empty expression
        // list with both types unspecified drops the meter. Adding one expression, or a concrete
        // source content type, keeps it.
        boolean shouldRecordTime = !(transformProperties.getExpressions().isEmpty()
                && ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED
                        .equals(transformProperties.getSourcePayload().getContentType())
                && ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED
                        .equals(transformProperties.getTargetPayload().getContentType()));
        this.transformationExecutionMeter = shouldRecordTime ? transformationExecutionMeter : null;

        // Takes the first binder type of each set; an empty set makes next() throw
        // NoSuchElementException during construction.
        String inputBinderType =
                workflowContext.getInputBinderTypesForWorkflow(workflowId).iterator().next();
        String outputBinderType =
                workflowContext.getOutputBinderTypesForWorkflow(workflowId).iterator().next();
        // Comparing from the literal side keeps a null binder type from throwing; it simply counts
        // as non-Solace.
        this.isSolaceInput = "solace".equals(inputBinderType);
        this.isSolaceOutput = "solace".equals(outputBinderType);
    }

    /**
     * Chooses the output type from the payload, runs the delegate transform (timed when a meter is
     * present), then optionally restores the acknowledgment header. The untimed branch produces
     * the same message without recording anything.
     */
    Message<Object> handleMessage(Object payload, MessageHeaders headers) throws MessagingException {
        Message<Object> transformedMessage;
        TypeDescriptor outputTypeDescriptor = getTypeDescriptorOverride(payload);
        if (transformationExecutionMeter != null) {
            Timer.Sample sample = Timer.start();
            try {
                transformedMessage = delegateHandler.transform(headers, payload,
                        outputTypeDescriptor);
                if (successTimer == null) {
                    successTimer = transformationExecutionMeter.successTimer(workflowId);
                }
                sample.stop(successTimer);
            } catch (Exception e) {
                if (failureTimer == null) {
                    failureTimer = transformationExecutionMeter.failureTimer(workflowId);
                }
                sample.stop(failureTimer);
                throw e;
            }
        } else {
            transformedMessage = delegateHandler.transform(headers, payload, outputTypeDescriptor);
        }
        if (propagateRequiredHeaders) {
            reInjectPreservedHeaders(transformedMessage, headers);
        }
        return transformedMessage;
    }

    /**
     * Re-inject the `acknowledgmentCallback` header after the Spring Message is constructed, if it
     * is present in the original message.
     *
     * @param target
     *            the Message to apply changes to
     * @param sourceHeaders
     *            the MessageHeaders to base the replication on
     */
    private void reInjectPreservedHeaders(Message<?> target, MessageHeaders sourceHeaders) {
        // The acknowledgment callback is only written when the source headers carry one; if it is
        // absent, the target message is left as the delegate built it.
        MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(target);
        Object ackCallback = sourceHeaders.get(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK);
        if (ackCallback != null) {
            headerAccessor.setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, ackCallback);
        }
    }

    @Nullable
    private TypeDescriptor getTypeDescriptorOverride(Object payload) {
        // Output is checked first, so with Solace on both ends an SDTMap payload is targeted as
        // SDTMap again. With Kafka-to-Solace, a HashMap payload is converted to SDTMap. With
        // Solace-to-Kafka, an SDTMap becomes Map<String, Object>. Any other combination, including
        // a null payload (instanceof is false for null), returns null and leaves the type choice
        // to the delegate.
        if (isSolaceOutput) {
            if (payload instanceof Map || payload instanceof SDTMap) {
                return TYPE_DESCRIPTOR_SDT_MAP;
            }
            if (payload instanceof List || payload instanceof SDTStream) {
               return TYPE_DESCRIPTOR_SDT_STREAM;
            }
        } else if (isSolaceInput) {
            if (payload instanceof SDTMap) {
                return TYPE_DESCRIPTOR_MAP;
            }
            if (payload instanceof SDTStream) {
               return TYPE_DESCRIPTOR_LIST;
            }
        }
        return null;
    }

    /**
     * Returns null when transform is disabled, which callers treat as "no transform step" for the
     * workflow. Otherwise it builds the delegate from the transform properties and wraps it.
     */
    @Nullable
    private static WorkflowAwareTransformMessageHandler createIfNecessary(String workflowId,
                                                                          TransformProperties
                                                                                  transformProperties,
                                                                          boolean
                                                                                  propagateRequiredHeaders,
                                                                          TransformMessageHandler
                                                                                  .Factory
                                                                                  transformMessageHandlerFactory,
                                                                          WorkflowContext
                                                                                  workflowContext,
                                                                          @Nullable TransformationExecutionMeter
                                                                                  transformationExecutionMeter) {
        if (transformProperties.isEnabled()) {
            LOGGER.trace("Creating transform handler for workflow ID: {}", workflowId);
            TransformMessageHandler delegate =
                    transformMessageHandlerFactory.create(transformProperties);
            return new WorkflowAwareTransformMessageHandler(workflowId,
                    transformProperties,
                    propagateRequiredHeaders,
                    delegate,
                    workflowContext,
                    transformationExecutionMeter);
        } else {
            LOGGER.trace("transform handler is disabled for workflow {}, skipping message "
                         + "transformer", workflowId);
            return null;
        }
    }

    /**
     * Holds the dependencies shared by every workflow, so callers only supply per-workflow values.
     */
    public static final class Factory {

        private final WorkflowContext workflowContext;

        private final TransformMessageHandler.Factory transformMessageHandlerFactory;

        @Nullable
        private final TransformationExecutionMeter transformationExecutionMeter;

        public Factory(final WorkflowContext workflowContext,
                       final TransformMessageHandler.Factory transformMessageHandlerFactory,
                       @Nullable TransformationExecutionMeter transformationExecutionMeter) {
            this.workflowContext = workflowContext;
            this.transformMessageHandlerFactory = transformMessageHandlerFactory;
            this.transformationExecutionMeter = transformationExecutionMeter;
        }

        /**
         * Pulls the transform section out of the workflow properties and forwards everything to
         * the static createIfNecessary, inheriting its null result for disabled transforms.
         */
        @Nullable
        WorkflowAwareTransformMessageHandler createIfNecessary(String workflowId,
                                                               WorkflowProperties workflowProperties,
                                                               boolean propagateRequiredHeaders) {
            return WorkflowAwareTransformMessageHandler.createIfNecessary(workflowId,
                    workflowProperties.getTransform(),
                    propagateRequiredHeaders,
                    transformMessageHandlerFactory,
                    workflowContext,
                    transformationExecutionMeter);
        }
    }
}
