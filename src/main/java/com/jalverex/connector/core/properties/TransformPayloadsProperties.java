/*
 * Holds deprecated payload transform settings: a list of holders, each wrapping one nullable
 * Spring Expression. The getter's @DeprecatedConfigurationProperty lets Spring Boot's
 * configuration metadata report the property as deprecated and name its replacement.
 */
package com.jalverex.connector.core.properties;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.DeprecatedConfigurationProperty;
import org.springframework.expression.Expression;

/**
 * @deprecated since 2.12.13 for removal; use <code>solace.connector.workflows.&lt;workflowIdx&gt;.transform.*</code>
 */
@Deprecated(since = "2.12.13", forRemoval = true)
public final class TransformPayloadsProperties {
    /**
     * At most one entry passes validation; the default empty list is allowed.
     */
    @Size(max = 1)
    private List<@Valid PayloadTransformExpression> expressions = new ArrayList<>();

    /**
     * {@link #setExpressions(List) See attribute field}
     */
    @DeprecatedConfigurationProperty(
            since = "2.12.13",
            replacement = "solace.connector.workflows.<workflowIdx>.transform.*",
            reason = "Replaced by 'solace.connector.workflows.<workflowIdx>.transform.*' properties."


    )
    public List<@Valid PayloadTransformExpression> getExpressions() {
        // Returns the list itself, not a copy.
        return expressions;
    }

    /**
     * {@link #getExpressions() See attribute field}
     */
    public void setExpressions(List<PayloadTransformExpression> expressions) {
        this.expressions = expressions;
    }

    /**
     * Each list element binds as an object with its own transform key.
     */
    @Deprecated(since = "2.12.13", forRemoval = true)
    public static final class PayloadTransformExpression {
        /**
         * Null when the entry configures no transform.
         */
        private @Nullable Expression transform;

        /**
         * {@link #setTransform(Expression) See attribute field}
         */
        public @Nullable Expression getTransform() {
            return transform;
        }

        /**
         * {@link #getTransform() See attribute field}
         */
        public void setTransform(@Nullable Expression transform) {
            // Accepts null, which clears the expression.
            this.transform = transform;
        }
    }
}
