package com.jalverex.connector.core.properties;

import com.jalverex.connector.core.transform.platform.properties.TransformProperties;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.DeprecatedConfigurationProperty;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Holds shared defaults bound from solace.connector.default.workflow.*. The same type is also the
 * value type of the workflows map in ConnectorProperties.
 */
@ConfigurationProperties("solace.connector.default.workflow")
public final class WorkflowProperties {
    /**
     * Disabled unless set. ConnectorProperties rejects configurations where no workflow is
     * enabled.
     */
    private boolean enabled = false;
    /**
     * May be null. Uniqueness across workflows is enforced by the constraint on the workflows map,
     * not here.
     */
    private @Nullable String name;
    /**
     * Input binding names. The list is empty and never null when unset.
     */
    private List<String> inputBindings = new ArrayList<>();
    /**
     * Output binding names. The list is empty and never null when unset.
     */
    private List<String> outputBindings = new ArrayList<>();
    /**
     * Replacement for the deprecated transformHeaders and transformPayloads groups below.
     */
    @NestedConfigurationProperty
    @Valid
    private TransformProperties transform = new TransformProperties();
    /**
     * @deprecated since 2.12.13 for removal; use message <i>transform</i> expressions instead
     * @see #setTransform(TransformProperties)
     */
    @Deprecated(since = "2.12.13", forRemoval = true)
    @NestedConfigurationProperty
    @Valid
    private TransformHeadersProperties transformHeaders = new TransformHeadersProperties();
    /**
     * @deprecated since 2.12.13 for removal; use message <i>transform</i> expressions instead
     * @see #setTransform(TransformProperties)
     */
    @Deprecated(since = "2.12.13", forRemoval = true)
    @NestedConfigurationProperty
    @Valid
    private TransformPayloadsProperties transformPayloads = new TransformPayloadsProperties();
    @NestedConfigurationProperty
    @Valid
    private WorkflowDMQProperties deadMessageQueue = new WorkflowDMQProperties();
    @NestedConfigurationProperty
    @Valid
    private AcknowledgmentProperties acknowledgment = new AcknowledgmentProperties();
    @NestedConfigurationProperty
    @Valid
    private WorkflowRetryProperties retry = new WorkflowRetryProperties();

    /**
     * {@link #setEnabled(boolean) See attribute field}
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * {@link #isEnabled() See attribute field}
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * {@link #setName(String) See attribute field}
     */
    public @Nullable String getName() {
        return name;
    }

    /**
     * {@link #getName() See attribute field}
     */
    public void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * {@link #setInputBindings(List) See attribute field}
     */
    public List<String> getInputBindings() {
        return inputBindings;
    }

    /**
     * {@link #getInputBindings() See attribute field}
     */
    public void setInputBindings(List<String> inputBindings) {
        // The package is @NullMarked, so the list passed in is non-null by contract. There is no
        // runtime check.
        this.inputBindings = inputBindings;
    }

    /**
     * {@link #setOutputBindings(List) See attribute field}
     */
    public List<String> getOutputBindings() {
        return outputBindings;
    }

    /**
     * {@link #getOutputBindings() See attribute field}
     */
    public void setOutputBindings(List<String> outputBindings) {
        this.outputBindings = outputBindings;
    }

    /**
     * {@link #setTransform(TransformProperties) See attribute field}
     */
    public TransformProperties getTransform() {
        return transform;
    }

    /**
     * {@link #getTransform() See attribute field}
     */
    public void setTransform(TransformProperties transform) {
        this.transform = transform;
    }

    /**
     * {@link #setRetry(WorkflowRetryProperties) See attribute field}
     */
    public WorkflowRetryProperties getRetry() {
        return retry;
    }

    /**
     * {@link #getRetry() See attribute field}
     */
    public void setRetry(WorkflowRetryProperties retry) {
        this.retry = retry;
    }

    /**
     * @return {@link #setTransformHeaders(TransformHeadersProperties) See attribute field}
     * @deprecated since 2.12.13 for removal; use <code>solace.connector.workflows.&lt;workflowIdx&gt;.transform.*</code>
     * @see #setTransform(TransformProperties)
     */
    @Deprecated(since = "2.12.13", forRemoval = true)
    @DeprecatedConfigurationProperty(
            reason = "replaced by Message Transforms",
            replacement = "solace.connector.workflows.<workflowIdx>.transform.*", since = "2.12.13"
    )
    public TransformHeadersProperties getTransformHeaders() {
        // Only the getters of the deprecated groups carry @DeprecatedConfigurationProperty,
        // because configuration metadata is taken from getters.
        return transformHeaders;
    }

    /**
     * {@link #getTransformHeaders() See attribute field}
     * @deprecated since 2.12.13 for removal; use <code>solace.connector.workflows.&lt;workflowIdx&gt;.transform.*</code>
     * @see #setTransform(TransformProperties)
     */
    @Deprecated(since = "2.12.13", forRemoval = true)
    public void setTransformHeaders(TransformHeadersProperties transformHeaders) {
        this.transformHeaders = transformHeaders;
    }

    /**
     * @return {@link #setTransformPayloads(TransformPayloadsProperties) See attribute field}
     * @deprecated since 2.12.13 for removal; use <code>solace.connector.workflows.&lt;workflowIdx&gt;.transform.*</code>
     * @see #setTransform(TransformProperties)
     */
    @Deprecated(since = "2.12.13", forRemoval = true)
    @DeprecatedConfigurationProperty(
            reason = "replaced by Message Transforms",
            replacement = "solace.connector.workflows.<workflowIdx>.transform.*", since = "2.12.13"
    )
    public TransformPayloadsProperties getTransformPayloads() {
        // Same deprecation metadata as the header group, with the same transform.* replacement.
        return transformPayloads;
    }

    /**
     * {@link #getTransformPayloads() See attribute field}
     * @deprecated since 2.12.13 for removal; use <code>solace.connector.workflows.&lt;workflowIdx&gt;.transform.*</code>
     * @see #setTransform(TransformProperties)
     */
    @Deprecated(since = "2.12.13", forRemoval = true)
    public void setTransformPayloads(TransformPayloadsProperties transformPayloads) {
        this.transformPayloads = transformPayloads;
    }

    /**
     * {@link #setDeadMessageQueue(WorkflowDMQProperties) See attribute field}
     */
    public WorkflowDMQProperties getDeadMessageQueue() {
        return deadMessageQueue;
    }

    /**
     * {@link #getDeadMessageQueue() See attribute field}
     */
    public void setDeadMessageQueue(WorkflowDMQProperties deadMessageQueue) {
        this.deadMessageQueue = deadMessageQueue;
    }

    /**
     * {@link #setAcknowledgment(AcknowledgmentProperties) See attribute field}
     */
    public AcknowledgmentProperties getAcknowledgment() {
        return acknowledgment;
    }

    /**
     * {@link #getAcknowledgment() See attribute field}
     */
    public void setAcknowledgment(AcknowledgmentProperties acknowledgment) {
        this.acknowledgment = acknowledgment;
    }
}
