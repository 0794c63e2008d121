package com.jalverex.connector.core.io.provider;

import java.util.EnumMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Tells which payload data types a producer accepts, and into which type each other one is
 * narrowed. A type without a narrowing is accepted as it is. Policies are equal when they narrow
 * the same types into the same types.
 */
public final class PayloadDataTypePolicy {
    private final Map<PayloadDataType, PayloadDataType> narrowings;

    private PayloadDataTypePolicy(Map<PayloadDataType, PayloadDataType> narrowings) {
        this.narrowings = narrowings;
    }

    /**
     * @param source the payload data type of a message
     * @return the type the producer takes a payload of the source type as
     */
    public PayloadDataType resolve(PayloadDataType source) {
        return narrowings.getOrDefault(source, source);
    }

    /**
     * @return a builder of a policy that accepts every type, to which narrowings can be added
     */
    public static Builder supportAll() {
        return new Builder();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof PayloadDataTypePolicy other && narrowings.equals(other.narrowings);
    }

    @Override
    public int hashCode() {
        return narrowings.hashCode();
    }

    public static final class Builder {
        private final Map<PayloadDataType, PayloadDataType> narrowings = new EnumMap<>(PayloadDataType.class);

        private Builder() {
        }

        /**
         * Makes the producer take payloads of one type as another. Objects and arrays narrow into
         * strings or binaries (as JSON), strings and binaries into each other (as UTF-8).
         *
         * @param source the unsupported type
         * @param target the type it is narrowed into, {@link PayloadDataType#STRING} or {@link PayloadDataType#BINARY}
         * @return this builder
         */
        public Builder narrow(PayloadDataType source, PayloadDataType target) {
            narrowings.put(source, target);
            return this;
        }

        public PayloadDataTypePolicy build() {
            return new PayloadDataTypePolicy(new EnumMap<>(narrowings));
        }
    }
}
