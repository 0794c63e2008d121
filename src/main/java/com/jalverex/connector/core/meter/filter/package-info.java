/**
 * Declares the package null-marked, so unannotated types here are treated as non-null.
 */
@NullMarked
package com.jalverex.connector.core.meter.filter;

import org.jspecify.annotations.NullMarked;
