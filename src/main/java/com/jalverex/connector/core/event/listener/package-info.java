/**
 * Types in this package are non-null by default under JSpecify.
 */
@NullMarked
package com.jalverex.connector.core.event.listener;

import org.jspecify.annotations.NullMarked;
