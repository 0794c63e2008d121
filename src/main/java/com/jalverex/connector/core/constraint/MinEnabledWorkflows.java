/*
 * Bean Validation constraint for a map of workflow properties. initialize stores the minimum given
 * on the annotation, and isValid counts the map values whose isEnabled is true and compares that
 * count with the minimum. Map keys play no part in the check.
 */
package com.jalverex.connector.core.constraint;

import com.jalverex.connector.core.properties.WorkflowProperties;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

@Constraint(validatedBy = MinEnabledWorkflows.MinEnabledWorkflowsValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MinEnabledWorkflows {
	int value();

	String message() default "At least {value} workflow must be enabled";

	Class<?>[] groups() default { };

	Class<? extends Payload>[] payload() default { };

	final class MinEnabledWorkflowsValidator implements ConstraintValidator<MinEnabledWorkflows, Map<String, WorkflowProperties>> {
		private int min;

		@Override
		public void initialize(final MinEnabledWorkflows constraintAnnotation) {
			ConstraintValidator.super.initialize(constraintAnnotation);
			this.min = constraintAnnotation.value();
		}

		@Override
		public boolean isValid(final Map<String, WorkflowProperties> value, final ConstraintValidatorContext context) {
			// Passes when the enabled count reaches the minimum. For example, with a minimum of 1
			// and three workflows of which one is enabled, 1 >= 1 holds and the map is valid; with
			// none enabled, 0 >= 1 fails. A minimum of 0 or less accepts every non-null map.
			return value.values().stream()
					.filter(WorkflowProperties::isEnabled)
					.count() >= this.min;
		}
	}
}
