/*
 * Checked exception carried in DOWN health when workflow bindings are unhealthy.
 */
package com.jalverex.connector.core.health;

final class UnexpectedBinderStateException extends Exception {
    UnexpectedBinderStateException(String message) {
        super(message);
    }
}
