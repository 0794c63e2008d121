/**
 * Makes the types in this package non-null by default through JSpecify.
 */
@NullMarked
package com.jalverex.connector.core.contants;

import org.jspecify.annotations.NullMarked;
