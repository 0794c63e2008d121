package com.jalverex.connector.core.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * Bound from "solace.connector.error.*". Handle defaults to DEFAULT, so workflows keep running
 * after a failed message unless STOP_ALL is configured.
 */
@Validated
@ConfigurationProperties("solace.connector.error")
public class ConnectorErrorProperties {
    /**
     * The failed message handling strategy.
     */
    private ErrorHandlingStrategy handle = ErrorHandlingStrategy.DEFAULT;

    public ErrorHandlingStrategy getHandle() {
        return this.handle;
    }

    public void setHandle(ErrorHandlingStrategy errorHandlingStrategy) {
        this.handle = errorHandlingStrategy;
    }

    public enum ErrorHandlingStrategy {
        /**
         * Default error handling logic: workflows keep running.
         */
        DEFAULT,

        /**
         * Indicates that all workflows should be stopped.
         */
        STOP_ALL
    }
}
