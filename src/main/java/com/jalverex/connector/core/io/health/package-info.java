@NullMarked
package com.jalverex.connector.core.io.health;

import org.jspecify.annotations.NullMarked;
