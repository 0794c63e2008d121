package com.jalverex.connector.core.capability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that this workflow requires the legacy transform-in and transform-out steps.
 *
 * @deprecated scheduled for removal
 */
@Deprecated(since = "2.12.13", forRemoval = true)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableLegacyMessageTransform {
}
