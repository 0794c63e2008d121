/*
 * Bean Validation constraint requiring that the workflows in a properties map have no repeated
 * names. Only the getName values of the map entries are compared, not the map keys.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

@Constraint(validatedBy = UniqueWorkflowNames.UniqueWorkflowNamesValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface UniqueWorkflowNames {
	String message() default "Workflow names must be unique";

	Class<?>[] groups() default { };

	Class<? extends Payload>[] payload() default { };

	final class UniqueWorkflowNamesValidator implements ConstraintValidator<UniqueWorkflowNames, Map<String, WorkflowProperties>> {
		@Override
		public boolean isValid(final Map<String, WorkflowProperties> value, final ConstraintValidatorContext context) {
			final Set<String> seen = new HashSet<>();
			// Null and blank names are dropped first. Each remaining name is then added to seen,
			// and allMatch stops at the first add that returns false. Matching is exact and
			// case-sensitive. For example, the names "a", "", "a" fail at the second "a", and an
			// empty map passes.
			return value.values().stream()
				.map(WorkflowProperties::getName)
				.filter(StringUtils::hasText)
				.allMatch(seen::add);
		}
	}
}
