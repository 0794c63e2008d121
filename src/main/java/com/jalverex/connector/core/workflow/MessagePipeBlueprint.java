package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.properties.AcknowledgmentProperties;
import com.jalverex.connector.core.properties.TransformHeadersProperties;
import com.jalverex.connector.core.properties.TransformPayloadsProperties;
import com.jalverex.connector.core.properties.WorkflowRetryProperties;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;

import org.springframework.util.Assert;

/**
 * Contains essential pre-processed configuration required to construct an instance of a message pipe.
 *
 * @param id                                  The unique ID of this message pipe.
 * @param workflowId                          ID of the workflow with which this message pipe is associated to.
 * @param inputBindingName                    Name of the input binding that sources messages for this message pipe.
 * @param outputBindingName                   Name of the output binding to which this message pipe delivers messages to.
 * @param requiresFailurePipeRoutingChannel   Indicates whether this message pipe should get hold of a failure-pipe routing channel.
 * @param transformProperties                 [NON-NULL] Cached transform feature properties of the parent workflow.
 * @param legacyTransformHeadersProperties    [NON-NULL] Cached legacy transform-headers properties of the parent workflow.
 * @param legacyTransformPayloadsProperties   [NON-NULL] Cached legacy transform-payloads properties of the parent workflow.
 * @param acknowledgmentProperties            [NON-NULL] Cached acknowledgment properties of the parent workflow.
 * @param retryProperties                     [NON-NULL] Cached retry properties of the parent workflow.
 */
record MessagePipeBlueprint(
        String id,
        String workflowId,
        String inputBindingName,
        String outputBindingName,
        boolean requiresFailurePipeRoutingChannel,
        TransformProperties transformProperties,
        TransformHeadersProperties legacyTransformHeadersProperties,
        TransformPayloadsProperties legacyTransformPayloadsProperties,
        AcknowledgmentProperties acknowledgmentProperties,
        WorkflowRetryProperties retryProperties
) {

    /**
     * Every blueprint passes these checks, whether it comes from Builder or is constructed
     * directly. hasText rejects null, empty and whitespace-only strings. The boolean flag has no
     * check.
     */
    MessagePipeBlueprint {
        Assert.hasText(id, "id must not be blank");
        Assert.hasText(workflowId, "workflowId must not be blank");
        Assert.hasText(inputBindingName, "inputBindingName must not be blank");
        Assert.hasText(outputBindingName, "outputBindingName must not be blank");
        Assert.notNull(transformProperties, "transformProperties must not be null");
        Assert.notNull(legacyTransformHeadersProperties, "legacyTransformHeadersProperties must not be null");
        Assert.notNull(legacyTransformPayloadsProperties, "legacyTransformPayloadsProperties must not be null");
        Assert.notNull(acknowledgmentProperties, "acknowledgmentProperties must not be null");
        Assert.notNull(retryProperties, "retryProperties must not be null");
    }

    /**
     * Only the four identifying strings are mandatory. Every other setting is optional, and
     * build() supplies a default for anything left unset.
     */
    static final class Builder {
        private final String id;
        private final String workflowId;
        private final String inputBindingName;
        private final String outputBindingName;

        /**
         * Each holder is labelled with its field name. A value left unset here falls back to the
         * default in build().
         */
        private final WriteOnce<Boolean> requiresFailurePipeRoutingChannelHolder = new WriteOnce<>("requiresFailurePipeRoutingChannel");
        private final WriteOnce<TransformProperties> transformPropertiesHolder = new WriteOnce<>("transformProperties");
        private final WriteOnce<TransformHeadersProperties> legacyTransformHeadersPropertiesHolder = new WriteOnce<>("legacyTransformHeadersProperties");
        private final WriteOnce<TransformPayloadsProperties> legacyTransformPayloadsPropertiesHolder = new WriteOnce<>("legacyTransformPayloadsProperties");
        private final WriteOnce<AcknowledgmentProperties> acknowledgmentPropertiesHolder = new WriteOnce<>("acknowledgmentProperties");
        private final WriteOnce<WorkflowRetryProperties> retryPropertiesHolder = new WriteOnce<>("retryProperties");

        /**
         * Applies the same text rules as the record, so a blank id or binding name fails when the
         * builder is created, not later at build().
         */
        Builder(final String id, final String workflowId, final String inputBindingName, final String outputBindingName) {
            Assert.hasText(id, "id must not be blank");
            Assert.hasText(workflowId, "workflowId must not be blank");
            Assert.hasText(inputBindingName, "inputBindingName must not be blank");
            Assert.hasText(outputBindingName, "outputBindingName must not be blank");
            this.id = id;
            this.workflowId = workflowId;
            this.inputBindingName = inputBindingName;
            this.outputBindingName = outputBindingName;
        }

        Builder setRequiresFailurePipeRoutingChannel(boolean requiresFailurePipeRoutingChannel) {
            this.requiresFailurePipeRoutingChannelHolder.set(requiresFailurePipeRoutingChannel);
            return this;
        }

        Builder setTransformProperties(TransformProperties transformProperties) {
            this.transformPropertiesHolder.set(transformProperties);
            return this;
        }

        Builder setLegacyTransformHeadersProperties(TransformHeadersProperties legacyTransformHeadersProperties) {
            this.legacyTransformHeadersPropertiesHolder.set(legacyTransformHeadersProperties);
            return this;
        }

        Builder setLegacyTransformPayloadsProperties(TransformPayloadsProperties legacyTransformPayloadsProperties) {
            this.legacyTransformPayloadsPropertiesHolder.set(legacyTransformPayloadsProperties);
            return this;
        }

        Builder setAcknowledgmentProperties(AcknowledgmentProperties acknowledgmentProperties) {
            this.acknowledgmentPropertiesHolder.set(acknowledgmentProperties);
            return this;
        }

        Builder setRetryProperties(WorkflowRetryProperties retryProperties) {
            this.retryPropertiesHolder.set(retryProperties);
            return this;
        }

        /**
         * An unset routing flag becomes false. Unset property objects come from their no-arg
         * constructors, so the record's non-null checks always pass. For example, DEAD_MESSAGE
         * sets only acknowledgment properties, so it gets default transform, legacy-transform and
         * retry properties and no failure-pipe routing channel.
         */
        MessagePipeBlueprint build() {
            return new MessagePipeBlueprint(
                    this.id,
                    this.workflowId,
                    this.inputBindingName,
                    this.outputBindingName,
                    this.requiresFailurePipeRoutingChannelHolder.getOrElse(false),
                    this.transformPropertiesHolder.getOrElseGet(TransformProperties::new),
                    this.legacyTransformHeadersPropertiesHolder.getOrElseGet(TransformHeadersProperties::new),
                    this.legacyTransformPayloadsPropertiesHolder.getOrElseGet(TransformPayloadsProperties::new),
                    this.acknowledgmentPropertiesHolder.getOrElseGet(AcknowledgmentProperties::new),
                    this.retryPropertiesHolder.getOrElseGet(WorkflowRetryProperties::new)
            );
        }
    }
}
