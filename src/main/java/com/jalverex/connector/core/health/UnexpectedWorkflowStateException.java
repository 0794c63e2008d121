/*
 * Checked exception carried in DOWN health when a workflow's state contradicts its role.
 */
package com.jalverex.connector.core.health;

final class UnexpectedWorkflowStateException extends Exception {
    UnexpectedWorkflowStateException(String message) {
        super(message);
    }
}
