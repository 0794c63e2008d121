/*
 * Lets Spring expressions read SDTMap entries with a string index, as in map['key'].
 * getSpecificTargetClasses ties the accessor to SDTMap targets, and canRead accepts any SDTMap
 * whatever the index; read then rejects a non-string index with an exception. canWrite reports
 * true for every target, so any assignment reaches write, which always throws
 * UnsupportedOperationException.
 */
package com.jalverex.connector.core.jcsmp;

import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;

import org.jspecify.annotations.Nullable;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.IndexAccessor;
import org.springframework.expression.TypedValue;

/**
 * Gives expressions read-only access to {@link SDTMap}'s {@link SDTMap#get(String) map properties}.
 */
final class SDTMapIndexAccessor implements IndexAccessor {
    /**
     * One static array is returned on every call.
     */
    private static final Class<?>[] SUPPORTED_CLASSES = {SDTMap.class};

    @Override
    public Class<?>[] getSpecificTargetClasses() {
        return SUPPORTED_CLASSES;
    }

    @Override
    public boolean canRead(EvaluationContext context, @Nullable Object target, Object index) {
        // The index is not checked here, so an expression like map[0] passes canRead and then
        // fails in read with IllegalArgumentException.
        return target instanceof SDTMap;
    }

    @Override
    public TypedValue read(EvaluationContext context, @Nullable Object target, Object index) throws AccessException {
        if (target instanceof SDTMap targetMap) {
            if (index instanceof String key) {
                try {
                    // SDTMap.get throws the checked SDTException, which is wrapped as an unchecked
                    // IllegalStateException naming the key.
                    return new TypedValue(targetMap.get(key));
                } catch (SDTException e) {
                    throw new IllegalStateException("Failed to read property " + key + " from SDTMap", e);
                }
            } else {
                throw new IllegalArgumentException("Unsupported index type: " + index.getClass());
            }
        } else {
            // A null target produces the message "Unsupported target type: null".
            throw new IllegalArgumentException("Unsupported target type: " +
                    (target != null ? target.getClass() : null));
        }
    }

    @Override
    public boolean canWrite(EvaluationContext context, @Nullable Object target, Object index) {
        return true;
    }

    @Override
    public void write(EvaluationContext context, @Nullable Object target, Object index, @Nullable Object newValue) {
        throw new UnsupportedOperationException("SDTMap is read-only");
    }
}
