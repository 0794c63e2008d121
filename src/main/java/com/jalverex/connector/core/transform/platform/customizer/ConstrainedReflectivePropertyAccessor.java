package com.jalverex.connector.core.transform.platform.customizer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Read-only property accessor that exposes only the named no-argument getters of one type. A getter
 * {@code getName} or {@code isName} is read as property {@code name}, any other getter under its own name.
 */
public final class ConstrainedReflectivePropertyAccessor implements PropertyAccessor {
    private final Class<?> targetType;
    private final Map<String, Method> getters = new HashMap<>();

    /**
     * @param targetType   the type whose properties are exposed
     * @param propertyType the type every getter must return
     * @param getters      the names of the getter methods
     * @throws IllegalArgumentException if a getter is missing or returns another type
     */
    public ConstrainedReflectivePropertyAccessor(Class<?> targetType, Class<?> propertyType, String... getters) {
        this.targetType = targetType;
        for (String getter : getters) {
            final Method method = ReflectionUtils.findMethod(targetType, getter);
            if (method == null || !ClassUtils.isAssignable(propertyType, method.getReturnType())) {
                throw new IllegalArgumentException("No getter %s returning %s in %s"
                        .formatted(getter, propertyType.getName(), targetType.getName()));
            }
            ReflectionUtils.makeAccessible(method);
            this.getters.put(StringUtils.uncapitalize(getter.replaceFirst("^(get|is)(?=[A-Z])", "")), method);
        }
    }

    @Override
    public Class<?>[] getSpecificTargetClasses() {
        return new Class<?>[] {targetType};
    }

    @Override
    public boolean canRead(EvaluationContext context, @Nullable Object target, String name) {
        return targetType.isInstance(target) && getters.containsKey(name);
    }

    @Override
    public TypedValue read(EvaluationContext context, @Nullable Object target, String name) throws AccessException {
        return new TypedValue(ReflectionUtils.invokeMethod(getters.get(name), target));
    }

    @Override
    public boolean canWrite(EvaluationContext context, @Nullable Object target, String name) {
        return false;
    }

    @Override
    public void write(EvaluationContext context, @Nullable Object target, String name, @Nullable Object newValue)
            throws AccessException {
        throw new AccessException("Property " + name + " of " + targetType.getName() + " is read-only");
    }
}
