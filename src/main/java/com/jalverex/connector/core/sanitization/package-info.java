@NullMarked
package com.jalverex.connector.core.sanitization;

import org.jspecify.annotations.NullMarked;
