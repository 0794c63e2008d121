/*
 * Declares a Bean Validation constraint that rejects zero and lets null pass, leaving nullness to
 * other constraints; the nested validator checks any Number on a field or getter at runtime.
 */
package com.jalverex.connector.core.constraint;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jspecify.annotations.Nullable;

/**
 * The annotated number must not be zero. {@code null} is valid.
 */
@Constraint(validatedBy = NotZero.NotZeroValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NotZero {
	String message() default "must not be zero";

	// Groups and payload are members every Bean Validation constraint must declare; empty groups
	// put this check in the default group.
	Class<?>[] groups() default { };

	Class<? extends Payload>[] payload() default { };

	final class NotZeroValidator implements ConstraintValidator<NotZero, Number> {
		/**
		 * Negative zero also fails, since -0.0 equals 0 as a double, while NaN passes.
		 */
		@Override
		public boolean isValid(final @Nullable Number value, final ConstraintValidatorContext context) {
			// Compared as a double, so 0, 0L and 0.0 all fail.
			return value == null || value.doubleValue() != 0;
		}
	}
}
