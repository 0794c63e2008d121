@NullMarked
package com.jalverex.connector.core.transform.platform.expression.spel.support;

import org.jspecify.annotations.NullMarked;
