/**
 * Makes the types in this package non-null by default through JSpecify.
 */
@NullMarked
package com.jalverex.connector.core.capability;

import org.jspecify.annotations.NullMarked;
