/*
 * Wraps one MessageSplitter chosen by binder type, passes split calls straight to it, and keeps
 * the pipe id for callers. The nested Factory indexes the available splitters by binderType() once
 * at construction. Its create method looks up the splitter for a pipe's input binder type and
 * fails if none is registered. The constructor is private, so the Factory is where instances are
 * made.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.MessageSplitter;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageHeaders;
import org.springframework.util.Assert;

/**
 * A facade around the underlying {@link MessageSplitter} to handle messages.
 */
final class MessageSplitterHandler {
    private final String pipeId;
    private final MessageSplitter delegate;

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageSplitterHandler.class);

    private MessageSplitterHandler(final String pipeId, final MessageSplitter delegate) {
        // hasLength accepts a whitespace-only id, unlike the hasText checks used for blueprint
        // ids.
        Assert.hasLength(pipeId, "pipeId is required");
        Assert.notNull(delegate, "delegate splitter is required");
        this.pipeId = pipeId;
        this.delegate = delegate;
    }

    /**
     * Passes all three arguments unchanged and returns the delegate's SplitBatch as is.
     */
    MessageSplitter.SplitBatch split(Object payload,
                                     Map<String, Object> messageHeaders,
                                     MessageHeaders batchMessageHeaders) {
        return this.delegate.split(payload, messageHeaders, batchMessageHeaders);
    }

    String getPipeId() {
        return pipeId;
    }

    /**
     * Factory for creating {@link MessageSplitterHandler} instances from the given {@link MessageSplitter}s,
     * selected by binder type.
     */
    static final class Factory {
        private final Map<String, MessageSplitter> splittersByBinderType;

        Factory(Set<MessageSplitter> splitters) {
            Assert.notNull(splitters, "splitters set is required");
            // Two splitters with the same binderType make toUnmodifiableMap throw
            // IllegalStateException, so construction fails instead of silently picking one.
            this.splittersByBinderType = splitters.stream()
                    .collect(Collectors.toUnmodifiableMap(
                            MessageSplitter::binderType,
                            s -> s));
        }

        MessageSplitterHandler create(final String pipeId, final String inputBinderType) {
            MessageSplitter splitter = splittersByBinderType.get(inputBinderType);
            // The message supplier runs only on failure, and it lists every registered binder type
            // to show what was available.
            Assert.notNull(splitter, () -> String.format(
                    "Message splitting is enabled for message pipe %s but no MessageSplitter bean is registered for " +
                            "binder type '%s'; available binder types: %s",
                    pipeId, inputBinderType, splittersByBinderType.keySet()));
            LOGGER.trace("Creating message splitter handler for message pipe {} (binder={})", pipeId, inputBinderType);
            return new MessageSplitterHandler(pipeId, splitter);
        }
    }
}
