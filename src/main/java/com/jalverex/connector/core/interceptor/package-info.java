/**
 * Makes unannotated types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.jalverex.connector.core.interceptor;

import org.jspecify.annotations.NullMarked;
