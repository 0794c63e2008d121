/*
 * Bean Validation constraint on connector management properties. The annotation lists
 * leader-election modes, and the validator requires a non-blank queue only when the configured
 * mode is one of them. initialize must run before isValid, because it builds the mode set that
 * isValid asserts is present.
 */
package com.jalverex.connector.core.constraint;

import com.jalverex.connector.core.properties.ConnectorManagementProperties;
import com.jalverex.connector.core.properties.LeaderElectionProperties;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;

@Constraint(validatedBy = NonBlankManagementQueueForLeaderElection.NonBlankManagementQueueIfNecessaryValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NonBlankManagementQueueForLeaderElection {
	LeaderElectionProperties.LeaderElectionMode[] value();

	String message() default "A management queue must be defined for leader-election modes {value}";

	Class<?>[] groups() default { };

	Class<? extends Payload>[] payload() default { };

	final class NonBlankManagementQueueIfNecessaryValidator implements ConstraintValidator<NonBlankManagementQueueForLeaderElection, ConnectorManagementProperties> {
		@Nullable
		private Set<LeaderElectionProperties.LeaderElectionMode> leaderElectionModes;

		@Override
		public void initialize(final NonBlankManagementQueueForLeaderElection constraintAnnotation) {
			ConstraintValidator.super.initialize(constraintAnnotation);
			// Set.of throws IllegalArgumentException if the annotation lists a mode twice, and the
			// next assert rejects an empty list, so a bad annotation fails during initialization
			// rather than during validation.
			this.leaderElectionModes = Set.of(constraintAnnotation.value());
			Assert.notEmpty(this.leaderElectionModes, "At least one leader election mode must be set for validation");
		}

		@Override
		public boolean isValid(final ConnectorManagementProperties value, final ConstraintValidatorContext context) {
			Assert.notNull(this.leaderElectionModes, "Leader election modes must be set for validation");
			// Passes when the mode is outside the set or when the queue contains non-whitespace
			// text. For example, a listed mode with queue "  " fails, a listed mode with queue
			// "q1" passes, and an unlisted mode passes even with a null queue.
			return !this.leaderElectionModes.contains(value.getLeaderElection().getMode()) || StringUtils.isNotBlank(value.getQueue());
		}
	}
}
