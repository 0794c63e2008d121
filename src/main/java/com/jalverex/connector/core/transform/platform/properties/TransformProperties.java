package com.jalverex.connector.core.transform.platform.properties;

import com.jalverex.connector.core.transform.platform.expression.spel.support.ConnectorTransformUtils;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.util.MimeType;

/**
 * Message transform of a workflow, bound from {@code solace.connector.workflows.<id>.transform.*}.
 */
public class TransformProperties {
    /**
     * Whether the workflow transforms its messages.
     */
    private boolean enabled = false;
    /**
     * Expressions evaluated in order for each message. The stored list is returned as is.
     */
    private List<ExpressionProperties> expressions = new ArrayList<>();
    /**
     * Content type the incoming payload is parsed from before the expressions run.
     */
    private PayloadProperties sourcePayload = new PayloadProperties();
    /**
     * Content type the payload is written as after the expressions ran.
     */
    private PayloadProperties targetPayload = new PayloadProperties();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<ExpressionProperties> getExpressions() {
        return expressions;
    }

    public void setExpressions(List<ExpressionProperties> expressions) {
        this.expressions = expressions;
    }

    public PayloadProperties getSourcePayload() {
        return sourcePayload;
    }

    public void setSourcePayload(PayloadProperties sourcePayload) {
        this.sourcePayload = sourcePayload;
    }

    public PayloadProperties getTargetPayload() {
        return targetPayload;
    }

    public void setTargetPayload(PayloadProperties targetPayload) {
        this.targetPayload = targetPayload;
    }

    /**
     * One transform expression.
     */
    public static class ExpressionProperties {
        /**
         * SpEL expression evaluated against {@code source} (the incoming message, read-only) and
         * {@code target} (the outgoing message), e.g. {@code target.payload = source.payload['order']}.
         */
        private @Nullable String transform;

        public @Nullable String getTransform() {
            return transform;
        }

        public void setTransform(@Nullable String transform) {
            this.transform = transform;
        }
    }

    /**
     * Format of a payload.
     */
    public static class PayloadProperties {
        /**
         * For example {@code application/json}; the default leaves the payload as it is.
         */
        private MimeType contentType = ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED;

        public MimeType getContentType() {
            return contentType;
        }

        public void setContentType(MimeType contentType) {
            this.contentType = contentType;
        }
    }
}
