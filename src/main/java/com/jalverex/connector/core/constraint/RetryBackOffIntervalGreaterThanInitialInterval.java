package com.jalverex.connector.core.constraint;

import com.jalverex.connector.core.properties.WorkflowRetryProperties;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validation used to ensure that the retry back-off max interval is greater than the back-off initial interval.
 * If the back-off multiplier is 1.0 (no back-off), the max interval does not need to be greater than the initial
 * interval.
 */

@Constraint(validatedBy = RetryBackOffIntervalGreaterThanInitialInterval.Validator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RetryBackOffIntervalGreaterThanInitialInterval {

	String message() default "backOffMaxInterval must be greater than backOffInitialInterval";

	Class<?>[] groups() default { };

	Class<? extends Payload>[] payload() default { };

	final class Validator implements ConstraintValidator<RetryBackOffIntervalGreaterThanInitialInterval, WorkflowRetryProperties> {
		@Override
		public boolean isValid(final WorkflowRetryProperties value, final ConstraintValidatorContext context) {
			// This is an exact comparison. Only a multiplier of exactly 1.0 skips the check, so
			// any other multiplier still requires max greater than initial.
			if (value.getBackOffMultiplier() == 1D) {
				return true;
			} else {
				// The check is strict: an initial interval of 1000 with a max of 1000 fails.
				return value.getBackOffMaxInterval() > value.getBackOffInitialInterval();
			}
		}
	}
}
