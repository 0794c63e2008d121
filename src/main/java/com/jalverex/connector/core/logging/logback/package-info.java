@NullMarked
package com.jalverex.connector.core.logging.logback;

import org.jspecify.annotations.NullMarked;
