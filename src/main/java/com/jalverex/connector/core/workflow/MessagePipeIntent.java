package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.properties.AcknowledgmentProperties;
import com.jalverex.connector.core.properties.WorkflowDMQProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Different intents of a message pipe in the overall workflow execution.
 */
enum MessagePipeIntent {

    /**
     * Main/default message pipe that acts as the intent for processing majority of messages.
     */
    MAIN {
        // Uses the first input and output binding. An empty binding list makes get(0) throw
        // IndexOutOfBoundsException.
        @Override
        MessagePipeBlueprint deriveBlueprint(final String workflowId, final WorkflowProperties properties) {
            // The failure-pipe routing requirement follows the DMQ flag, so MAIN needs a routing
            // channel exactly when a DEAD_MESSAGE pipe is also derived.
            return new MessagePipeBlueprint.Builder(
                    MessagePipeIntent.createBlueprintId(this, workflowId),
                    workflowId,
                    properties.getInputBindings().get(0), // first
                    properties.getOutputBindings().get(0) // first
            ).setRequiresFailurePipeRoutingChannel(properties.getDeadMessageQueue().isEnabled())
                    .setTransformProperties(properties.getTransform())
                    .setLegacyTransformHeadersProperties(properties.getTransformHeaders())
                    .setLegacyTransformPayloadsProperties(properties.getTransformPayloads())
                    .setAcknowledgmentProperties(properties.getAcknowledgment())
                    .setRetryProperties(properties.getRetry())
                    .build();

        }
    },

    /**
     * This is a special message pipe.
     * It acts as an avenue for exclusively handling messages that couldn't be handled by the preceding main pipe(s).
     * This pipe only comes into the picture if DMQ is enabled for the workflow.
     * <p>
     * Considerations:
     * <ul>
     *     <li>only sends messages to DMQ output binding to route them to a DMQ destination on the broker</li>
     *     <li>always publishes synchronously</li>
     * </ul>
     */
    DEAD_MESSAGE {
        // Valid only when DMQ is enabled and a non-blank DMQ binding name is configured. Otherwise
        // it fails with IllegalArgumentException.
        @Override
        MessagePipeBlueprint deriveBlueprint(final String workflowId, final WorkflowProperties properties) {
            Assert.notNull(properties, "workflowProperties cannot be null");

            final WorkflowDMQProperties deadMessageQueueProperties = properties.getDeadMessageQueue();
            Assert.isTrue(deadMessageQueueProperties.isEnabled(), "DMQ unexpectedly not enabled for workflow " +
                    workflowId);

            final String dmqBindingName = deadMessageQueueProperties.getBinding();
            Assert.isTrue(StringUtils.isNotBlank(dmqBindingName), "DMQ binding name must be provided when DMQ is enabled for workflow " +
                    workflowId);

            // to ensure DMQ is as synchronous as it can be
            final AcknowledgmentProperties acknowledgmentProperties = new AcknowledgmentProperties();
            // All other settings stay at their builder defaults. No transforms apply, and no
            // failure-pipe routing channel is required for this pipe.
            acknowledgmentProperties.setPublishAsync(false);

            // this is used as the input binding so that the dmq pipe is able to decide proper infrastructure for
            // consumption. Rest of the configuration for dmq will be derived using the output binding and its binder
            final String inputBindingForDmqPipe = properties.getInputBindings().get(0)/* first */;

            LOGGER.trace("Deriving {} message pipe blueprint for workflow {} with input binding {} and DMQ output binding {}",
                    DEAD_MESSAGE.name(), workflowId, inputBindingForDmqPipe, dmqBindingName);

            return new MessagePipeBlueprint.Builder(
                    MessagePipeIntent.createBlueprintId(this, workflowId),
                    workflowId,
                    inputBindingForDmqPipe,
                    dmqBindingName
            ).setAcknowledgmentProperties(acknowledgmentProperties).build();
        }
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(MessagePipeIntent.class);

    abstract MessagePipeBlueprint deriveBlueprint(final String workflowId, final WorkflowProperties workflowProperties);

    /**
     * MAIN is always included, and DEAD_MESSAGE is added only when DMQ is enabled. The returned
     * map is unmodifiable, and set iteration order does not affect it.
     */
    static Map<MessagePipeIntent, MessagePipeBlueprint> getRequiredBlueprints(final String workflowId, final WorkflowProperties workflowProperties) {
        final Set<MessagePipeIntent> messagePipeIntents = new HashSet<>();
        messagePipeIntents.add(MAIN);
        if (workflowProperties.getDeadMessageQueue().isEnabled()) {
            messagePipeIntents.add(DEAD_MESSAGE);
        }
        return messagePipeIntents.stream()
                .collect(Collectors.toUnmodifiableMap(
                        intent -> intent,
                        intent -> intent.deriveBlueprint(workflowId, workflowProperties)
                ));
    }

    /**
     * Ids are unique per workflow and intent. Workflow "wf1" yields "wf1::MAIN" and
     * "wf1::DEAD_MESSAGE".
     */
    private static String createBlueprintId(final MessagePipeIntent intent, final String workflowId) {
        return workflowId + "::" + intent.name();
    }
}
