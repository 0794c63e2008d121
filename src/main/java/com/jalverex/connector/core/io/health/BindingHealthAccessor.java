package com.jalverex.connector.core.io.health;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthContributor;

/**
 * Reads the health of one binding from the health contributor of its binder.
 */
public interface BindingHealthAccessor {
    /**
     * @return the binder type whose bindings this accessor reads
     */
    String getBinderType();

    /**
     * @param bindingName             the binding
     * @param binderHealthContributor the health contributor of the binding's binder
     * @return the health of the binding
     */
    Health getBindingHealth(String bindingName, HealthContributor binderHealthContributor);
}
