/**
 * Types here are non-null by default; nullable spots are marked explicitly.
 */
@NullMarked
package com.jalverex.connector.core.health;

import org.jspecify.annotations.NullMarked;
