@NullMarked
package com.jalverex.connector.core.support;

import org.jspecify.annotations.NullMarked;
