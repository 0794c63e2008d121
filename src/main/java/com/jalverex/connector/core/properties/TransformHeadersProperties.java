package com.jalverex.connector.core.properties;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.DeprecatedConfigurationProperty;
import org.springframework.expression.Expression;

/**
 * @deprecated since 2.12.13 for removal; use <code>solace.connector.workflows.&lt;workflowIdx&gt;.transform.*</code>
 */
@Deprecated(since = "2.12.13", forRemoval = true)
public final class TransformHeadersProperties {
    /**
     * SpEL expression per header name; each sets its header to the expression's value.
     */
    private Map<String, Expression> expressions = new HashMap<>();

    /**
     * {@link #setExpressions(Map) See attribute field}
     */
    @DeprecatedConfigurationProperty(
            since = "2.12.13",
            replacement = "solace.connector.workflows.<workflowIdx>.transform.*",
            reason = "Replaced by 'solace.connector.workflows.<workflowIdx>.transform.*' properties."
    )
    public Map<String, Expression> getExpressions() {
        return expressions;
    }

    /**
     * {@link #getExpressions() See attribute field}
     */
    public void setExpressions(Map<String, Expression> expressions) {
        this.expressions = expressions;
    }
}
