/**
 * JSpecify treats this package's types as non-null unless marked otherwise.
 */
@NullMarked
package com.jalverex.connector.core.event;

import org.jspecify.annotations.NullMarked;
