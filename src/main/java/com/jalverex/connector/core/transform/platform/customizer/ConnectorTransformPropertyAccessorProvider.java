package com.jalverex.connector.core.transform.platform.customizer;

import org.springframework.expression.PropertyAccessor;

/**
 * Bean type that adds a property accessor to the evaluation context of transform expressions.
 */
public interface ConnectorTransformPropertyAccessorProvider {
    /**
     * @return the accessor; it should be read-only
     */
    PropertyAccessor getPropertyAccessor();
}
