package com.jalverex.connector.core.transform.platform.customizer;

import org.springframework.expression.IndexAccessor;

/**
 * Bean type that adds an index accessor to the evaluation context of transform expressions.
 */
@FunctionalInterface
public interface ConnectorTransformIndexAccessorProvider {
    /**
     * @return the accessor; it should be read-only
     */
    IndexAccessor getIndexAccessor();
}
