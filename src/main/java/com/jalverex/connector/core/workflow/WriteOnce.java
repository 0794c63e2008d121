/*
 * Holds a value that may be assigned at most once, kept in an AtomicReference so several threads
 * may race to set it. The description given at construction starts every error message. set
 * rejects null and any second assignment, get fails until a value is set, and the getOrElse
 * variants return a default instead of failing.
 */
package com.jalverex.connector.core.workflow;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;

final class WriteOnce<T> {

    private final String description;

    private final AtomicReference<@Nullable T> valueReference = new AtomicReference<>();

    WriteOnce(final String description) {
        Assert.hasText(description, "description must not be null or empty");
        this.description = description;
    }

    void set(final T value) {
        Assert.notNull(value, () -> description + " must not be null");
        // Because set rejects null, a null reference means unset, so compareAndSet from null lets
        // only the first caller win; a concurrent or later set, even with an equal value, gets
        // IllegalArgumentException.
        if (!valueReference.compareAndSet(null, value)) {
            throw new IllegalArgumentException(description + " cannot be set again");
        }
    }

    T get() {
        return Objects.requireNonNull(valueReference.get(), () -> description + " has not been set");
    }

    @Nullable T getOrElseNull() {
        return valueReference.get();
    }

    T getOrElse(final T defaultValue) {
        Assert.notNull(defaultValue, () -> "defaultValue must not be null");
        return Optional.ofNullable(valueReference.get()).orElse(defaultValue);
    }

    T getOrElseGet(final Supplier<T> defaultSupplier) {
        Assert.notNull(defaultSupplier, () -> "defaultSupplier must not be null");
        // The supplier runs only when no value is set, and its result is not stored, so a later
        // set still succeeds.
        return Optional.ofNullable(valueReference.get()).orElseGet(() -> {
            final T defaultValue = defaultSupplier.get();
            Assert.notNull(defaultValue, () -> "defaultValue must not be null");
            return defaultValue;
        });
    }
}
